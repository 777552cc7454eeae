package ZalroRio;

import java.util.HashMap;
import java.util.Vector;

/**
 * The item that the driver, the script engine and the server pass around: a set of named
 * attributes, each holding one or more string values ("name" or "name#" for the list).
 * Record is the same item under the name the script-side callers use.
 *
 * The abstract members are the ones each implementation (ColumnMapDataItem, RowWrapper...)
 * writes; the others are the names the callers use for the same operations.
 */
public interface ColumnInfo {
  String findValue(String key);

  void assignValue(String key, String value);

  /** The first value of the attribute. */
  String getFirstValue(String key);

  int countValues(String key);

  String[] getKeys();

  /** The attribute names that match a pattern ("*" matches any run of characters). */
  String[] listKeys(String pattern);

  /** Sets the attribute to this single value. */
  void putValue(String key, String value);

  /** Adds a value to the attribute's list. */
  void appendValue(String key, String value);

  String getValueAt(String key, int index);

  void setValueAt(String key, String value, int index);

  void clearValues(String key);

  void copyFrom(Record item);

  void setFlag(boolean value);

  boolean isReadOnly();

  HashMap getMap();

  void setVector(String key, Vector values);

  void setMap(HashMap values);

  int getIndex(String key);

  Vector getValues();

  void setValues(Vector values);

  String getRow(int index);

  String getCell(int row, int col);

  int getCount(int index);

  default String get(String key) {
    return getFirstValue(key);
  }

  default String getValue(String key) {
    return getFirstValue(key);
  }

  default String getString(String key) {
    return getFirstValue(key);
  }

  default String getAttribute(String key) {
    return getFirstValue(key);
  }

  default String getValue(String key, int index) {
    return getValueAt(key, index);
  }

  default String getStringAt(String key, int index) {
    return getValueAt(key, index);
  }

  default void set(String key, String value) {
    putValue(key, value);
  }

  default void setValue(String key, String value) {
    putValue(key, value);
  }

  default int getCount(String key) {
    return countValues(key);
  }

  default int getValueCount(String key) {
    return countValues(key);
  }

  default String[] getNames() {
    return getKeys();
  }

  default String[] findNames(String pattern) {
    return listKeys(pattern);
  }

  default String[] getKeys(String pattern) {
    return listKeys(pattern);
  }

  default void clear(String key) {
    clearValues(key);
  }

  /**
   * Whether the item holds its values by position: getValues() is then the row's values and
   * getColumnIndexes() gives each name's position (CachedResultSet reads such rows by index).
   * The items the project builds hold their values by name.
   */
  default boolean isIndexed() {
    return false;
  }

  /** The position of each name among getKeys(), keyed by the lower-cased name. */
  default java.util.Hashtable<String, Integer> getColumnIndexes() {
    java.util.Hashtable<String, Integer> indexes = new java.util.Hashtable<String, Integer>();
    String[] keys = getKeys();
    for (int i = 0; i < keys.length; i++) {
      indexes.put(keys[i].toLowerCase(), i);
    }
    return indexes;
  }
}
