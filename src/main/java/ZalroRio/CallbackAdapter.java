package ZalroRio;

/** Hands each row an operation pushes to an RssCallback (RssCallHelper's callOperation* forms). */
public class CallbackAdapter implements ResultStore {
  private final RssCallback callback;

  public CallbackAdapter(RssCallback callback) {
    this.callback = callback;
  }

  /** Whether there is a callback; without one the rows go on to the caller's receiver. */
  public boolean hasCallback() {
    return callback != null;
  }

  public void store(RssContext context, RowData row) throws CacheException {
    callback.processOutputs(new RowWrapper(row));
  }
}
