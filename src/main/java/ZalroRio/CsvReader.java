package ZalroRio;

/**
 * Reads the settings of a target's connection string, the part after csv:// in
 * SELECT ... INTO [csv://file.csv;name=value;...]: one name=value pair per readRow(), separated
 * by ';'. A value may be quoted with " or ' (a doubled quote stands for the quote itself) to hold
 * ';'. A part without '=' names the file and is read as the setting URI.
 */
public class CsvReader {
  /** The setting a part without a name is read as: the target file. */
  public static final String URI = "URI";

  private final String text;
  private int pos = 0;

  public CsvReader(String connectionString) {
    this.text = connectionString == null ? "" : connectionString;
  }

  /** The next setting, or null at the end of the string. */
  public CsvRow readRow() throws CacheException {
    while (true) {
      skipSpaces();
      if (pos >= text.length()) {
        return null;
      }
      if (text.charAt(pos) == ';') {
        pos++;
        continue;
      }
      String part = readValue("=;");
      if (pos < text.length() && text.charAt(pos) == '=') {
        pos++;
        skipSpaces();
        String value = readValue(";");
        return new CsvRow(part.trim(), value);
      }
      if (part.trim().length() > 0) {
        return new CsvRow(URI, part.trim());
      }
    }
  }

  /** Reads up to one of the stop characters outside quotes; a value that is all one quoted string loses its quotes. */
  private String readValue(String stops) {
    if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
      char quote = text.charAt(pos++);
      StringBuilder value = new StringBuilder();
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if (c == quote) {
          if (pos < text.length() && text.charAt(pos) == quote) {
            value.append(quote);
            pos++;
          } else {
            skipSpaces();
            return value.toString();
          }
        } else {
          value.append(c);
        }
      }
      throw new CacheException("CsvReader", "Unterminated quoted value in [" + text + "].");
    }
    int start = pos;
    while (pos < text.length() && stops.indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    return text.substring(start, pos).trim();
  }

  private void skipSpaces() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }
}
