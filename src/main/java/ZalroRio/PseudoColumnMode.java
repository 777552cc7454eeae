package ZalroRio;

/**
 * How an entry of the PseudoColumns option treats a pseudo column: add it, remove it ("-name"),
 * or take every one ("*").
 */
public enum PseudoColumnMode {
  ADD,
  REMOVE,
  STAR
}
