package ZalroRio;

/**
 * Receives each output row that an operation run with a callback pushes
 * (ConnectionContext.execute(item, input, callback)), before the caller passes it on.
 */
public interface RssCallback {
  void processOutputs(ColumnInfo row) throws CacheException;
}
