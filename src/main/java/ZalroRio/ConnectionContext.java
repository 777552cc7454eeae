package ZalroRio;

/**
 * The context an operation receives (RssCallHelper implements it): the operation reads its
 * input item, fills its output item and pushes it as a result row, and can run other
 * operations.
 *
 * The abstract members are RssCallHelper's; the default members are the names the operation
 * code calls for the same things:
 * reads (getInput, get, getValue, getAttribute, getSetting) go to the input item;
 * the current item (getItem, getCurrentItem, getContent) is the output item being filled;
 * setOutput/setAttribute write it and pushItem/pushOutput/commitItem/finish push it;
 * createItem/newRecord/createSettings make an empty item; resolveValue evaluates a
 * [item.attr | formatter] expression; execute runs another operation.
 */
public interface ConnectionContext {
  String getStringValue(String name) throws CacheException;

  String getStringValue(String name, int index) throws CacheException;

  Record getInputItem();

  Record getOutputItem();

  Record createEmptyItem();

  String evaluate(String expression) throws CacheException;

  /** Pushes the output item as one result row to whoever receives this operation's rows. */
  void pushItem() throws CacheException;

  /** A service or object the engine offers by name (e.g. "language.service"). */
  Object getObject(String path);

  Record[] executeQuery(ItemReference item, Record parameters) throws CacheException;

  void callOperationWithCallback(ItemReference item, Record in, RssCallback callback)
      throws CacheException;

  default String getInput(String name) throws CacheException {
    return getStringValue(name);
  }

  default String getInputAt(String name, int index) throws CacheException {
    return getStringValue(name, index);
  }

  default String getIndexedInput(String name, int index) throws CacheException {
    return getStringValue(name, index);
  }

  default int getInputCount(String name) throws CacheException {
    return getInputItem().countValues(name);
  }

  default Record getInputs() {
    return getInputItem();
  }

  default String get(String name) throws CacheException {
    return getStringValue(name);
  }

  default String getValue(String name) throws CacheException {
    return getStringValue(name);
  }

  default String getAttribute(String name) throws CacheException {
    return getStringValue(name);
  }

  default String getSetting(String name) throws CacheException {
    return getStringValue(name);
  }

  /** The settings the operation was called with (HttpConnector reads url, auth... there). */
  default ColumnInfo getConnection() {
    return getInputItem();
  }

  default ColumnInfo getProperties() {
    return getInputItem();
  }

  default Record getItem() {
    return getOutputItem();
  }

  default Record getCurrentItem() {
    return getOutputItem();
  }

  default Record getContent() {
    return getOutputItem();
  }

  default Record createItem() {
    return createEmptyItem();
  }

  default Record newRecord() {
    return createEmptyItem();
  }

  default ColumnInfo createSettings() {
    return createEmptyItem();
  }

  default String resolveValue(String expression) throws CacheException {
    return evaluate(expression);
  }

  default void setOutput(String name, String value) throws CacheException {
    getOutputItem().putValue(name, value);
  }

  default void setAttribute(String name, String value) throws CacheException {
    setOutput(name, value);
  }

  default void pushOutput() throws CacheException {
    pushItem();
  }

  default void commitItem() throws CacheException {
    pushItem();
  }

  default void finish() throws CacheException {
    pushItem();
  }

  default Object getService(String name) {
    return getObject(name);
  }

  /** Runs the operation with the input and returns the rows it pushed. */
  default ColumnInfo[] execute(ItemReference item, ColumnInfo input) throws CacheException {
    return executeQuery(item, (Record) input);
  }

  /** Runs the operation with the input; each row it pushes goes to the callback. */
  default void execute(ItemReference item, ColumnInfo input, RssCallback callback)
      throws CacheException {
    callOperationWithCallback(item, (Record) input, callback);
  }
}
