package ZalroRio;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * One JDBC connection to a cache database, with its SQL dialect. It runs one statement at a
 * time: prepare (named @parameters in the SQL become JDBC parameters) or setStatement, then
 * addParameter for each value, then executeQuery or executeUpdate; the result set is read with
 * hasRow/next/getValue or handed out by getResultSet.
 */
public class CacheConnector {
  /** Cursor behaviour: only the columns are wanted. */
  static final int SCHEMA_ONLY = 2;
  /** Cursor behaviour: one row is wanted. */
  static final int SINGLE_ROW = 8;

  private final String driver;
  private final String connectionString;
  private final CacheOptions options;
  private final Dialect dialect;
  private final DatabaseDriver databaseDriver;
  private Connection connection;
  private String schema;
  private PreparedStatement statement;
  private boolean ownsStatement;
  private List<String> parameterNames;
  private int parameterIndex;
  private ResultSet resultSet;
  private ResultSetMetaData resultColumns;
  private int updateCount = -1;

  public CacheConnector(String driver, String connectionString, DriverType driverType, CacheOptions options) {
    this.driver = driver;
    this.connectionString = connectionString;
    this.options = options == null ? new CacheOptions() : options;
    this.dialect = Dialect.forConnection(driverType, driver, connectionString);
    this.dialect.setIdentifierCase(this.options.isStoresUppercaseIdentifiers(), this.options.isStoresLowercaseIdentifiers());
    this.databaseDriver = new DatabaseDriver(driver, this.dialect);
  }

  public CacheConnector(String driver, String connectionString) {
    this(driver, connectionString, DriverType.Generic, new CacheOptions());
  }

  public void open() throws SQLException {
    DatabaseDriver.loadDriver(driver);
    connection = DriverManager.getConnection(connectionString);
    try {
      schema = connection.getSchema();
    } catch (Exception | AbstractMethodError e) {
      schema = null;
    }
  }

  public void ensureOpen() throws SQLException {
    if (isClosed()) {
      open();
    }
  }

  public boolean isClosed() {
    try {
      return connection == null || connection.isClosed();
    } catch (SQLException e) {
      return true;
    }
  }

  /** Closes the connection; a transaction still open is rolled back first. */
  public void close() throws SQLException {
    closeResultSet();
    closeStatement();
    if (connection != null) {
      try {
        if (!connection.isClosed() && !connection.getAutoCommit()) {
          connection.rollback();
        }
      } catch (SQLException e) {
        // the connection is closed below in any case
      }
      Connection c = connection;
      connection = null;
      c.close();
    }
  }

  public String getConnectionString() {
    return connectionString;
  }

  /** The key DatabaseDriver.connect opens a second connection to this database with. */
  public String getConnectionKey() {
    return connectionString;
  }

  public String getCatalog() {
    try {
      return connection == null ? null : connection.getCatalog();
    } catch (SQLException e) {
      return null;
    }
  }

  /** The qualifier of the connection's current schema ("" when it has none). */
  public String getTablePrefix() {
    return StringUtils.isNullOrEmpty(schema) ? "" : dialect.quote(schema) + ".";
  }

  public Dialect getDialect() {
    return dialect;
  }

  public DatabaseDriver getDriver() {
    return databaseDriver;
  }

  public SqlGenerator getSqlGenerator() {
    return new SqlGenerator(dialect, driver);
  }

  public String translate(NameUtils query) {
    return dialect.translate(query);
  }

  public String quoteIdentifier(String name) {
    return dialect.quote(name);
  }

  public String quote(String name) {
    return dialect.quote(name);
  }

  /** The DDL of a command pattern whose {0} is the table. */
  public String buildCommand(String ddl, String tableName) {
    return StringUtils.format(ddl, new String[] {quoteIdentifier(tableName)});
  }

  public String getTypeName(String type, int size) {
    return dialect.getTypeName(type, size);
  }

  /** The column type of a column of a cache table definition. */
  public String getColumnType(ColumnDefinition column) {
    return dialect.getTypeName(column.getRsbDataType(), column.size, column.isKey());
  }

  /** The column type for a type name as a script, a driver or Java spells it, and a size. */
  public String getSqlType(String typeName, int size) {
    return dialect.getTypeName(typeName, size);
  }

  public boolean canAddColumns() {
    return dialect.canAddColumns();
  }

  public boolean canDropColumns() {
    return dialect.canDropColumns();
  }

  /** The columns of a table, in their order. */
  public String[] getColumnNames(String tableName) throws SQLException {
    try (Statement st = connection.createStatement();
         ResultSet rs = st.executeQuery("SELECT * FROM " + quoteIdentifier(tableName) + " WHERE 0=1")) {
      ResultSetMetaData md = rs.getMetaData();
      String[] names = new String[md.getColumnCount()];
      for (int i = 0; i < names.length; i++) {
        names[i] = md.getColumnName(i + 1);
      }
      return names;
    }
  }

  /** The tables of the database. */
  public String[] getTableNames() throws SQLException {
    List<String> names = new ArrayList<>();
    DatabaseMetaData md = connection.getMetaData();
    try (ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"})) {
      while (rs.next()) {
        names.add(rs.getString("TABLE_NAME"));
      }
    }
    return names.toArray(new String[0]);
  }

  public void setAutoCommit(boolean value) throws SQLException {
    connection.setAutoCommit(value);
  }

  /** Ends the transaction setAutoCommit(false) began: commits it, and statements commit themselves again. */
  public void commit() throws SQLException {
    if (!connection.getAutoCommit()) {
      connection.commit();
      connection.setAutoCommit(true);
    }
  }

  /** Ends the transaction setAutoCommit(false) began: rolls it back, and statements commit themselves again. */
  public void rollback() throws SQLException {
    if (!connection.getAutoCommit()) {
      connection.rollback();
      connection.setAutoCommit(true);
    }
  }

  /** Prepares a statement this connector owns; callable: a stored procedure call. */
  public void prepare(String sql, boolean callable) throws SQLException {
    closeResultSet();
    closeStatement();
    parameterNames = new ArrayList<>();
    String jdbcSql = toJdbcSql(sql, parameterNames);
    statement = callable ? connection.prepareCall(jdbcSql) : connection.prepareStatement(jdbcSql);
    ownsStatement = true;
    if (options.getTimeout() > 0) {
      statement.setQueryTimeout(options.getTimeout());
    }
    parameterIndex = 0;
    updateCount = -1;
  }

  public void prepareQuery(String sql) throws SQLException {
    prepare(sql, false);
  }

  /** Prepares a statement its caller keeps (CacheStatementBuilder's). */
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql);
    if (options.getTimeout() > 0) {
      ps.setQueryTimeout(options.getTimeout());
    }
    return ps;
  }

  /** Makes a statement prepared elsewhere the current one; its parameters are bound in order. */
  public void setStatement(PreparedStatement ps) throws SQLException {
    closeResultSet();
    if (ps != statement) {
      closeStatement();
    }
    statement = ps;
    ownsStatement = false;
    parameterNames = null;
    parameterIndex = 0;
    updateCount = -1;
    ps.clearParameters();
  }

  public void setCursorBehavior(int behavior) throws SQLException {
    if (statement != null) {
      statement.setMaxRows((behavior & (SCHEMA_ONLY | SINGLE_ROW)) != 0 ? 1 : 0);
    }
  }

  /**
   * Binds a value: a named one to each @name of the prepared SQL with that name, any other to
   * the next parameter.
   */
  public void addParameter(BoundParameter parameter) throws SQLException {
    String name = parameter.getName();
    if (name != null && parameterNames != null && parameterNames.size() > 0) {
      String key = name.startsWith("@") ? name.substring(1) : name;
      boolean bound = false;
      for (int i = 0; i < parameterNames.size(); i++) {
        if (key.equalsIgnoreCase(parameterNames.get(i))) {
          bind(i + 1, parameter);
          bound = true;
        }
      }
      if (bound) {
        return;
      }
    }
    bind(++parameterIndex, parameter);
  }

  private void bind(int index, BoundParameter parameter) throws SQLException {
    int type = parameter.getSqlType();
    Object value = toJdbcValue(parameter.getValue(), type);
    if (value == null) {
      statement.setNull(index, type == Types.JAVA_OBJECT || type == Types.OTHER ? Types.VARCHAR : type);
    } else if (type == Types.JAVA_OBJECT || type == Types.OTHER) {
      statement.setObject(index, value);
    } else {
      statement.setObject(index, value, type);
    }
  }

  /** Date and time strings (ISO 8601 too) become the JDBC types of date and time columns. */
  static Object toJdbcValue(Object value, int type) {
    if (!(value instanceof String) || ((String) value).isEmpty()) {
      return value;
    }
    String s = ((String) value).trim();
    try {
      switch (type) {
        case Types.TIMESTAMP:
          String t = s.replace('T', ' ');
          if (t.endsWith("Z")) {
            t = t.substring(0, t.length() - 1);
          }
          if (t.length() == 10) {
            t += " 00:00:00";
          }
          return java.sql.Timestamp.valueOf(t);
        case Types.DATE:
          return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
        case Types.TIME:
          return java.sql.Time.valueOf(s.length() > 8 ? s.substring(0, 8) : s);
        default:
          return value;
      }
    } catch (IllegalArgumentException e) {
      return value;
    }
  }

  /** Replaces each @name outside literals by '?' and lists the names in order. */
  static String toJdbcSql(String sql, List<String> names) {
    StringBuilder out = new StringBuilder();
    int n = sql.length();
    int i = 0;
    while (i < n) {
      char ch = sql.charAt(i);
      if (ch == '\'' || ch == '"' || ch == '`' || ch == '[') {
        char close = ch == '[' ? ']' : ch;
        int j = i + 1;
        while (j < n && sql.charAt(j) != close) {
          j++;
        }
        j = Math.min(j + 1, n);
        out.append(sql, i, j);
        i = j;
      } else if (ch == '@' && i + 1 < n && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
        int j = i + 1;
        while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
          j++;
        }
        names.add(sql.substring(i + 1, j));
        out.append('?');
        i = j;
      } else {
        if (ch == '?') {
          names.add("");
        }
        out.append(ch);
        i++;
      }
    }
    return out.toString();
  }

  /** Binds a text value to the next parameter; a failure is a CacheException. */
  public void addParameter(String value) {
    try {
      addParameter(new BoundParameter(Types.VARCHAR, value));
    } catch (SQLException e) {
      throw new CacheException("CacheConnector", ErrorCodeException.messageOf(e));
    }
  }

  /** Runs the statement; values added after it bind from the first parameter again (a statement prepared once runs once per row). */
  public void executeQuery() throws SQLException {
    closeResultSet();
    resultSet = statement.executeQuery();
    updateCount = -1;
    parameterIndex = 0;
  }

  public void executeUpdate() throws SQLException {
    closeResultSet();
    updateCount = statement.executeUpdate();
    parameterIndex = 0;
  }

  /** Prepares and runs a statement that may or may not give rows. */
  public void execute(String sql, boolean callable) throws SQLException {
    prepare(sql, callable);
    if (statement.execute()) {
      resultSet = statement.getResultSet();
      updateCount = -1;
    } else {
      updateCount = statement.getUpdateCount();
    }
  }

  public ResultSet getResultSet() {
    return resultSet;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  /** Moves to the first (next) row of the result; false when there is none. */
  public boolean hasRow() throws SQLException {
    return resultSet != null && resultSet.next();
  }

  /** Reads the columns of the result for getColumnCount, getColumnName and getValue. */
  public void prepareResults() throws SQLException {
    resultColumns = resultSet == null ? null : resultSet.getMetaData();
  }

  public boolean next() throws SQLException {
    return resultSet != null && resultSet.next();
  }

  public int getColumnCount() throws SQLException {
    return resultColumns == null ? 0 : resultColumns.getColumnCount();
  }

  /** The name of the column at index (from 0). */
  public String getColumnName(int index) throws SQLException {
    return resultColumns.getColumnLabel(index + 1);
  }

  /** The value of the column at index (from 0) of the current row as text, or null. */
  public String getString(int index) throws SQLException {
    Object value = getValue(index);
    return value == null ? null : value.toString();
  }

  /** The value of the column at index (from 0) of the current row. */
  public Object getValue(int index) throws SQLException {
    Object value = resultSet.getObject(index + 1);
    if (value instanceof Clob) {
      Clob clob = (Clob) value;
      return clob.getSubString(1, (int) clob.length());
    }
    return value;
  }

  public void closeResultSet() {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (SQLException e) {
        // a result set that cannot be closed is dropped
      }
      resultSet = null;
      resultColumns = null;
    }
  }

  private void closeStatement() {
    if (statement != null && ownsStatement) {
      try {
        statement.close();
      } catch (SQLException e) {
        // a statement that cannot be closed is dropped
      }
    }
    statement = null;
    ownsStatement = false;
  }

  /** The JDBC connection, for the statements CacheStatementBuilder keeps. */
  Connection getJdbcConnection() {
    return connection;
  }
}
