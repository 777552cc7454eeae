package ZalroRio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A cache database as CacheStatusTable reaches it: registered under the name it is set up with
 * (CacheStatusTable passes the cache's driver class there, TableReplicator's first argument),
 * opened with a connection string, with the SQL syntax (Dialect) of what it opened.
 */
public class CacheManager {
  private static final Hashtable<String, CacheManager> caches = new Hashtable<>();

  private final DriverType driverType;
  private String driver;
  private Dialect syntax;

  private CacheManager(DriverType driverType) {
    this.driverType = driverType;
    this.syntax = Dialect.forConnection(driverType, null, null);
  }

  /** The cache set up under a name, or null. */
  public static CacheManager getCache(String name) {
    return name == null ? null : caches.get(name);
  }

  public static CacheManager createCache(DriverType driverType) {
    return new CacheManager(driverType);
  }

  /** Sets the driver of the cache and registers the cache under it. */
  public void setUrl(String driver) {
    this.driver = driver;
    caches.put(driver, this);
  }

  /** Opens a connection with a connection string; the syntax follows the database it names. */
  public Connection openConnection(String connectionString) throws SQLException {
    DatabaseDriver.loadDriver(driver);
    Connection connection = DriverManager.getConnection(connectionString);
    syntax = Dialect.forConnection(driverType, driver, connectionString);
    return connection;
  }

  public String getName() {
    return syntax.getName();
  }

  public Dialect getSyntax() {
    return syntax;
  }

  /** A string column type of the size. */
  public String getColumnType(int size) {
    return syntax.getTypeName("string", size);
  }

  public String getTimestampType() {
    return syntax.getTypeName("datetime", 0);
  }

  public String getTextType() {
    return syntax.getTextType();
  }

  /** Renders the driver's SQL in the cache's syntax. */
  public String toSql(String sql) {
    return syntax.translate(sql);
  }
}
