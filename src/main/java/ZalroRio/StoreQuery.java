package ZalroRio;

/**
 * A query the driver answers from its local store (the cache database) and not from the data
 * source: the table it reads (name) and the statement the store runs (tableName, the name the
 * executor reads it under), names in ANSI double quotes.
 */
public class StoreQuery {
  public final String name;
  public final String tableName;

  public StoreQuery(String name, String sql) {
    this.name = name;
    this.tableName = sql;
  }
}
