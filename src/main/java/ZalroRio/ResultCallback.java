package ZalroRio;

/**
 * A callback a proxy result set (PlainProxyResultSet) calls: with the source result set for
 * each row read, or with Boolean.TRUE / FALSE once the rows end. ColumnMapping is the same thing.
 */
public interface ResultCallback {
  void onResult(Object result) throws Exception;
}
