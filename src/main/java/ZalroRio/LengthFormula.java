package ZalroRio;

/**
 * A formula whose result has a declared size, CAST(x AS type(length, scale)): -1 where the
 * type gives none.
 */
public class LengthFormula extends Formula {
  public int length = -1;
  public int scale = -1;
}
