package ZalroRio;

import java.util.Vector;

/**
 * One element of a parsed script: its name ("rsb:call", "attr"...), attributes, children, the
 * line it starts on (position) and the tag object that runs it (handler, a Visitor; null for
 * elements that are not rsb: tags).
 */
public class ScriptNode {
  public final String name;
  public final Vector<NodeAttribute> attributes = new Vector<>();
  public Object handler;
  public int position;
  public ScriptNode parent;
  private final Vector<ScriptNode> children = new Vector<>();

  public ScriptNode(String name, int position) {
    this.name = name;
    this.position = position;
  }

  public String getName() {
    return name;
  }

  /** The name without its prefix ("call" for "rsb:call"). */
  public String getLocalName() {
    int colon = name.indexOf(':');
    return colon < 0 ? name : name.substring(colon + 1);
  }

  public String getPrefix() {
    int colon = name.indexOf(':');
    return colon < 0 ? "" : name.substring(0, colon);
  }

  /** The attribute's value, or null when the element does not have it. */
  public String getAttribute(String attributeName) {
    for (NodeAttribute a : attributes) {
      if (a.getName().equalsIgnoreCase(attributeName)) {
        return a.getValue();
      }
    }
    return null;
  }

  public Vector<ScriptNode> getChildren() {
    return children;
  }

  public void addChild(ScriptNode child) {
    child.parent = this;
    children.add(child);
  }

  public void removeChild(ScriptNode child) {
    children.remove(child);
  }
}
