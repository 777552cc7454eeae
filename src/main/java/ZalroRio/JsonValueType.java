package ZalroRio;

/**
 * The kind of a value given to JsonBuilder.add(path, value, type, isNull): how its text goes
 * into the document (RestApiClient.mapTypeCode picks it from a column's data type).
 */
public final class JsonValueType {
  /** The text as a JSON string. */
  public static final int STRING = 0;
  /** A number (text that is no number goes in as a string). */
  public static final int NUMBER = 1;
  /** true or false. */
  public static final int BOOLEAN = 2;
  /** JSON array text, e.g. ["a","b"]. */
  public static final int ARRAY = 3;
  /** Any JSON text (an object or an array of objects) put in as it is. */
  public static final int AGGREGATE = 4;

  private JsonValueType() {
  }
}
