package ZalroRio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The rows of a query the driver ran (a QueryResult that is a result set, CachedResultSet) as a
 * Rowset: each column as the TDS type of its JDBC type (DataType.forType), text as nvarchar of
 * its size (nvarchar(max) past 4000 characters, ntext for clients older than TDS 7.2), decimals
 * with their precision and scale; key columns from the driver's metadata. A result that is not a
 * result set (an update count) has no columns and no rows.
 */
class ResultRowset implements Rowset {
  private final ResultSet rows;
  private final ColumnMeta[] columns;
  private final ConnectionInfo info;

  /** select: the query the rows answer (null when unknown); version: the session's TDS version. */
  ResultRowset(SqlSelect select, QueryResult result, long version) throws SQLException {
    this.info = select == null || select.defaultTable.length() == 0 ? null
        : ParsedQuery.findConnection(select.schemaName.length() > 0 ? select.schemaName + "." + select.defaultTable : select.defaultTable);
    if (!(result instanceof ResultSet)) {
      this.rows = null;
      this.columns = new ColumnMeta[0];
      return;
    }
    this.rows = (ResultSet) result;
    ResultSetMetaData meta = rows.getMetaData();
    this.columns = new ColumnMeta[meta.getColumnCount()];
    for (int i = 1; i <= columns.length; i++) {
      DataType type = DataType.forType((short) meta.getColumnType(i));
      ColumnMeta column = new ColumnMeta();
      column.name = meta.getColumnLabel(i);
      column.type = type.type;
      column.length = type.length;
      column.scale = type.scale;
      column.precision = type.precision;
      if (type.type == DataType.NVARCHAR) {
        int size = meta.getColumnDisplaySize(i);
        column.length = size > 0 && size <= 4000 && type.length != DataType.MAX_LENGTH ? size * 2 : DataType.MAX_LENGTH;
        if (column.length == DataType.MAX_LENGTH && version < PacketUtil.TDS_7_2) {
          column.type = DataType.NTEXT;
        }
      } else if (type.type == DataType.DECIMALN) {
        column.precision = Math.max(1, Math.min(38, meta.getPrecision(i)));
        column.scale = Math.max(0, Math.min(column.precision, meta.getScale(i)));
      }
      column.nullable = meta.isNullable(i) != ResultSetMetaData.columnNoNulls;
      column.updatable = !meta.isReadOnly(i);
      column.keyColumn = meta instanceof ColumnMetaData && ((ColumnMetaData) meta).isKey(i);
      columns[i - 1] = column;
    }
  }

  @Override
  public ConnectionInfo getConnectionInfo() {
    return info;
  }

  @Override
  public ColumnMeta[] getColumns() {
    return columns;
  }

  @Override
  public boolean next() {
    try {
      return rows != null && rows.next();
    } catch (SQLException e) {
      throw new MetadataException(16, ExceptionText.describe(e));
    }
  }

  @Override
  public Object getValue(int column) {
    try {
      return rows.getObject(column + 1);
    } catch (SQLException e) {
      throw new MetadataException(16, ExceptionText.describe(e));
    }
  }
}
