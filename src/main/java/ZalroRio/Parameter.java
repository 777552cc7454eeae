package ZalroRio;

/**
 * A named value of a command (@name in the SQL, a script input, a column of SELECT INTO) with
 * the name of its data type ("string", "datetime", a TYPE_NAME...), when known.
 */
public class Parameter {
  public String name;
  public Object value;
  public String type;

  public Parameter(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
