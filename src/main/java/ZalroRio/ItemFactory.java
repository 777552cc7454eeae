package ZalroRio;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Makes and checks the items JsonBase fills, and groups the values of document-mode items.
 * In document mode a column holds one JSON document instead of a list of plain values: several
 * values of a column are grouped into one JSON array, and a single plain value becomes a JSON
 * string.
 */
public class ItemFactory {
  private ItemFactory() {
  }

  /** Whether the item holds any value (in document mode: any value that is not null). */
  public static boolean hasContent(Record item, boolean documentMode) {
    if (item == null) {
      return false;
    }
    for (String name : item.getFieldNames()) {
      int count = item.fieldCount(name);
      for (int i = 0; i < count; i++) {
        if (!documentMode || item.getValueAt(name, i) != null) {
          return true;
        }
      }
    }
    return false;
  }

  /** A new empty item from the context, of the same mode as the given one, for the next row. */
  public static Record copyItem(ConnectionContext context, Record item, boolean documentMode) {
    Record copy = context.createItem();
    copy.setDocumentMode(documentMode);
    return copy;
  }

  /** Each collected value as a JSON document: JSON text stays, other text becomes a JSON string. */
  public static Hashtable<String, StringBuilder> groupValues(Hashtable<String, StringBuilder> values) {
    Hashtable<String, StringBuilder> grouped = new Hashtable<String, StringBuilder>();
    for (Enumeration<String> keys = values.keys(); keys.hasMoreElements();) {
      String name = keys.nextElement();
      grouped.put(name, new StringBuilder(toDocument(values.get(name).toString())));
    }
    return grouped;
  }

  /** Each column's list of values as one JSON array document. */
  public static Hashtable<String, Vector<String>> groupArrayValues(Hashtable<String, Vector<String>> values) {
    Hashtable<String, Vector<String>> grouped = new Hashtable<String, Vector<String>>();
    for (Enumeration<String> keys = values.keys(); keys.hasMoreElements();) {
      String name = keys.nextElement();
      StringBuilder array = new StringBuilder("[");
      for (String value : values.get(name)) {
        if (array.length() > 1) {
          array.append(',');
        }
        array.append(value == null ? "null" : toDocument(value));
      }
      Vector<String> one = new Vector<String>();
      one.add(array.append(']').toString());
      grouped.put(name, one);
    }
    return grouped;
  }

  private static String toDocument(String value) {
    String trimmed = value.trim();
    if ((trimmed.startsWith("[") && trimmed.endsWith("]")) || (trimmed.startsWith("{") && trimmed.endsWith("}"))
        || (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() > 1)) {
      return trimmed;
    }
    return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"";
  }
}
