package ZalroRio;

/**
 * A driver connection as the connection pool keeps it: it can tell whether it is open and
 * can be closed (MetadataConnection).
 */
public interface ConnectionHandle {
  boolean isOpen();

  void closeConnection() throws Exception;
}
