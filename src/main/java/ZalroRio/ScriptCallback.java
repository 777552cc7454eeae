package ZalroRio;

/**
 * How a loaded script is run in a context (RssCallHelper.getCallback(), ScriptReader.apply):
 * settings say which rows rsb:info gives for @info (the input rows, the column/output rows);
 * the scope says whether the script shares the context's items (inherited) or runs with a
 * copy of its input, and the folder other scripts are looked up in (location).
 */
public class ScriptCallback {
  public static class Settings {
    public boolean trackInputs = true;
    public boolean trackOutputs = true;
  }

  public static class Scope {
    public boolean inherited = false;
    public String location = null;
  }

  public final Settings settings;
  private final Scope scope;
  private final RssContext context;

  public ScriptCallback(RssContext context, Settings settings, Scope scope) {
    this.context = context;
    this.settings = settings;
    this.scope = scope;
  }

  public Scope getScope() {
    return scope;
  }

  public RssContext getContext() {
    return context;
  }

  /** Runs the script in this callback's context, or in a child with a copy of its input. */
  public void run(CompiledScript script) throws CacheException {
    if (scope.inherited) {
      script.run(context);
    } else {
      script.run(new RssContext(context, RowData.withFlag(context.getInputRow(), false), null,
          context.getPrimaryRow(), context.getSession()));
    }
  }
}
