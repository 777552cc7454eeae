package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A result set of the driver's own: no rows (optionally with a count of affected records), or
 * fixed values laid out row by row over the given columns. EmptyQueryResult is the same class
 * under the executor's name.
 */
public class PlainEmptyResultSet extends CachedResultSet {

  /** No rows and no records changed. */
  public PlainEmptyResultSet() throws Exception {
    this(0);
  }

  /** No rows; the command changed the given number of records. */
  public PlainEmptyResultSet(int recordsAffected) throws Exception {
    this.recordsAffected = recordsAffected;
    this.rows = new ArrayList<ColumnInfo>();
    this.metaData = PlainQueryResult.metaDataOf(new ArrayList<ColumnInfo>(), null);
    indexColumns();
  }

  /** The values, one row after the other, over the columns (a short last row is filled with nulls). */
  public PlainEmptyResultSet(String[] values, ColumnDescriptor[] columns, MetadataConnection conn) throws Exception {
    this.owner = conn;
    List<ColumnInfo> columnRows = new ArrayList<ColumnInfo>();
    for (int i = 0; i < columns.length; i++) {
      columnRows.add(MetadataRows.buildColumnRowWithLength(conn == null ? "" : conn.getCatalog(),
          conn == null ? "" : conn.getSchema(), "", columns[i].name, String.valueOf(columns[i].size), i,
          ColumnDescriptor.typeName(columns[i].sqlType), false, true, null, "", "", ""));
    }
    this.rows = new ArrayList<ColumnInfo>();
    for (int start = 0; columns.length > 0 && start < values.length; start += columns.length) {
      ColumnInfo row = RowFactory.create();
      for (int c = 0; c < columns.length && start + c < values.length; c++) {
        if (values[start + c] != null) {
          row.set(columns[c].name, values[start + c]);
        }
      }
      this.rows.add(row);
    }
    this.metaData = PlainQueryResult.metaDataOf(columnRows, conn);
    indexColumns();
  }
}
