package ZalroRio;

/**
 * A cached value with the time it was stored (MetadataCache's entries).
 */
class TimedValue {
  public Object value;
  /** When the value was stored, in milliseconds since the epoch. */
  public long timestamp;

  /**
   * Whether the value is older than the lifespan. The lifespan is in seconds, as every caller
   * passes it (MetadataConnection: SchemaCacheDuration and its 7200 default).
   */
  public boolean isExpired(int lifespanSeconds) {
    return System.currentTimeMillis() - timestamp > lifespanSeconds * 1000L;
  }
}
