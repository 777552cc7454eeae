package ZalroRio;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs scripts for a connection. It holds the input item (the call's parameters), the info
 * item (the rows' common item, e.g. rss:title), the collector that receives the pushed rows,
 * and the call handlers behind the "language.service" object operations read their settings
 * from. reset() starts a new call with empty items; the handlers stay.
 */
public class ScriptExecutor {
  public static final String LANGUAGE_SERVICE = "language.service";

  private final Object owner;
  private final String binPath;
  private final Object logProvider;
  private final LanguageService languageService = new LanguageService(this);
  private CallHandler[] handlers = new CallHandler[0];
  private RowData inputRow;
  private RowData infoRow;
  private RssCallHelper helper;

  /**
   * @param owner the object the executor runs scripts for (may be null)
   * @param binPath the folder of the data source's libraries (may be null)
   * @param logProvider where the connection logs (may be null)
   */
  public ScriptExecutor(Object owner, String binPath, Object logProvider) {
    this.owner = owner;
    this.binPath = binPath;
    this.logProvider = logProvider;
    reset();
  }

  public Object getOwner() {
    return owner;
  }

  public String getBinPath() {
    return binPath;
  }

  public Object getLogProvider() {
    return logProvider;
  }

  /** Starts a new call: empty input and info items, a new context and a new collector. */
  public void reset() {
    inputRow = new RowData();
    infoRow = new RowData();
    RssContext root = new RssContext(this, inputRow, infoRow, null);
    helper = new RssCallHelper(root);
    root.setSession(new ResultCollector(helper, false));
  }

  /** The context scripts and operations of the current call run in. */
  public RssCallHelper getContext() {
    return helper;
  }

  public RowWrapper getInputItem() {
    return new RowWrapper(inputRow);
  }

  public RowWrapper getInfoItem() {
    return new RowWrapper(infoRow);
  }

  public void setCollector(ResultCollector collector) {
    helper.getContext().setSession(collector);
  }

  public void setHandlers(CallHandler[] handlers) {
    this.handlers = handlers == null ? new CallHandler[0] : handlers;
  }

  public CallHandler[] getHandlers() {
    return handlers;
  }

  /** Puts the parameters into the input item (a Collection or array value gives several values). */
  public void setParameters(Hashtable params) throws CacheException {
    if (params == null) {
      return;
    }
    Enumeration keys = params.keys();
    while (keys.hasMoreElements()) {
      String name = String.valueOf(keys.nextElement());
      Object value = params.get(name);
      if (value instanceof Collection) {
        inputRow.remove(name);
        for (Object v : (Collection) value) {
          inputRow.add(name, String.valueOf(v));
        }
      } else if (value instanceof Object[]) {
        inputRow.remove(name);
        for (Object v : (Object[]) value) {
          inputRow.add(name, String.valueOf(v));
        }
      } else {
        inputRow.put(name, String.valueOf(value));
      }
    }
  }

  /** Runs the script in the current call's context. */
  public void run(CompiledScript script) throws CacheException {
    script.run(helper.getContext());
  }

  /** Runs the tasks in order in the current call's context. */
  public void run(ExecutorTask[] tasks) throws Exception {
    for (ExecutorTask task : tasks) {
      task.run(helper);
    }
  }

  /** A service scripts' operations reach by name, or null. */
  public Object getService(String name) {
    return LANGUAGE_SERVICE.equalsIgnoreCase(name) ? languageService : null;
  }
}
