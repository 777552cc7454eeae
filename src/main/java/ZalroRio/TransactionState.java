package ZalroRio;

import java.sql.ResultSet;
import java.util.List;

/**
 * The connection's in-memory database (SQLite) for the #Temp tables when MemoryTempDB is set:
 * opened on the first command, kept for the connection's life and closed with it.
 */
public class TransactionState {
  private final MetadataConnection connection;
  private CacheDatabase database;

  public TransactionState(MetadataConnection connection) {
    this.connection = connection;
  }

  /** Runs a command: a SELECT gives its rows, any other command its update count. */
  public QueryResult run(NameUtils command, List<Parameter> parameters) throws Exception {
    if (database == null) {
      CacheDatabase db = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite::memory:");
      db.logger = connection;
      db.openConnection();
      database = db;
    }
    String sql = database.translateQuery(command);
    if (command.getSelect() != null) {
      ResultSet rs = database.executeQuery(sql, 0, parameters);
      return JdbcObjectFactory.newCacheResultSet(database, rs);
    }
    return new UpdateResult(database.executeUpdate(sql, parameters));
  }

  public void close() throws java.sql.SQLException {
    if (database != null) {
      database.closeConnection();
      database = null;
    }
  }
}
