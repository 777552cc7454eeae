package ZalroRio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * The JDBC driver of a cache database and the SQL BatchProcessor runs on it: the statement that
 * merges the rows of a table's _TEMP copy into the table (MERGE, INSERT ... ON DUPLICATE KEY
 * UPDATE, INSERT ... ON CONFLICT), the server version that has it, and the table rename.
 */
public class DatabaseDriver {
  /** The suffix of the table BatchProcessor loads the rows into before the merge. */
  static final String TEMP_SUFFIX = "_TEMP";

  private final String driverClassName;
  private final Dialect dialect;

  public DatabaseDriver(String driverClassName, Dialect dialect) {
    this.driverClassName = driverClassName == null ? "" : driverClassName;
    this.dialect = dialect;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  /** Opens a connection to the database the key (the connection string) names. */
  public Connection connect(String key) throws SQLException {
    loadDriver(driverClassName);
    return DriverManager.getConnection(key);
  }

  static void loadDriver(String driverClassName) throws SQLException {
    if (driverClassName == null || driverClassName.length() == 0) {
      return;
    }
    try {
      Class.forName(driverClassName);
    } catch (ClassNotFoundException e) {
      throw new SQLException("The cache driver [" + driverClassName + "] could not be loaded.", e);
    }
  }

  /** Quotes the identifiers of the statements. */
  public Dialect getQuoter() {
    return dialect;
  }

  public boolean supportsColumnSizes() {
    return dialect.supportsColumnSizes();
  }

  public String getRenameTableSql(String from, String to) {
    return dialect.getRenameTableSql(from, to);
  }

  /** The first server version whose SQL has getMergeSql's statement; null: none has. */
  public String getMergeVersion() {
    switch (dialect.getName()) {
      case Dialect.MYSQL: return "4.1";
      case Dialect.POSTGRESQL: return "9.5";
      case Dialect.SQLSERVER: return "10.0";
      case Dialect.ORACLE: return "9.0";
      case Dialect.DERBY: return "10.11";
      default: return null;
    }
  }

  /**
   * The statement that merges the rows of table_TEMP into table, matching rows on the columns at
   * keyIndexes; null when the database has none (the rows are then merged one by one).
   */
  public String getMergeSql(String table, List<String> columns, int[] keyIndexes) {
    String target = dialect.quote(table);
    String source = dialect.quote(table + TEMP_SUFFIX);
    StringBuilder cols = new StringBuilder();
    StringBuilder sourceCols = new StringBuilder();
    StringBuilder keys = new StringBuilder();
    StringBuilder on = new StringBuilder();
    StringBuilder set = new StringBuilder();
    String name = dialect.getName();
    for (int i = 0; i < columns.size(); i++) {
      String col = dialect.quote(columns.get(i));
      cols.append(cols.length() > 0 ? ", " : "").append(col);
      sourceCols.append(sourceCols.length() > 0 ? ", " : "").append("S.").append(col);
      if (isKey(i, keyIndexes)) {
        keys.append(keys.length() > 0 ? ", " : "").append(col);
        on.append(on.length() > 0 ? " AND " : "").append("T.").append(col).append(" = S.").append(col);
        continue;
      }
      set.append(set.length() > 0 ? ", " : "");
      switch (name) {
        case Dialect.MYSQL: set.append(col).append(" = VALUES(").append(col).append(")"); break;
        case Dialect.POSTGRESQL: set.append(col).append(" = EXCLUDED.").append(col); break;
        case Dialect.DERBY: set.append(col).append(" = S.").append(col); break;
        default: set.append("T.").append(col).append(" = S.").append(col); break;
      }
    }
    switch (name) {
      case Dialect.MYSQL:
        return "INSERT INTO " + target + " (" + cols + ") SELECT " + cols + " FROM " + source
            + " ON DUPLICATE KEY UPDATE " + (set.length() > 0 ? set : keys.toString().split(", ")[0] + " = "
            + keys.toString().split(", ")[0]);
      case Dialect.POSTGRESQL:
        return "INSERT INTO " + target + " (" + cols + ") SELECT " + cols + " FROM " + source
            + " ON CONFLICT (" + keys + ") DO " + (set.length() > 0 ? "UPDATE SET " + set : "NOTHING");
      case Dialect.SQLSERVER:
      case Dialect.ORACLE:
      case Dialect.DERBY:
        String as = name.equals(Dialect.ORACLE) ? " " : " AS ";
        return "MERGE INTO " + target + as + "T USING " + source + as + "S ON ("
            + on + ")" + (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
            + " WHEN NOT MATCHED THEN INSERT (" + cols + ") VALUES (" + sourceCols + ")"
            + (name.equals(Dialect.SQLSERVER) ? ";" : "");
      default:
        return null;
    }
  }

  private static boolean isKey(int index, int[] keyIndexes) {
    for (int k : keyIndexes) {
      if (k == index) {
        return true;
      }
    }
    return false;
  }
}
