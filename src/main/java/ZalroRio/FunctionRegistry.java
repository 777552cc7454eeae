package ZalroRio;

import java.util.Hashtable;

/**
 * The SQL functions a connection's queries may call in their select lists: the ones the
 * connection registers (SCOPE_IDENTITY), and with registerEnhancedFunctions (SupportEnhancedSQL)
 * every SQL function the script registry knows (ATN2...). Names are case-insensitive.
 */
public class FunctionRegistry implements FunctionSource {
  /** The connection whose queries call the functions. */
  private final MetadataConnection connection;
  private final Hashtable<String, SqlFunction> functions = new Hashtable<String, SqlFunction>();
  private boolean enhanced = false;

  public FunctionRegistry(MetadataConnection connection) {
    this.connection = connection;
  }

  public void register(String name, SqlFunction function) {
    functions.put(name.toUpperCase(), function);
  }

  /** Makes the script registry's SQL functions callable too. */
  public void registerEnhancedFunctions() {
    this.enhanced = true;
  }

  /** The function, or null when the connection offers none by that name. */
  public SqlFunction get(String name) throws CacheException {
    SqlFunction function = functions.get(name.toUpperCase());
    if (function == null && enhanced) {
      function = ScriptRegistry.createSqlFunction(name);
    }
    return function;
  }
}
