package ZalroRio;

/** Receives the rows a script or an operation pushes. */
public interface ResultStore {
  void store(RssContext context, RowData row) throws CacheException;
}
