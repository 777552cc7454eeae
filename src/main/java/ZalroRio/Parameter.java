package ZalroRio;

/** A value bound to a statement parameter: ? (numbered @1, @2...) or @name. */
public class Parameter {
  public String name;
  public Object value;

  public Parameter(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
