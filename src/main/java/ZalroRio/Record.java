package ZalroRio;

/**
 * The item (see ColumnInfo) under the name that the script-side callers use, with the member
 * names they call. It shadows java.lang.Record inside the package.
 */
public interface Record extends ColumnInfo {
  default void add(String key, String value) {
    appendValue(key, value);
  }

  default int fieldCount(String key) {
    return countValues(key);
  }

  default String[] getFieldNames() {
    return getKeys();
  }

  default void clearFields(String pattern) {
    clearValues(pattern);
  }

  default int count(String key) {
    return countValues(key);
  }

  default String[] matchNames(String pattern) {
    return listKeys(pattern);
  }
}
