package ZalroRio;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rows of an XML aggregate (e.g. &lt;Products&gt;&lt;Row&gt;&lt;Id&gt;1&lt;/Id&gt;&lt;/Row&gt;&lt;/Products&gt;):
 * each element the path selects is a row whose columns are its attributes and its child
 * elements' text. For each row the context's output item is cleared and filled, then the
 * handler receives the context (the same callback JsonBase uses for JSON aggregates).
 */
public class XmlParser {
  private final ConnectionContext context;
  private JsonCallback handler;

  public XmlParser(ConnectionContext context) {
    this.context = context;
  }

  public void setHandler(JsonCallback handler) {
    this.handler = handler;
  }

  public void parse(String xml, String xpath) throws CacheException {
    NodeList rows;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setExpandEntityReferences(false);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      Document doc = builder.parse(new InputSource(new StringReader(xml)));
      rows = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
    } catch (Exception e) {
      throw new CacheException("XmlParser", "The XML aggregate could not be read: " + ErrorCodeException.messageOf(e));
    }
    Record item = context.getOutputItem();
    for (int i = 0; i < rows.getLength(); i++) {
      if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element row = (Element) rows.item(i);
      for (String key : item.getKeys()) {
        item.clearValues(key);
      }
      for (int a = 0; a < row.getAttributes().getLength(); a++) {
        Node attr = row.getAttributes().item(a);
        item.putValue(attr.getNodeName(), attr.getNodeValue());
      }
      for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          item.putValue(n.getNodeName(), n.getTextContent());
        }
      }
      if (handler != null) {
        handler.handleRow(context);
      }
    }
  }
}
