package ZalroRio;

import java.io.StringReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML source text: parse() reads it into an XmlNode tree (entities decoded in node text and
 * attribute values; each node knows its offsets in the source), and getText(start, end) gives
 * back a slice of the source, as XmlElement2 does to keep an element's children as raw XML.
 */
class XmlEntityCodec {
  private final String source;

  public XmlEntityCodec(String source) {
    this.source = source;
  }

  public String getText(int start, int end) {
    return source.substring(start, end);
  }

  /** Parses the source; returns the document element. */
  public XmlNode parse() throws DecodeException {
    XmlNode root = null;
    XmlNode current = null;
    try {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader r = factory.createXMLStreamReader(new StringReader(source));
      while (r.hasNext()) {
        int event = r.next();
        if (event == XMLStreamConstants.START_ELEMENT) {
          current = new XmlNode(current, r.getLocalName());
          for (int i = 0; i < r.getAttributeCount(); i++) {
            XmlAttribute a = new XmlAttribute();
            a.prefix = r.getAttributePrefix(i) == null ? "" : r.getAttributePrefix(i);
            a.name = r.getAttributeLocalName(i);
            a.value = r.getAttributeValue(i);
            current.attributes.add(a);
          }
          current.contentStart = r.getLocation().getCharacterOffset();
          current.sourceStart = source.lastIndexOf('<', current.contentStart - 1);
          if (root == null) {
            root = current;
          }
        } else if (event == XMLStreamConstants.END_ELEMENT) {
          int end = r.getLocation().getCharacterOffset();
          current.sourceEnd = end;
          current.contentEnd = end == current.contentStart ? end : source.lastIndexOf('<', end - 1);
          current = current.getParent();
        } else if (current != null && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)) {
          current.text.append(r.getText());
        }
      }
    } catch (XMLStreamException e) {
      throw new DecodeException(2, "Invalid XML: " + e.getMessage());
    }
    return root;
  }
}
