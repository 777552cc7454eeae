package ZalroRio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver's result set over a query on the cache database (or the temp database, the query
 * cache, the in-memory engine): the JDBC result's rows read as text rows, with the columns'
 * metadata (ColumnMetaData) built from its ResultSetMetaData. MetadataResultSet is the same class
 * under another name.
 */
public class PlainCacheResultSet extends CachedResultSet {
  private final List<ColumnInfo> typedColumns = new ArrayList<ColumnInfo>();
  private final List<ColumnInfo> textColumns = new ArrayList<ColumnInfo>();

  /** Reads the source's rows (it is closed at the end); the owner is the database's logger when it is a connection. */
  public PlainCacheResultSet(CacheDatabase mdb, ResultSet src) throws Exception {
    Object logger = mdb == null ? null : mdb.logger;
    this.owner = logger instanceof MetadataConnection ? (MetadataConnection) logger : null;
    ResultSetMetaData md = src.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      String catalog = md.getCatalogName(i);
      String schema = md.getSchemaName(i);
      String table = md.getTableName(i);
      String name = md.getColumnName(i);
      String nullable = String.valueOf(md.isNullable(i) != ResultSetMetaData.columnNoNulls);
      int precision = md.getPrecision(i);
      String size = String.valueOf(precision > 0 ? precision : md.getColumnDisplaySize(i));
      String scale = String.valueOf(Math.max(0, md.getScale(i)));
      ColumnInfo typed = MetadataRows.buildColumnRowFull(catalog, schema, table, name, size, i - 1,
          ColumnDescriptor.typeName(md.getColumnType(i)), false, md.isReadOnly(i), nullable, "", "", scale, false, null, false);
      if (md.isAutoIncrement(i)) {
        typed.set("IS_AUTOINCREMENT", "YES");
      }
      typedColumns.add(typed);
      textColumns.add(MetadataRows.buildColumnRowFull(catalog, schema, table, name, size, i - 1,
          "string", false, md.isReadOnly(i), nullable, "", "", "", false, null, false));
    }
    this.rows = MetadataRows.readResultSet(src, this.owner);
    // the database computed every column (formulas, aggregates): they are read as they are
    this.skipColumnMapping = true;
    this.metaData = PlainQueryResult.metaDataOf(typedColumns, this.owner);
    indexColumns();
  }

  /** With unreliable metadata the columns report text (VARCHAR), not the database's types. */
  @Override
  public void setMetaDataIsReliable(boolean reliable) {
    super.setMetaDataIsReliable(reliable);
    this.metaData = PlainQueryResult.metaDataOf(reliable ? typedColumns : textColumns, this.owner);
  }
}
