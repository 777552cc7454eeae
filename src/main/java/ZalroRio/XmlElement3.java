package ZalroRio;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML document read from text with a cursor on one element. The cursor is moved with paths of
 * child positions: "/[1]" is the document element, "/[1]/[2]" its second child element.
 * The element under the cursor gives its name, prefix, attributes (namespace declarations left
 * out), child count and its own text (trimmed). Used by HttpConnector's test replay to compare
 * the request sent with the one expected.
 */
public class XmlElement3 {
  private final Map<String, String> options = new HashMap<String, String>();
  private Document document;
  private Element current;
  private String xpath = "/";

  /** "Key=Value" sets an option and returns ""; "Key" returns it. */
  public String config(String option) {
    int eq = option.indexOf('=');
    if (eq < 0) {
      String value = options.get(option.trim().toLowerCase());
      return value == null ? "" : value;
    }
    options.put(option.substring(0, eq).trim().toLowerCase(), option.substring(eq + 1).trim());
    return "";
  }

  public void setInputText(String xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
      current = null;
      xpath = "/";
    } catch (Exception ex) {
      throw new HttpRequestException("The XML could not be parsed: " + ErrorCodeException.messageOf(ex));
    }
  }

  /** Moves the cursor: "/" is the document, each "/[n]" step the n-th child element (from 1). */
  public void setXPath(String path) {
    if (document == null) {
      throw new HttpRequestException("No XML was given.");
    }
    Node node = document;
    for (String step : path.split("/")) {
      if (step.isEmpty()) {
        continue;
      }
      if (!step.startsWith("[") || !step.endsWith("]")) {
        throw new HttpRequestException("Unsupported XPath step " + step + " in " + path + ".");
      }
      int n = Integer.parseInt(step.substring(1, step.length() - 1));
      List<Element> children = children(node);
      if (n < 1 || n > children.size()) {
        throw new HttpRequestException("The XPath " + path + " does not exist.");
      }
      node = children.get(n - 1);
    }
    current = node instanceof Element ? (Element) node : null;
    xpath = path;
  }

  public String getXPath() {
    return xpath;
  }

  public String getElementName() {
    Element e = element();
    return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
  }

  public String getPrefix() {
    String prefix = element().getPrefix();
    return prefix == null ? "" : prefix;
  }

  public int getChildCount() {
    return children(current != null ? current : document).size();
  }

  public int getAttributeCount() {
    return attributes().size();
  }

  public String getAttributeName(int index) {
    Attr a = attributes().get(index);
    return a.getLocalName() != null ? a.getLocalName() : a.getName();
  }

  public String getAttributePrefix(int index) {
    String prefix = attributes().get(index).getPrefix();
    return prefix == null ? "" : prefix;
  }

  public String getAttributeValue(int index) {
    return attributes().get(index).getValue();
  }

  /** The element's own text (its text and CDATA children), trimmed. */
  public String getText() {
    StringBuilder sb = new StringBuilder();
    for (Node n = element().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        sb.append(n.getNodeValue());
      }
    }
    return sb.toString().trim();
  }

  private Element element() {
    if (current == null) {
      throw new HttpRequestException("The XPath " + xpath + " does not point at an element.");
    }
    return current;
  }

  private List<Attr> attributes() {
    List<Attr> result = new ArrayList<Attr>();
    NamedNodeMap map = element().getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      Attr a = (Attr) map.item(i);
      if (!"xmlns".equals(a.getPrefix()) && !"xmlns".equals(a.getName())) {
        result.add(a);
      }
    }
    return result;
  }

  private static List<Element> children(Node node) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        result.add((Element) n);
      }
    }
    return result;
  }
}
