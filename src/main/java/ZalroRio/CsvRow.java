package ZalroRio;

/** One setting of a connection string that CsvReader reads: its name and value. */
public class CsvRow {
  public final String key;
  public final String value;

  public CsvRow(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
