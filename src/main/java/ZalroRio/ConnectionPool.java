package ZalroRio;

import java.util.Hashtable;

/**
 * The open connections of the process by key (MetadataConnection's pool key). MaxConnections
 * bounds how many may be open at once.
 */
public class ConnectionPool {
  private static final ConnectionPool instance = new ConnectionPool();
  private static int maxConnections = -1;

  private final Hashtable<String, MetadataConnection> connections = new Hashtable<>();

  public static ConnectionPool getInstance() {
    return instance;
  }

  public static void setMaxConnections(int value) {
    maxConnections = value;
  }

  public void register(String key, MetadataConnection connection) {
    synchronized (connections) {
      if (maxConnections > 0 && !connections.containsKey(key) && connections.size() >= maxConnections) {
        throw new CacheException("ConnectionException",
            Messages.format("The maximum number of connections ({0}) has been reached.", maxConnections));
      }
      connections.put(key, connection);
    }
  }

  public void unregister(String key) {
    connections.remove(key);
  }

  public MetadataConnection find(String key) {
    return key == null ? null : connections.get(key);
  }
}
