package ZalroRio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds the statements that write one row of a query result into the cache table a
 * CacheDatabase is caching (its table definition): INSERT, UPDATE and the merge of a row that
 * is there already (both by the key columns), and the lookup of a row by its key. Each get*Statement
 * call reads the values of the current row for getParameters, in the order of the statement's
 * parameters. The statements are prepared once per connection and closed by close().
 */
public class CacheStatementBuilder {
  private final CacheDatabase database;
  private final Hashtable<String, PreparedStatement> statements = new Hashtable<>();
  private Connection preparedOn;
  private List<BoundParameter> parameters = new ArrayList<>();
  private Hashtable<String, Integer> columnSizes;
  private String insertSql;
  private String updateSql;
  private String lookupSql;
  private String mergeSql;

  public CacheStatementBuilder(CacheDatabase database) {
    this.database = database;
  }

  public PreparedStatement getInsertStatement(ResultSet rs) throws Exception {
    List<ColumnDefinition> columns = columns();
    StringBuilder names = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    for (ColumnDefinition column : columns) {
      names.append(names.length() > 0 ? ", " : "").append(quote(column.getCacheName()));
      marks.append(marks.length() > 0 ? ", " : "").append("?");
    }
    insertSql = "INSERT INTO " + quote(database.getActiveTableName()) + " (" + names + ") VALUES (" + marks + ")";
    readValues(rs, columns);
    return statement(insertSql);
  }

  public PreparedStatement getUpdateStatement(ResultSet rs) throws Exception {
    updateSql = buildUpdate();
    return updateStatement(rs, updateSql);
  }

  /** The merge of a row found by the lookup: its values are written over the row's. */
  public PreparedStatement getMergeStatement(ResultSet rs) throws Exception {
    mergeSql = buildUpdate();
    return updateStatement(rs, mergeSql);
  }

  /** The query for the row with the current row's key; null when the table has no key. */
  public PreparedStatement getLookupStatement(ResultSet rs) throws Exception {
    List<ColumnDefinition> keys = keyColumns();
    if (keys.isEmpty()) {
      return null;
    }
    StringBuilder sb = new StringBuilder("SELECT ");
    sb.append(quote(keys.get(0).getCacheName())).append(" FROM ").append(quote(database.getActiveTableName()));
    appendWhere(sb, keys);
    lookupSql = sb.toString();
    readValues(rs, keys);
    return statement(lookupSql);
  }

  public String getInsertSql() {
    return insertSql;
  }

  public String getUpdateSql() {
    return updateSql;
  }

  public String getLookupSql() {
    return lookupSql;
  }

  public String getMergeSql() {
    return mergeSql;
  }

  /** The values of the current row for the last statement built. */
  public List<BoundParameter> getParameters() {
    return parameters;
  }

  /** Whether the merge statement gives rows (its success is a row) rather than a count. */
  public boolean isMergeQuery() {
    String sql = mergeSql == null ? "" : mergeSql.toUpperCase();
    return sql.startsWith("SELECT") || sql.contains(" RETURNING ") || sql.contains(" OUTPUT ");
  }

  public void close() throws SQLException {
    for (PreparedStatement ps : statements.values()) {
      ps.close();
    }
    statements.clear();
    preparedOn = null;
  }

  /**
   * The sizes of the string columns of the table the database caches into, by lower-case column
   * name (the other columns have their display size).
   */
  public static Hashtable<String, Integer> getColumnSizes(CacheDatabase database, KeyInfo tableDef) throws SQLException {
    Hashtable<String, Integer> sizes = new Hashtable<>();
    String table = database.tableName != null ? database.tableName : tableDef.getTableName();
    Connection connection = database.getConnection().getJdbcConnection();
    try (Statement st = connection.createStatement();
         ResultSet rs = st.executeQuery("SELECT * FROM " + database.getConnection().quoteIdentifier(table) + " WHERE 0=1")) {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        int size = md.getColumnType(i) == Types.VARCHAR || md.getColumnType(i) == Types.CHAR
            ? md.getPrecision(i) : md.getColumnDisplaySize(i);
        sizes.put(md.getColumnName(i).toLowerCase(), size);
      }
    }
    return sizes;
  }

  private String buildUpdate() {
    StringBuilder sb = new StringBuilder("UPDATE ").append(quote(database.getActiveTableName())).append(" SET ");
    boolean first = true;
    for (ColumnDefinition column : setColumns()) {
      sb.append(first ? "" : ", ").append(quote(column.getCacheName())).append(" = ?");
      first = false;
    }
    appendWhere(sb, matchColumns());
    return sb.toString();
  }

  /** The UPDATE statement sql with the row's values: the columns it sets, then those it finds the row by. */
  private PreparedStatement updateStatement(ResultSet rs, String sql) throws Exception {
    List<ColumnDefinition> order = setColumns();
    order.addAll(matchColumns());
    readValues(rs, order);
    return statement(sql);
  }

  /** The columns an update writes: those out of the key (the key ones when all are key). */
  private List<ColumnDefinition> setColumns() {
    List<ColumnDefinition> set = new ArrayList<>();
    for (ColumnDefinition column : columns()) {
      if (!column.isKey()) {
        set.add(column);
      }
    }
    return set.isEmpty() ? keyColumns() : set;
  }

  /** The columns an update finds its row by: the key, or every column when there is none. */
  private List<ColumnDefinition> matchColumns() {
    List<ColumnDefinition> keys = keyColumns();
    return keys.isEmpty() ? new ArrayList<>(columns()) : keys;
  }

  private List<ColumnDefinition> keyColumns() {
    List<ColumnDefinition> keys = new ArrayList<>();
    for (ColumnDefinition column : columns()) {
      if (column.isKey()) {
        keys.add(column);
      }
    }
    return keys;
  }

  private List<ColumnDefinition> columns() {
    return database.tableDefinition.columns;
  }

  private void appendWhere(StringBuilder sb, List<ColumnDefinition> columns) {
    boolean first = true;
    for (ColumnDefinition column : columns) {
      sb.append(first ? " WHERE " : " AND ").append(quote(column.getCacheName())).append(" = ?");
      first = false;
    }
  }

  private String quote(String name) {
    return database.getConnection().quoteIdentifier(name);
  }

  private PreparedStatement statement(String sql) throws SQLException {
    Connection current = database.getConnection().getJdbcConnection();
    if (preparedOn != current) {
      close();
      preparedOn = current;
    }
    PreparedStatement ps = statements.get(sql);
    if (ps == null) {
      ps = database.getConnection().prepareStatement(sql);
      statements.put(sql, ps);
    }
    return ps;
  }

  /** Reads the values of the columns from the current row, as their column types want them. */
  private void readValues(ResultSet rs, List<ColumnDefinition> columns) throws Exception {
    List<BoundParameter> values = new ArrayList<>();
    CacheOptions options = database.getOptions();
    for (ColumnDefinition column : columns) {
      int type = column.getSqlType();
      Object value = readValue(rs, column.getCacheName(), type, options);
      if (value instanceof String && options.isTruncationEnabled()
          && database.getConnection().getDriver().supportsColumnSizes()) {
        if (columnSizes == null) {
          columnSizes = getColumnSizes(database, database.tableDefinition);
        }
        Integer max = columnSizes.get(column.getCacheName().toLowerCase());
        if (max != null && max > 0 && ((String) value).length() > max) {
          database.log("Warning: The size of data for the column '" + column.getCacheName() + "' with size '"
              + ((String) value).length() + "' is too large for this column and will be truncated.", 3);
          value = ((String) value).substring(0, max);
        }
      }
      BoundParameter parameter = new BoundParameter(type, value);
      parameter.setName(column.getCacheName());
      values.add(parameter);
    }
    parameters = values;
  }

  private static Object readValue(ResultSet rs, String column, int type, CacheOptions options) throws SQLException {
    try {
      if (rs.getObject(column) == null) {
        return null;
      }
      switch (type) {
        case Types.TIMESTAMP: return rs.getTimestamp(column);
        case Types.DATE: return rs.getDate(column);
        case Types.TIME: return rs.getTime(column);
        case Types.INTEGER: return rs.getInt(column);
        case Types.BIGINT: return rs.getLong(column);
        case Types.DOUBLE: return rs.getDouble(column);
        case Types.DECIMAL: return rs.getBigDecimal(column);
        case Types.BOOLEAN: return rs.getBoolean(column);
        case Types.VARBINARY: return rs.getBytes(column);
        default: return rs.getString(column);
      }
    } catch (SQLException | RuntimeException e) {
      boolean isDate = type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIME;
      if (isDate && options.isReplaceInvalidDatesWithNull()) {
        return null;
      }
      throw e;
    }
  }
}
