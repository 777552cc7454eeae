package ZalroRio;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an XML fragment from path/value pairs. A path is a list of element steps
 * "/a/Row[1]/b": "name[n]" is the n-th (from 0) child element of that name, "name" the first.
 * The value is the text of the last element; a null value leaves out the element unless null
 * values are held (then the element is empty).
 */
public class XmlBuilder {
  private final Document document;
  private final Element holder;
  private boolean prettyPrint = false;
  private boolean holdNullValues = false;

  public XmlBuilder() {
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception ex) {
      throw new CacheException("XmlBuilder", ex.getMessage());
    }
    holder = document.createElement("holder");
    document.appendChild(holder);
  }

  public void setPrettyPrint(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  public void setHoldNullValues(boolean holdNullValues) {
    this.holdNullValues = holdNullValues;
  }

  public void add(String path, String value) {
    if (value == null && !holdNullValues) {
      return;
    }
    Element node = holder;
    for (String step : path.replaceFirst("^/", "").split("/")) {
      String name = step;
      int index = 0;
      int bracket = step.indexOf('[');
      if (bracket >= 0 && step.endsWith("]")) {
        name = step.substring(0, bracket);
        index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
      }
      if (name.equals("~empty~") || name.isEmpty()) {
        name = "empty";
      }
      List<Element> same = new ArrayList<Element>();
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && n.getNodeName().equals(name)) {
          same.add((Element) n);
        }
      }
      while (same.size() <= index) {
        Element child = document.createElement(name);
        node.appendChild(child);
        same.add(child);
      }
      node = same.get(index);
    }
    if (value != null) {
      node.appendChild(document.createTextNode(value));
    }
  }

  @Override
  public String toString() {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, prettyPrint ? "yes" : "no");
      StringBuilder sb = new StringBuilder();
      for (Node n = holder.getFirstChild(); n != null; n = n.getNextSibling()) {
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(n), new StreamResult(out));
        sb.append(out);
      }
      return sb.toString();
    } catch (Exception ex) {
      throw new CacheException("XmlBuilder", ex.getMessage());
    }
  }
}
