package ZalroRio;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;

/**
 * The state of one running script or operation call: its input, output and primary rows, the
 * receiver of the rows it pushes (session), its named items ("_input", the output items of
 * rsb:call...) and the current item that plain [attr] references and tags use (the input at
 * the top, each output row inside an rsb:call). The executor's context is the root; an
 * operation call runs in a child context that shares the root's services and call stack.
 */
public class RssContext {
  /** What pushed rows keep: with enabled set they are stored as read-only copies. */
  public static class Options {
    public boolean enabled = false;
  }

  /** The names of the scripts and operations being run, innermost on top. */
  public final Stack<String> callStack;
  public final Options options;

  private final RssContext parent;
  private final ScriptExecutor executor;
  private final ScriptCallback callback;
  private final RowData inputRow;
  private final RowData outputRow;
  private final RowData primaryRow;
  private ResultStore session;
  private RowData pendingInput;
  private final Hashtable<String, RowData> items = new Hashtable<>();
  private final Stack<RowData> current = new Stack<>();
  private int position = -1;
  private long tagCount = 0;

  /** The root context of an executor. */
  public RssContext(ScriptExecutor executor, RowData input, RowData primary, ResultStore session) {
    this.parent = null;
    this.executor = executor;
    this.callStack = new Stack<>();
    this.callStack.push(""); // the host: no script is running yet
    this.options = new Options();
    this.inputRow = input;
    this.outputRow = new RowData();
    this.primaryRow = primary;
    this.session = session;
    this.callback = new ScriptCallback(this, new ScriptCallback.Settings(),
        new ScriptCallback.Scope());
  }

  /** A child context: an operation call, or a script run with its own items. */
  public RssContext(RssContext parent, RowData input, RowData output, RowData primary,
      ResultStore session) {
    this.parent = parent;
    this.executor = parent.executor;
    this.callStack = parent.callStack;
    this.options = parent.options;
    this.inputRow = input == null ? new RowData() : input;
    this.outputRow = output == null ? new RowData() : output;
    this.primaryRow = primary == null ? new RowData() : primary;
    this.session = session;
    this.callback = new ScriptCallback(this, parent.callback.settings, parent.callback.getScope());
  }

  public RowData getInputRow() {
    return inputRow;
  }

  public RowData getOutputRow() {
    return outputRow;
  }

  public RowData getPrimaryRow() {
    return primaryRow;
  }

  public ResultStore getSession() {
    return session;
  }

  public void setSession(ResultStore session) {
    this.session = session;
  }

  public ScriptCallback getCallback() {
    return callback;
  }

  public RssContext getParent() {
    return parent;
  }

  /** A service the engine offers by name ("language.service"), or null. */
  public Object getObject(String path) {
    return executor == null ? null : executor.getService(path);
  }

  /** The folder scripts are looked up in (the callback scope's location). */
  public String getLocation() {
    return callback.getScope().location;
  }

  // ---- input handed to the next query (RssCallHelper.executeQuery) ----

  public void setInput(RowData row) {
    pendingInput = row;
  }

  public RowData getPendingInput() {
    return pendingInput;
  }

  public void clearInput() {
    pendingInput = null;
  }

  // ---- tag bookkeeping ----

  /** Marks the start of a tag's run; the tag then gives its line with setPosition. */
  public void beginTag() {
    tagCount++;
    position = -1;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /** The script line of the tag running now, or -1. */
  public int getPosition() {
    return position;
  }

  public long getTagCount() {
    return tagCount;
  }

  /** Runs the tags among the node's children. */
  static void visitChildren(ScriptNode node, RssContext context) throws CacheException {
    for (Object child : node.getChildren().toArray()) {
      Visitor visitor = (Visitor) ((ScriptNode) child).handler;
      if (visitor != null) {
        visitor.visit(context);
      }
    }
  }

  // ---- items ----

  /** The named item, or null: "_input" is the input row, others are set with setItem. */
  public RowData getItem(String name) {
    if (name == null) {
      return null;
    }
    String key = name.trim().toLowerCase(Locale.ROOT);
    if (key.equals("_input")) {
      return inputRow;
    }
    return items.get(key);
  }

  public RowData setItem(String name, RowData row) {
    String key = name.trim().toLowerCase(Locale.ROOT);
    return row == null ? items.remove(key) : items.put(key, row);
  }

  /** The item a tag names (an unknown one is the tag's error), or the current row when it names none (null). */
  public RowData itemOrCurrent(String name, String tag, ScriptNode node) throws ScriptException {
    if (name == null) {
      return currentRow();
    }
    RowData row = getItem(name);
    if (row == null) {
      throw new ScriptException(tag, "Unknown item [" + name + "].", node);
    }
    return row;
  }

  /** The item plain references and tags work on: the innermost rsb:call row, else the input. */
  public RowData currentRow() {
    return current.isEmpty() ? inputRow : current.peek();
  }

  public void pushCurrent(RowData row) {
    current.push(row);
  }

  public void popCurrent() {
    current.pop();
  }

  /**
   * The row and attribute name a reference points at: the item given, else the item named by
   * the part before the first '.' when there is such an item, else the current item. An item
   * named but not there is made when create is set (rsb:set makes items), else it is null.
   */
  private Object[] resolve(String itemName, String reference, boolean create) {
    if (itemName != null && itemName.length() > 0) {
      RowData row = getItem(itemName);
      if (row == null && create) {
        row = new RowData();
        setItem(itemName, row);
      }
      return new Object[] {row, reference};
    }
    int dot = reference.indexOf('.');
    if (dot > 0) {
      RowData row = getItem(reference.substring(0, dot));
      if (row != null) {
        return new Object[] {row, reference.substring(dot + 1)};
      }
    }
    return new Object[] {currentRow(), reference};
  }

  /** The values of [item.attr] or [attr], or null when the attribute is not set. */
  public String[] lookupValues(String reference) throws CacheException {
    Object[] target = resolve(null, reference, false);
    return ((RowData) target[0]).getValues((String) target[1]);
  }

  /** The first value of the attribute, or null when it is not set. */
  public String lookupValue(String itemName, String reference) throws CacheException {
    Object[] target = resolve(itemName, reference, false);
    return target[0] == null ? null : ((RowData) target[0]).getValue((String) target[1]);
  }

  /** Sets the attribute ("name#" adds a value to its list). */
  public void assign(String itemName, String reference, String value) throws CacheException {
    Object[] target = resolve(itemName, reference, true);
    ((RowData) target[0]).put((String) target[1], value);
  }

  // ---- rows out ----

  /** Hands a row to the receiver of this context's rows. */
  public void push(RowData row) throws CacheException {
    if (session != null) {
      session.store(this, options.enabled ? RowData.withFlag(row, true) : row);
    }
  }

  /** A new empty item (rsb:cache reads its rows into new items). */
  public RowData newItem() {
    return new RowData();
  }

  /** Adds an item to this context's rows: it goes to the receiver like a pushed row. */
  public void addItem(RowData row) throws CacheException {
    push(row);
  }

  /** The item of the feed's own attributes (rss:title...): the primary item. */
  public RowData getMeta() {
    return primaryRow;
  }

  // ---- operation calls ----

  public void call(String operation, RowData input, ResultStore receiver, RowData primary,
      RowData output) throws CacheException {
    ItemReference item = ScriptRegistry.createOperation(operation);
    if (item == null) {
      throw new CacheException("rsb:call", "Unknown operation [" + operation + "]: no operation is registered under this name.");
    }
    run(operation, item, input, receiver, primary, output);
  }

  public void call(ItemReference item, RowData input, ResultStore receiver, RowData primary,
      RowData output) throws CacheException {
    run(item.getClass().getSimpleName(), item, input, receiver, primary, output);
  }

  /**
   * Runs the operation in a child context. Without an output row it writes into this
   * context's output row; without a receiver (or with a CallbackAdapter that has no callback)
   * its rows go to this context's receiver.
   */
  private void run(String name, ItemReference item, RowData input, ResultStore receiver,
      RowData primary, RowData output) throws CacheException {
    if (receiver == null
        || (receiver instanceof CallbackAdapter && !((CallbackAdapter) receiver).hasCallback())) {
      receiver = session;
    }
    RssContext child = new RssContext(this, input, output == null ? outputRow : output,
        primary, receiver);
    callStack.push(name);
    try {
      item.execute(new RssCallHelper(child));
    } finally {
      callStack.pop();
    }
  }

  /** Starts the operation on its own thread; the rows it pushes are not kept. */
  public void callAsync(String operation, RowData input) throws CacheException {
    ItemReference item = ScriptRegistry.createOperation(operation);
    if (item == null) {
      throw new CacheException("rsb:callasync", "Unknown operation [" + operation + "]: no operation is registered under this name.");
    }
    RssContext child = new RssContext(this, input == null ? null : RowData.withFlag(input, false),
        null, null, (context, row) -> { });
    Thread thread = new Thread(() -> item.execute(new RssCallHelper(child)), "rsb:callasync " + operation);
    thread.setDaemon(true);
    thread.start();
  }
}
