package ZalroRio;

/**
 * One entry of the PseudoColumns option ("Table=col1,-col2;*=*"): the column, the table it
 * applies to ("*" for every table) and the mode.
 */
public class PseudoColumn {
  public String name;
  public String tableName;
  public PseudoColumnMode mode;
}
