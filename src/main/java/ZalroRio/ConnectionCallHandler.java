package ZalroRio;

/**
 * The call handler that gives the script operations their connection: the "_connection" item
 * holds every property of the connection (under its normalized, lower-case name; lookups are
 * case-insensitive) plus "_hashcode" and "connectionobject", the key the connection is pooled
 * under (ConnectionPool.getInstance().find(key) gives the connection back).
 */
public class ConnectionCallHandler implements CallHandler {
  private final MetadataConnection connection;

  public ConnectionCallHandler(MetadataConnection connection) {
    this.connection = connection;
  }

  public ColumnInfo getSettings(String name) throws CacheException {
    if (!"_connection".equalsIgnoreCase(name)) {
      return null;
    }
    RowWrapper item = new RowWrapper(new RowData());
    item.setIgnoreCase(true);
    for (String key : connection.getPropertyNames()) {
      item.set(key, connection.getProperty(key));
    }
    item.set("_hashcode", connection.poolKey);
    item.set("connectionobject", connection.poolKey);
    return item;
  }
}
