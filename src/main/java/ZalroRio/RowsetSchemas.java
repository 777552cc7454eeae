package ZalroRio;

import java.util.Vector;

/**
 * The columns of the SQL Server schema rowsets MetadataRowsets answers (sp_tables_rowset,
 * sp_columns_100_rowset, sp_foreign_keys_rowset...), in the order their rows hold the values:
 * the OLE DB schema rowset columns SQL Server returns for them.
 */
final class RowsetSchemas {
  static final int EMPTY_ROWSET = 0;
  static final int TABLES = 1;
  static final int FOREIGN_KEYS = 2;
  static final int CATALOGS = 3;
  static final int SCHEMAS = 4;
  static final int CATALOG_ENTRIES = 5;
  static final int TABLES_INFO = 6;
  static final int COLUMNS = 7;
  static final int PROVIDER_TYPES = 8;
  static final int RESERVED_WORDS = 9;

  private static final char TEXT = 'T';
  private static final char GUID = 'G';
  private static final char BIT = 'B';
  private static final char DATETIME = 'D';

  private RowsetSchemas() {
  }

  /** The columns (ColumnMeta) of the rowset; options null: the defaults of RowsetOptions. */
  static Vector getFields(int rowset, RowsetOptions options) {
    int textLength = (options == null ? new RowsetOptions() : options).textLength;
    Vector fields = new Vector();
    for (String field : definition(rowset)) {
      ColumnMeta column = new ColumnMeta();
      column.name = field.substring(2);
      column.nullable = true;
      switch (field.charAt(0)) {
        case TEXT:
          column.type = DataType.NVARCHAR;
          column.length = textLength * 2;
          break;
        case GUID:
          column.type = DataType.GUID;
          column.length = 16;
          break;
        case BIT:
          column.type = DataType.BITN;
          column.length = 1;
          break;
        case DATETIME:
          column.type = DataType.DATETIMN;
          column.length = 8;
          break;
        default:
          column.type = DataType.INTN;
          column.length = field.charAt(0) - '0';
      }
      fields.add(column);
    }
    return fields;
  }

  /**
   * Each column as its type, a space and its name: T nvarchar, G uniqueidentifier, B bit,
   * D datetime, and 1, 2, 4, 8 an integer of that many bytes.
   */
  private static String[] definition(int rowset) {
    switch (rowset) {
      case EMPTY_ROWSET:
        return new String[0];
      case TABLES:
        return new String[] {"T TABLE_CATALOG", "T TABLE_SCHEMA", "T TABLE_NAME", "T TABLE_TYPE", "G TABLE_GUID",
            "T DESCRIPTION", "8 TABLE_PROPID", "D DATE_CREATED", "D DATE_MODIFIED"};
      case FOREIGN_KEYS:
        return new String[] {"T PK_TABLE_CATALOG", "T PK_TABLE_SCHEMA", "T PK_TABLE_NAME", "T PK_COLUMN_NAME",
            "G PK_COLUMN_GUID", "8 PK_COLUMN_PROPID", "T FK_TABLE_CATALOG", "T FK_TABLE_SCHEMA", "T FK_TABLE_NAME",
            "T FK_COLUMN_NAME", "G FK_COLUMN_GUID", "8 FK_COLUMN_PROPID", "8 ORDINAL", "T UPDATE_RULE",
            "T DELETE_RULE", "T PK_NAME", "T FK_NAME", "2 DEFERRABILITY"};
      case CATALOGS:
      case CATALOG_ENTRIES:
        return new String[] {"T CATALOG_NAME", "T DESCRIPTION"};
      case SCHEMAS:
        return new String[] {"T IS_DEFAULT", "T SCHEMA_NAME"};
      case TABLES_INFO:
        return new String[] {"T TABLE_CATALOG", "T TABLE_SCHEMA", "T TABLE_NAME", "T TABLE_TYPE", "G TABLE_GUID",
            "B BOOKMARKS", "4 BOOKMARK_TYPE", "2 BOOKMARK_DATATYPE", "4 BOOKMARK_MAXIMUM_LENGTH",
            "4 BOOKMARK_INFORMATION", "8 TABLE_VERSION", "8 CARDINALITY", "T DESCRIPTION", "8 TABLE_PROPID",
            "4 TABLE_FLAGS"};
      case COLUMNS:
        return new String[] {"T TABLE_CATALOG", "T TABLE_SCHEMA", "T TABLE_NAME", "T COLUMN_NAME", "G COLUMN_GUID",
            "8 COLUMN_PROPID", "8 ORDINAL_POSITION", "B COLUMN_HASDEFAULT", "T COLUMN_DEFAULT", "8 COLUMN_FLAGS",
            "B IS_NULLABLE", "2 DATA_TYPE", "G TYPE_GUID", "8 CHARACTER_MAXIMUM_LENGTH", "8 CHARACTER_OCTET_LENGTH",
            "2 NUMERIC_PRECISION", "2 NUMERIC_SCALE", "8 DATETIME_PRECISION", "T CHARACTER_SET_CATALOG",
            "T CHARACTER_SET_SCHEMA", "T CHARACTER_SET_NAME", "T COLLATION_CATALOG", "T COLLATION_SCHEMA",
            "T COLLATION_NAME", "T DOMAIN_CATALOG", "T DOMAIN_SCHEMA", "T DOMAIN_NAME", "T DESCRIPTION",
            "4 COLUMN_LCID", "4 COLUMN_COMPFLAGS", "1 COLUMN_SORTID", "8 COLUMN_TDSCOLLATION", "B IS_COMPUTED",
            "T SS_XML_SCHEMACOLLECTION_CATALOGNAME", "T SS_XML_SCHEMACOLLECTION_SCHEMANAME",
            "T SS_XML_SCHEMACOLLECTIONNAME", "T SS_UDT_CATALOGNAME", "T SS_UDT_SCHEMANAME", "T SS_UDT_NAME",
            "T SS_UDT_ASSEMBLY_TYPENAME", "B SS_IS_SPARSE", "B SS_IS_COLUMN_SET"};
      case PROVIDER_TYPES:
        return new String[] {"T TYPE_NAME", "2 DATA_TYPE", "8 COLUMN_SIZE", "T LITERAL_PREFIX", "T LITERAL_SUFFIX",
            "T CREATE_PARAMS", "B IS_NULLABLE", "B CASE_SENSITIVE", "8 SEARCHABLE", "B UNSIGNED_ATTRIBUTE",
            "B FIXED_PREC_SCALE", "B AUTO_UNIQUE_VALUE", "T LOCAL_TYPE_NAME", "2 MINIMUM_SCALE", "2 MAXIMUM_SCALE",
            "G GUID", "T TYPELIB", "T VERSION", "B IS_LONG", "B BEST_MATCH", "B IS_FIXEDLENGTH"};
      case RESERVED_WORDS:
        return new String[] {"T RESERVED_WORD"};
      default:
        throw new IllegalArgumentException("Unknown schema rowset " + rowset + ".");
    }
  }
}
