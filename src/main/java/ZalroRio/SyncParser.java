package ZalroRio;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an updategram: each sync element is a block; in a block a before element with the after
 * element that follows it describe changed rows, each row an element named after its table with
 * its columns as attributes (or as child elements). A row only in after is inserted, a row only
 * in before is deleted, a row in both is updated (before identifies it, after gives the new
 * values). Rows of a before/after pair are matched by their id attribute (updg:id) when they
 * have one, otherwise by position. Prefixes are ignored: updg:sync and sync are the same.
 *
 * <pre>
 * &lt;ROOT xmlns:updg="urn:schemas-microsoft-com:xml-updategram"&gt;
 *   &lt;updg:sync&gt;
 *     &lt;updg:before&gt;&lt;Customers Id="1"/&gt;&lt;/updg:before&gt;
 *     &lt;updg:after&gt;&lt;Customers Id="1" Name="Ann"/&gt;&lt;/updg:after&gt;
 *   &lt;/updg:sync&gt;
 * &lt;/ROOT&gt;
 * </pre>
 */
public class SyncParser {
  private final String text;

  public SyncParser(String text) {
    this.text = text;
  }

  public SyncBlock[] parse() throws CacheException {
    Document doc;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setExpandEntityReferences(false);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      doc = builder.parse(new InputSource(new StringReader(this.text)));
    } catch (Exception e) {
      throw new CacheException("SyncParser", "The updategram is not valid XML: " + ErrorCodeException.messageOf(e));
    }
    List<SyncBlock> blocks = new ArrayList<SyncBlock>();
    collectBlocks(doc.getDocumentElement(), blocks);
    if (blocks.isEmpty()) {
      throw new CacheException("SyncParser", "The updategram has no sync block.");
    }
    return blocks.toArray(new SyncBlock[blocks.size()]);
  }

  private void collectBlocks(Element element, List<SyncBlock> blocks) {
    if (localName(element).equalsIgnoreCase("sync")) {
      blocks.add(readBlock(element));
      return;
    }
    for (Element child : children(element)) {
      collectBlocks(child, blocks);
    }
  }

  private SyncBlock readBlock(Element sync) {
    SyncBlock block = new SyncBlock();
    List<Element> parts = children(sync);
    for (int i = 0; i < parts.size(); i++) {
      String name = localName(parts.get(i));
      if (name.equalsIgnoreCase("before")) {
        List<Element> before = children(parts.get(i));
        List<Element> after = new ArrayList<Element>();
        if (i + 1 < parts.size() && localName(parts.get(i + 1)).equalsIgnoreCase("after")) {
          after = children(parts.get(++i));
        }
        pair(block, before, after);
      } else if (name.equalsIgnoreCase("after")) {
        pair(block, new ArrayList<Element>(), children(parts.get(i)));
      }
    }
    return block;
  }

  /** Matches the rows of a before/after pair and adds one operation per row to the block. */
  private void pair(SyncBlock block, List<Element> before, List<Element> after) {
    List<Element> unmatched = new ArrayList<Element>(after);
    for (int i = 0; i < before.size(); i++) {
      Element row = before.get(i);
      Element match = null;
      String id = rowId(row);
      for (Element candidate : unmatched) {
        if (id != null ? id.equals(rowId(candidate)) : rowId(candidate) == null && after.indexOf(candidate) == i) {
          match = candidate;
          break;
        }
      }
      if (match == null) {
        block.add(SyncBlock.DELETE, localName(row), null, values(row));
      } else {
        unmatched.remove(match);
        block.add(SyncBlock.UPDATE, localName(row), values(match), values(row));
      }
    }
    for (Element row : unmatched) {
      block.add(SyncBlock.INSERT, localName(row), values(row), null);
    }
  }

  private static String rowId(Element row) {
    for (int i = 0; i < row.getAttributes().getLength(); i++) {
      Node attr = row.getAttributes().item(i);
      if (attr.getNodeName().equalsIgnoreCase("updg:id") || attr.getNodeName().endsWith(":id")) {
        return attr.getNodeValue();
      }
    }
    return null;
  }

  /** The row's columns: its attributes (prefixed ones left out), then its child elements' text. */
  private static List<String[]> values(Element row) {
    List<String[]> values = new ArrayList<String[]>();
    for (int i = 0; i < row.getAttributes().getLength(); i++) {
      Node attr = row.getAttributes().item(i);
      if (attr.getNodeName().indexOf(':') < 0 && !attr.getNodeName().equals("xmlns")) {
        values.add(new String[] { attr.getNodeName(), attr.getNodeValue() });
      }
    }
    for (Element child : children(row)) {
      values.add(new String[] { localName(child), child.getTextContent() });
    }
    return values;
  }

  private static List<Element> children(Element parent) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        list.add((Element) n);
      }
    }
    return list;
  }

  private static String localName(Element element) {
    String name = element.getTagName();
    return name.substring(name.indexOf(':') + 1);
  }
}
