package ZalroRio;

/**
 * An attribute of an XML element: its prefix ("" for none), name and value.
 */
class XmlAttribute {
  public String prefix = "";
  public String name;
  public String value;

  public XmlAttribute() {
  }

  public String getName() {
    return name;
  }
}
