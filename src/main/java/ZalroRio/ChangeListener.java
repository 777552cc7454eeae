package ZalroRio;

import java.sql.ResultSet;

/**
 * Is told what the cache database does to a table while it caches (the DDL it runs, each row
 * inserted, updated or merged). The connection (MetadataConnection) is one: its replication
 * log writes the DDL of level 3 (writeLogLine) and each row as INSERT OR REPLACE (fireInsert,
 * fireUpdate). The on* names CacheDatabase calls are those operations.
 */
public interface ChangeListener {
  void writeLogLine(int verbosity, String value);

  void fireInsert(String table, ResultSet rs) throws Exception;

  void fireUpdate(String table, ResultSet rs) throws Exception;

  default void onEvent(int changeType, String command) {
    writeLogLine(changeType, command);
  }

  default void onInsert(String table, ResultSet rs) throws Exception {
    fireInsert(table, rs);
  }

  default void onUpdate(String table, ResultSet rs) throws Exception {
    fireUpdate(table, rs);
  }

  /** A merge writes the row over the one with the same key: an update of the log's table. */
  default void onMerge(String table, ResultSet rs) throws Exception {
    fireUpdate(table, rs);
  }
}
