package ZalroRio;

/**
 * The description of a formula column (a function call in the select list): the function's
 * name (upper-cased), the script type name of its result, and the call as SQL text.
 */
public class Formula {
  public String functionName;
  public String dataType;
  public String expression;
}
