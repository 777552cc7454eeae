package ZalroRio;

/** An error in a script: the tag it comes from, the message, and the node (for its line). */
public class ScriptException extends CacheException {
  private final transient ScriptNode node;

  public ScriptException(String tag, String message, ScriptNode node) {
    super(tag, message);
    this.node = node;
  }

  public ScriptNode getNode() {
    return node;
  }

  /** The script line the error is on, or 0 when it is not known. */
  public int getLine() {
    return node == null ? 0 : node.position;
  }
}
