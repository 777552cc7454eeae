package ZalroRio;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Statements on a CacheConnector in one call each, for the metadata tables the connection keeps
 * in the cache database (sys_tables, sys_tablecolumns...).
 */
public class CacheSql {

  /** Opens a connector to the database (a Generic one: the dialect follows the driver). */
  public static CacheConnector open(String driver, String connectionString, CacheOptions options) throws SQLException {
    CacheConnector connector = new CacheConnector(driver, connectionString, DriverType.Generic, options);
    connector.open();
    return connector;
  }

  public static boolean tableExists(CacheConnector connector, String tableName) {
    try {
      connector.ensureOpen();
      connector.prepareQuery("SELECT * FROM " + connector.quote(tableName) + " WHERE 0=1");
      connector.executeQuery();
      connector.closeResultSet();
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  public static int executeUpdate(CacheConnector connector, String sql) throws SQLException {
    connector.ensureOpen();
    connector.prepare(sql, false);
    connector.executeUpdate();
    return connector.getUpdateCount();
  }

  /** Runs an INSERT whose ? parameters take the values in order. */
  public static int insert(CacheConnector connector, String sql, Vector values) throws SQLException {
    connector.ensureOpen();
    connector.prepare(sql, false);
    for (Object value : values) {
      connector.addParameter(new BoundParameter(Types.VARCHAR, value));
    }
    connector.executeUpdate();
    return connector.getUpdateCount();
  }

  /** SELECT * of a table, with a WHERE condition when one is given. */
  public static String buildSelect(CacheConnector connector, String tableName, String where) {
    String sql = "SELECT * FROM " + connector.quote(tableName);
    return StringUtils.isNullOrEmpty(where) ? sql : sql + " WHERE " + where;
  }

  public static void dropTable(CacheConnector connector, String tableName) {
    if (tableExists(connector, tableName)) {
      try {
        executeUpdate(connector, "DROP TABLE " + connector.quote(tableName));
      } catch (SQLException e) {
        // a table that cannot be dropped stays: the next cache of it replaces its rows
      }
    }
  }

  /** The driver of the feed cache files (CacheStore, rsb:cache). */
  static final String SQLITE_DRIVER = "org.sqlite.JDBC";

  /** The connector of a SQLite cache file (CacheStore's); initialize connects it. */
  public static CacheConnector open(String file) {
    return new CacheConnector(SQLITE_DRIVER, "jdbc:sqlite:" + file);
  }

  /** Connects a connector made by open(file); ClassNotFoundException when SQLite's driver is missing. */
  public static void initialize(CacheConnector connector) throws SQLException, ClassNotFoundException {
    Class.forName(SQLITE_DRIVER);
    connector.ensureOpen();
  }

  /** Closes the connector, if there is one; a failure to close is not reported. */
  public static void close(CacheConnector connector) {
    if (connector != null) {
      try {
        connector.close();
      } catch (SQLException e) {
        // the connection is dropped either way
      }
    }
  }

  /** Creates a table of text columns. */
  public static void createTable(CacheConnector connector, Vector columnNames, String tableName) throws SQLException {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(connector.quote(tableName)).append(" (");
    for (int i = 0; i < columnNames.size(); i++) {
      sql.append(i > 0 ? ", " : "").append(connector.quote((String) columnNames.get(i))).append(" TEXT");
    }
    executeUpdate(connector, sql.append(')').toString());
  }

  /** INSERT of one row of the columns, their values as ? parameters in order. */
  public static String insertQuery(CacheConnector connector, String tableName, Vector columnNames) {
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(connector.quote(tableName)).append(" (");
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < columnNames.size(); i++) {
      sql.append(i > 0 ? ", " : "").append(connector.quote((String) columnNames.get(i)));
      values.append(i > 0 ? ", ?" : "?");
    }
    return sql.append(") VALUES (").append(values).append(')').toString();
  }
}
