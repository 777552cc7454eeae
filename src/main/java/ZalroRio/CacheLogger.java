package ZalroRio;

/**
 * Receives the log lines of the cache database layer (CacheDatabase, BatchProcessor); the
 * connection (MetadataConnection) is the logger it is given.
 */
public interface CacheLogger {
  void log(String message, int level);
}
