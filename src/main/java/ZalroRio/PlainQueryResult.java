package ZalroRio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The driver's result set over rows read from the data source, with the columns' metadata
 * (ColumnMetaData) built from the tables' column rows and the select list, from given column
 * rows, or from the rows' own names. ListQueryResult and RowQueryResult are the same class under
 * the executor's names.
 */
public class PlainQueryResult extends CachedResultSet {

  /**
   * Rows of a query on tables whose column rows are given by lower-cased table name. With
   * useOwnersAndQualifiers the rows hold the final values under the result's column names (an
   * SQL engine computed them), so they are read by those names as they are.
   */
  public PlainQueryResult(List<ColumnInfo> rows, Hashtable<String, List<ColumnInfo>> tables, NameUtils command,
      MetadataConnection conn, boolean useOwnersAndQualifiers) throws Exception {
    this(rows, tables, command, conn);
    this.skipColumnMapping = useOwnersAndQualifiers;
  }

  /** Rows of a query on tables whose column rows are given by lower-cased table name. */
  public PlainQueryResult(List<ColumnInfo> rows, Hashtable<String, List<ColumnInfo>> tables, NameUtils command,
      MetadataConnection conn) throws Exception {
    this.rows = rows;
    this.owner = conn;
    SqlSelect select = command == null ? null : command.getSelect() != null ? command.getSelect() : command.getDeletedSelect();
    this.metaData = new ColumnMetaData(MetadataRows.COLUMN_COLUMNS, tables, select, conn);
    indexColumns();
  }

  /** Rows whose result columns are the given column rows. */
  public PlainQueryResult(List<ColumnInfo> rows, List<ColumnInfo> columns, MetadataConnection conn, SqlSelect statement)
      throws Exception {
    this.rows = rows;
    this.owner = conn;
    this.metaData = new ColumnMetaData(MetadataRows.COLUMN_COLUMNS, columns, conn, statement);
    indexColumns();
  }

  /** Rows without a schema: the columns are the first row's names, as text. */
  public PlainQueryResult(List<ColumnInfo> rows, NameUtils command, MetadataConnection conn) throws Exception {
    this.rows = rows;
    this.owner = conn;
    SqlSelect select = command == null ? null : command.getSelect();
    this.metaData = metaDataOf(columnsOfRows(conn, select == null ? "" : select.defaultTable, rows), conn);
    indexColumns();
  }

  /** Text columns named as the first row's attributes, for the table. */
  static List<ColumnInfo> columnsOfRows(MetadataConnection conn, String table, List<ColumnInfo> rows) {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    if (rows.size() > 0) {
      String[] names = rows.get(0).getNames();
      for (int i = 0; i < names.length; i++) {
        columns.add(MetadataRows.buildColumnRow(conn == null ? "" : conn.getCatalog(), conn == null ? "" : conn.getSchema(),
            table, names[i], i, "string", false, true));
      }
    }
    return columns;
  }

  /**
   * The metadata of the given column rows: each keeps the attributes of MetadataRows.COLUMN_COLUMNS,
   * under their upper-cased names (as ColumnResultBuilder keeps them).
   */
  static ColumnMetaData metaDataOf(List<ColumnInfo> columns, MetadataConnection conn) {
    ColumnMetaData meta = new ColumnMetaData(MetadataRows.COLUMN_COLUMNS, conn);
    meta.rows = new ArrayList<Hashtable>();
    for (ColumnInfo column : columns) {
      Hashtable<String, String> row = new Hashtable<String, String>();
      for (ColumnDescriptor key : MetadataRows.COLUMN_COLUMNS) {
        String value = column.getValue(key.name);
        if (value != null) {
          row.put(key.name.toUpperCase(), value);
        }
      }
      meta.rows.add(row);
    }
    return meta;
  }
}
