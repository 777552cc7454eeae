package ZalroRio;

/**
 * The keys the schema rowsets read from the connection's table rows (getTables, getViews) and
 * column rows (getColumns, getColumnSchema): the JDBC metadata names MetadataRows builds the rows
 * with. A column row names its table and schema under the same keys as a table row.
 */
final class ColumnNames {
  static final String SCHEMA_NAME = "TABLE_SCHEM";
  static final String NAME = "TABLE_NAME";
  static final String TYPE = "TABLE_TYPE";
  static final String BASE_SCHEMA_NAME = "TABLE_SCHEM";
  static final String BASE_TABLE_NAME = "TABLE_NAME";
  static final String BASE_COLUMN_NAME = "COLUMN_NAME";
  static final String ORDINAL = "ORDINAL_POSITION";
  /** YES or NO. */
  static final String ALLOWS_NULL = "IS_NULLABLE";
  /** YES or NO. */
  static final String AUTO_GENERATED = "IS_AUTOINCREMENT";
  /** The provider's type name: string, int, long, boolean, double, decimal, datetime... */
  static final String DATA_TYPE = "DataType";

  private ColumnNames() {
  }
}
