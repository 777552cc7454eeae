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

  /** Document mode (values held as JSON documents, see ItemFactory) is the item's flag. */
  default void setDocumentMode(boolean documentMode) {
    setFlag(documentMode);
  }

  /** The number of values in a document-mode value: a JSON array's items, 1, or 0 for null. */
  default int valueCount(String document) {
    if (document == null) {
      return 0;
    }
    String text = document.trim();
    if (!text.startsWith("[")) {
      return 1;
    }
    try {
      return new com.fasterxml.jackson.databind.ObjectMapper().readTree(text).size();
    } catch (java.io.IOException ex) {
      return 1;
    }
  }
}
