package ZalroRio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The XML-based formats: the context's items are written as item elements (one child element
 * per attribute) under a root; read takes the same shape back into the context's items.
 * Subclasses give the element names (XML, Atom) or write the document their own way (RSS).
 */
abstract class XmlItemFormat extends DataFormat {
  private DocumentBuilder builder;

  /** The root element and, for RSS, the channel element the items sit in ("" if none). */
  protected abstract String[] containerPath();

  protected abstract String itemElement();

  protected String rootNamespace() {
    return null;
  }

  @Override
  public void initialize() {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // a DOCTYPE's external DTD and entities are not read
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void read(InputStreamReader reader) throws CacheException {
    requireContext();
    Document doc;
    try {
      doc = builder.parse(new InputSource(reader));
    } catch (SAXException | IOException e) {
      throw new CacheException("rsb:format", "Unable to read the item from the file: " + e.getMessage());
    }
    Element container = doc.getDocumentElement();
    String[] path = containerPath();
    if (!container.getLocalName().equals(path[0])) {
      throw new CacheException("rsb:format", "Unable to read the item from the file: <" + path[0] + "> expected.");
    }
    for (int i = 1; i < path.length && container != null; i++) {
      container = firstChild(container, path[i]);
    }
    for (Element item = firstChild(container, itemElement()); item != null; item = next(item, itemElement())) {
      Map<String, String> values = new LinkedHashMap<>();
      for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          values.put(n.getLocalName(), n.getTextContent());
        }
      }
      getContext().getItems().add(values);
    }
  }

  @Override
  public void write(OutputStreamWriter writer) throws CacheException {
    requireContext();
    String[] path = containerPath();
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\r\n");
    sb.append('<').append(path[0]);
    if (rootNamespace() != null) {
      sb.append(" xmlns=\"").append(rootNamespace()).append('"');
    }
    sb.append(">\r\n");
    for (Map<String, String> item : getContext().getItems()) {
      sb.append('<').append(itemElement()).append(">\r\n");
      for (Map.Entry<String, String> e : item.entrySet()) {
        sb.append('<').append(e.getKey()).append('>').append(StringUtils.escapeXml(e.getValue()))
            .append("</").append(e.getKey()).append(">\r\n");
      }
      sb.append("</").append(itemElement()).append(">\r\n");
    }
    sb.append("</").append(path[0]).append(">\r\n");
    writeText(writer, sb.toString());
  }

  static String readText(InputStreamReader reader) throws CacheException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    try {
      for (int n; (n = reader.read(buf)) != -1; ) {
        sb.append(buf, 0, n);
      }
    } catch (IOException e) {
      throw new CacheException("rsb:format", "Unable to read the item from the file: " + e.getMessage());
    }
    return sb.toString();
  }

  static void writeText(OutputStreamWriter writer, String text) throws CacheException {
    try {
      writer.write(text);
      writer.flush();
    } catch (IOException e) {
      throw new CacheException("rsb:format", "Unable to write the item to the file: " + e.getMessage());
    }
  }

  private static Element firstChild(Element parent, String name) {
    Node n = parent == null ? null : parent.getFirstChild();
    while (n != null && !(n instanceof Element && n.getLocalName().equals(name))) {
      n = n.getNextSibling();
    }
    return (Element) n;
  }

  private static Element next(Element e, String name) {
    Node n = e.getNextSibling();
    while (n != null && !(n instanceof Element && n.getLocalName().equals(name))) {
      n = n.getNextSibling();
    }
    return (Element) n;
  }
}
