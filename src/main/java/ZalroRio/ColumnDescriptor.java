package ZalroRio;

/**
 * A column of a fixed-layout result (the metadata results' columns, e.g. MetadataRows.COLUMN_COLUMNS):
 * its name, its size and its java.sql.Types code. ColumnResultBuilder reads the names as the
 * attributes it keeps of each column row (ResultColumn there is the same thing).
 */
public class ColumnDescriptor {
  public String name;
  public int size;
  public int sqlType;

  public ColumnDescriptor(String name, int size, int sqlType) {
    this.name = name;
    this.size = size;
    this.sqlType = sqlType;
  }

  /** The script type name (MetadataRows.sqlTypeFromName's names) of a java.sql.Types code. */
  public static String typeName(int sqlType) {
    switch (sqlType) {
      case java.sql.Types.INTEGER:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.TINYINT:
        return "int";
      case java.sql.Types.BIGINT:
        return "long";
      case java.sql.Types.DOUBLE:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
        return "double";
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
        return "decimal";
      case java.sql.Types.BOOLEAN:
      case java.sql.Types.BIT:
        return "bool";
      case java.sql.Types.DATE:
        return "date";
      case java.sql.Types.TIMESTAMP:
      case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
        return "datetime";
      case java.sql.Types.TIME:
        return "time";
      default:
        return "string";
    }
  }
}
