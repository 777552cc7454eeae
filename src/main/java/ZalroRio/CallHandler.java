package ZalroRio;

/**
 * A source of the settings items operations read through the "language.service" object:
 * the connection's handler keeps "_connection", the query's handler keeps "_query".
 */
public interface CallHandler {
  /** The settings item kept under the name, or null when this handler keeps none. */
  ColumnInfo getSettings(String name) throws CacheException;
}
