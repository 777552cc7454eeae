package ZalroRio;

/**
 * Where a condition finds the SQL functions it calls (the connection's FunctionRegistry):
 * the function of a name, or null when there is none by that name.
 */
public interface FunctionSource {
  SqlFunction get(String name) throws CacheException;
}
