package ZalroRio;

import java.util.Vector;

/**
 * A node of a parsed XML document (see XmlEntityCodec.parse): its name, attributes
 * (XmlAttribute), the text directly inside it, its parent, children and next sibling, and the
 * offsets in the source of the whole element (sourceStart..sourceEnd) and of its content
 * (contentStart..contentEnd). XmlElement extends it with path navigation.
 */
public class XmlNode implements Cloneable {
  protected String name = "";
  private XmlNode parent;
  private XmlNode firstChild;
  private XmlNode lastChild;
  private XmlNode nextSibling;
  Vector attributes = new Vector();
  StringBuffer text = new StringBuffer();
  int contentStart;
  int contentEnd;
  int sourceStart;
  int sourceEnd;

  public XmlNode() {
  }

  public XmlNode(XmlNode parent, String name) {
    this.name = name;
    if (parent != null) {
      this.parent = parent;
      if (parent.lastChild == null) {
        parent.firstChild = this;
      } else {
        parent.lastChild.nextSibling = this;
      }
      parent.lastChild = this;
    }
  }

  public String getName() {
    return name;
  }

  public XmlNode getParent() {
    return parent;
  }

  public XmlNode getFirstChild() {
    return firstChild;
  }

  public XmlNode getNextSibling() {
    return nextSibling;
  }
}
