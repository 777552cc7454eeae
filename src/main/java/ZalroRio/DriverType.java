package ZalroRio;

/**
 * The kind of database a cache connection talks to (the CacheDbType property). Generic takes
 * the SQL dialect from the driver class and the connection string (see Dialect.forConnection).
 */
public enum DriverType {
  Generic, MySQL, SQLServer, Derby, Oracle, PostgreSQL
}
