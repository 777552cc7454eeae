package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the driver's script operations (rsb:call op="..."): they describe themselves and
 * run against a context like any ItemReference, and keep the connections they open while they
 * run so that closeConnections closes them.
 */
abstract class ScriptOperation implements ItemReference, ConnectionScope {
  private final List<MetadataConnection> connections = new ArrayList<MetadataConnection>();

  @Override
  public void addConnection(MetadataConnection connection) {
    connections.add(connection);
  }

  /** Closes the connections the operation opened. */
  void closeConnections() throws CacheException {
    try {
      for (MetadataConnection connection : connections) {
        connection.closeConnection();
      }
    } catch (Exception e) {
      throw new CacheException(getName(), ErrorCodeException.messageOf(e));
    } finally {
      connections.clear();
    }
  }

  /** The name the operation is registered under. */
  String getName() {
    return ScriptRegistry.nameOf(this);
  }
}
