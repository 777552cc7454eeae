package ZalroRio;

/**
 * An error in reading or writing an RSS element (RssChannel). Unchecked, like the rest of the
 * project's exception family: RssChannel calls its throwing getters from methods without a
 * throws clause.
 */
public class RssException extends CacheException {
  public RssException(String message) {
    super("rss", message);
  }
}
