package ZalroRio;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A streaming XML filter: parse() reads the loaded document and calls onXmlEvent for each
 * part of it with the event type (the javax.xml.stream constants: 1 start tag, 2 end tag,
 * 4 text, 5 comment, 12 CDATA, 3 processing instruction), the part as XML text, the local and
 * qualified element names and the text. During an element's start and end events,
 * getNamespaceScope() is that element's scope. The first constructor argument is the
 * java.util.logging.Logger to log to (null: this class's), the second the lock parse() holds.
 */
abstract class XmlParserBase {
  private final Logger logger;
  private final Object lock;
  private String document = "";
  private NamespaceScope scope;
  private long total;
  private long processed;
  private int progress;

  protected XmlParserBase(Object logTarget, Object lock) {
    this.logger = logTarget instanceof Logger ? (Logger) logTarget : Logger.getLogger(XmlParserBase.class.getName());
    this.lock = lock == null ? this : lock;
  }

  /** Sets the document the next parse() reads. */
  public void load(String xml) {
    document = xml == null ? "" : xml;
  }

  public int getProgress() {
    return progress;
  }

  protected abstract void onXmlEvent(int eventType, String currentXML, String localName, String nodeName, String text);

  protected void parse() throws DecodeException {
    synchronized (lock) {
      total = document.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
      processed = 0;
      scope = null;
      try {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader r = factory.createXMLStreamReader(new StringReader(document));
        while (r.hasNext()) {
          int event = r.next();
          switch (event) {
            case XMLStreamConstants.START_ELEMENT:
              scope = new NamespaceScope(scope);
              StringBuilder tag = new StringBuilder("<").append(qualifiedName(r));
              for (int i = 0; i < r.getNamespaceCount(); i++) {
                scope.declare(r.getNamespacePrefix(i), r.getNamespaceURI(i));
                String p = r.getNamespacePrefix(i);
                tag.append(p == null || p.isEmpty() ? " xmlns" : " xmlns:" + p).append("=\"").append(escape(r.getNamespaceURI(i))).append('"');
              }
              for (int i = 0; i < r.getAttributeCount(); i++) {
                String p = r.getAttributePrefix(i);
                tag.append(' ').append(p == null || p.isEmpty() ? "" : p + ":").append(r.getAttributeLocalName(i))
                    .append("=\"").append(escape(r.getAttributeValue(i))).append('"');
              }
              onXmlEvent(event, tag.append('>').toString(), r.getLocalName(), qualifiedName(r), "");
              break;
            case XMLStreamConstants.END_ELEMENT:
              onXmlEvent(event, "</" + qualifiedName(r) + ">", r.getLocalName(), qualifiedName(r), "");
              scope = scope.getParent();
              break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
              onXmlEvent(event, escape(r.getText()), "", "", r.getText());
              break;
            case XMLStreamConstants.CDATA:
              onXmlEvent(event, "<![CDATA[" + r.getText() + "]]>", "", "", r.getText());
              break;
            case XMLStreamConstants.COMMENT:
              onXmlEvent(event, "<!--" + r.getText() + "-->", "", "", r.getText());
              break;
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
              String pi = r.getPIData() == null ? r.getPITarget() : r.getPITarget() + " " + r.getPIData();
              onXmlEvent(event, "<?" + pi + "?>", r.getPITarget(), r.getPITarget(), r.getPIData());
              break;
            default:
              break;
          }
        }
      } catch (XMLStreamException e) {
        throw new DecodeException(2, "Invalid XML: " + e.getMessage());
      }
    }
  }

  private static String qualifiedName(XMLStreamReader r) {
    String p = r.getPrefix();
    return p == null || p.isEmpty() ? r.getLocalName() : p + ":" + r.getLocalName();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  protected NamespaceScope getNamespaceScope() {
    return scope;
  }

  /** The declarations of the enclosing elements that are in scope here and not made on this element. */
  protected void collectAncestorNamespaces(StringList names) {
    Set<String> seen = new HashSet<>();
    for (NamespaceScope s = scope == null ? null : scope.getParent(); s != null; s = s.getParent()) {
      StringList declared = new StringList();
      s.getLocalNamespaceNames(declared);
      s.getNamespaceNames(declared);
      for (String name : declared) {
        if (!scope.isDeclared(name) && seen.add(name)) {
          names.add(name);
        }
      }
    }
  }

  /** The URI of a declaration name in scope ("xmlns:p"); "" if none. */
  protected String lookupNamespace(String name, boolean localOnly) {
    String uri = scope == null ? null : scope.lookup(name, localOnly);
    return uri == null ? "" : uri;
  }

  /** True when the qualified name has this local name and its prefix is bound to this namespace URI. */
  protected boolean matchesElement(String nodeName, String localName, String namespaceUri) {
    int colon = nodeName.indexOf(':');
    String local = colon < 0 ? nodeName : nodeName.substring(colon + 1);
    String declaration = colon < 0 ? "xmlns" : "xmlns:" + nodeName.substring(0, colon);
    return local.equals(localName) && namespaceUri.equals(lookupNamespace(declaration, false));
  }

  protected boolean isEqual(String a, String b) {
    return Objects.equals(a, b);
  }

  protected void setProgress(int percent, int phase) {
    progress = percent;
  }

  protected void advanceProgress(long amount, int phase) {
    processed += amount;
    progress = total == 0 ? 0 : (int) Math.min(99, processed * 100 / total);
  }

  protected String format(String pattern, Object... args) {
    return Messages.format(pattern, args);
  }

  protected String formatDetail(String pattern, Object... args) {
    return Messages.format(pattern, args);
  }

  protected void logInfo(String message) {
    logger.log(Level.FINE, message);
  }

  protected void logDebug(String message) {
    logger.log(Level.FINER, message);
  }

  protected void logVerbose(String message) {
    logger.log(Level.FINEST, message);
  }
}
