package ZalroRio;

/**
 * A SQL scalar function (ATN2...): evaluate gets the function's arguments as text. In a script
 * it also serves as a formatter, the attribute value being its first argument:
 * [y | atn2(x)] is ATN2(y, x).
 */
public abstract class SqlFunction extends BaseFunction {
  public abstract String evaluate(String[] parameters) throws SqlException;

  @Override
  public String evaluate(String value, String[] parameters) throws CacheException {
    int count = parameters == null ? 0 : parameters.length;
    String[] arguments = new String[count + 1];
    arguments[0] = value;
    for (int i = 0; i < count; i++) {
      arguments[i + 1] = parameters[i];
    }
    return evaluate(arguments);
  }
}
