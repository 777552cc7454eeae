package ZalroRio;

/**
 * A node of a parsed expression tree that holds one string value. Subclasses call
 * init(type, arity) in their constructor with their node type code and the number of values
 * they hold (StringValueNode: 13, 1).
 */
abstract class ParserNode {
  protected int type;
  protected int arity;
  private String value;

  protected void init(int type, int arity) {
    this.type = type;
    this.arity = arity;
    this.value = null;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
