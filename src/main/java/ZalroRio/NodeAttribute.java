package ZalroRio;

/** One attribute of a script tag, as written in the script. */
public class NodeAttribute {
  private final String name;
  private final String value;

  public NodeAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
