package ZalroRio;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The Record face of a script item (RowData). A temporary wrapper is one made for a caller
 * (an empty item, an output item) and is free to receive another operation's output.
 */
public class RowWrapper implements Record {
  private final RowData row;
  private boolean temporary = false;

  public RowWrapper(RowData row) {
    this.row = row;
  }

  public RowData getRow() {
    return row;
  }

  public void setTemporary(boolean temporary) {
    this.temporary = temporary;
  }

  /** Whether the item may be used as an output item of an operation. */
  public boolean isFree() {
    return temporary;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    row.setIgnoreCase(ignoreCase);
  }

  /** Replaces this item's attributes with a copy of the other's. */
  public void assign(RowWrapper other) {
    row.assign(other.getRow());
  }

  public int getIntValue(String key) throws CacheException {
    String value = row.getValue(key);
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException ex) {
      throw new CacheException("item", "The value of [" + key + "] is not an integer: " + value);
    }
  }

  public void putIndexed(String key, String value, int index) {
    row.putAt(key, value, index);
  }

  public void removeValue(String pattern) {
    row.remove(pattern);
  }

  @Override
  public String findValue(String key) {
    return row.getValue(key);
  }

  @Override
  public void assignValue(String key, String value) {
    row.put(key, value);
  }

  @Override
  public String getFirstValue(String key) {
    return row.getValue(key);
  }

  @Override
  public int countValues(String key) {
    return row.getCount(key);
  }

  @Override
  public String[] getKeys() {
    return row.getNames(null);
  }

  @Override
  public String[] listKeys(String pattern) {
    return row.getNames(pattern);
  }

  @Override
  public void putValue(String key, String value) {
    row.put(key, value);
  }

  @Override
  public void appendValue(String key, String value) {
    row.add(key, value);
  }

  @Override
  public String getValueAt(String key, int index) {
    return row.getValueAt(key, index);
  }

  @Override
  public void setValueAt(String key, String value, int index) {
    row.putAt(key, value, index);
  }

  @Override
  public void clearValues(String pattern) {
    row.remove(pattern);
  }

  @Override
  public void copyFrom(Record item) {
    if (item instanceof RowWrapper) {
      row.assign(((RowWrapper) item).getRow());
      return;
    }
    row.remove("*");
    for (String key : item.getKeys()) {
      for (int i = 0; i < item.countValues(key); i++) {
        row.add(key, item.getValueAt(key, i));
      }
    }
  }

  @Override
  public void setFlag(boolean value) {
    row.setReadOnly(value);
  }

  @Override
  public boolean isReadOnly() {
    return row.isReadOnly();
  }

  /** A snapshot: attribute name to a Vector of its values. */
  @Override
  public HashMap getMap() {
    HashMap<String, Vector<String>> map = new HashMap<>();
    for (String key : row.getNames(null)) {
      map.put(key, new Vector<>(Arrays.asList(row.getValues(key))));
    }
    return map;
  }

  @Override
  public void setVector(String key, Vector values) {
    row.putAll(key, (List<String>) values);
  }

  /** Replaces the attributes with the map's (name to a String or a List of values). */
  @Override
  public void setMap(HashMap values) {
    row.remove("*");
    for (Object o : values.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      if (e.getValue() instanceof List) {
        row.putAll((String) e.getKey(), (List<String>) e.getValue());
      } else {
        row.put((String) e.getKey(), e.getValue() == null ? null : e.getValue().toString());
      }
    }
  }

  /** The position of the attribute among the item's names, or -1. */
  @Override
  public int getIndex(String key) {
    String[] names = row.getNames(null);
    for (int i = 0; i < names.length; i++) {
      if (row.isIgnoreCase() ? names[i].equalsIgnoreCase(key) : names[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  /** The values of every attribute, in name order: a Vector of Vectors. */
  @Override
  public Vector getValues() {
    Vector<Vector<String>> all = new Vector<>();
    for (String key : row.getNames(null)) {
      all.add(new Vector<>(Arrays.asList(row.getValues(key))));
    }
    return all;
  }

  /** Sets the values of the attributes by position, as getValues returns them. */
  @Override
  public void setValues(Vector values) {
    String[] names = row.getNames(null);
    for (int i = 0; i < names.length && i < values.size(); i++) {
      row.putAll(names[i], (List<String>) values.get(i));
    }
  }

  /** The name of the attribute at the position. */
  @Override
  public String getRow(int index) {
    String[] names = row.getNames(null);
    return index >= 0 && index < names.length ? names[index] : null;
  }

  /** The col-th value of the attribute at position row. */
  @Override
  public String getCell(int rowIndex, int col) {
    String name = getRow(rowIndex);
    return name == null ? null : row.getValueAt(name, col);
  }

  /** The number of values of the attribute at the position. */
  @Override
  public int getCount(int index) {
    String name = getRow(index);
    return name == null ? 0 : row.getCount(name);
  }

  @Override
  public String toString() {
    return row.toString();
  }
}
