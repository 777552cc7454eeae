/*
 * Builds and reads the metadata rows reported for tables, procedures and columns, each a
 * ColumnInfo keyed both by standard JDBC catalog column names and by alternate keys such as
 * TableName or IsKey. Column rows derive size, precision, scale and nullability from text inputs
 * and a type name mapped to an integer SQL type code, with helpers mapping that code to a Java
 * class name, a type name, default sizes and digit counts. Other helpers handle table-name
 * suffixes, parse the pseudo-column option and match rows against it, choose a metadata source by
 * probing for script files or registered schemas, and turn a JDBC ResultSet into rows. The
 * type-info arrays are filled once by the static initializer when the class loads, and several
 * methods read options from Settings.current at call time.
 */
package ZalroRio;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Every member is static: constants, shared column layouts and stateless helpers.
 */
public class MetadataRows
{
  public static final String TRIAL_VERSION_TEXT = "N/A-Trial Version";
  /**
   * Suffix for a table's cache name; isCacheName, toCacheName and toBaseTableName match it
   * case-insensitively.
   */
  public static final String CACHE_SUFFIX = "#Cache";
  public static final String DELETED_SUFFIX = "#Deleted";
  public static final String TEMP_SUFFIX = "#Temp";
  /**
   * Fallback column size as text, used when the size text is missing or cannot be parsed, and
   * written unchanged as BUFFER_LENGTH and CHAR_OCTET_LENGTH.
   */
  public static final String DEFAULT_LENGTH_TEXT = "2000";
  public static final int PRECISION_18 = 18;
  /**
   * Upper bound for the precision that buildColumnRowFull derives from the column size.
   */
  public static final int MAX_DECIMAL_PRECISION = 38;
  /**
   * Scale used when no scale text is given, before it is capped by the precision.
   */
  public static final int DEFAULT_SCALE = 6;
  public static final int MAX_NAME_LENGTH = 255;
  public static final int NO_SIZE = 0;
  /**
   * Names of the standard JDBC column-listing result columns, plus the extra ISREADONLY, ISKEY,
   * NUMERICPRECISION and NUMERICSCALE.
   */
  public static final String COL_TABLE_CAT = "TABLE_CAT";
  public static final String COL_TABLE_SCHEM = "TABLE_SCHEM";
  public static final String COL_TABLE_NAME = "TABLE_NAME";
  public static final String COL_COLUMN_NAME = "COLUMN_NAME";
  public static final String COL_DATA_TYPE = "DATA_TYPE";
  public static final String COL_TYPE_NAME = "TYPE_NAME";
  public static final String COL_COLUMN_SIZE = "COLUMN_SIZE";
  public static final String COL_BUFFER_LENGTH = "BUFFER_LENGTH";
  public static final String COL_DECIMAL_DIGITS = "DECIMAL_DIGITS";
  public static final String COL_NUM_PREC_RADIX = "NUM_PREC_RADIX";
  public static final String COL_NULLABLE = "NULLABLE";
  public static final String COL_IS_AUTOINCREMENT = "IS_AUTOINCREMENT";
  public static final String COL_IS_GENERATEDCOLUMN = "IS_GENERATEDCOLUMN";
  public static final String COL_ISREADONLY = "ISREADONLY";
  public static final String COL_REMARKS = "REMARKS";
  public static final String COL_COLUMN_DEF = "COLUMN_DEF";
  public static final String COL_SQL_DATA_TYPE = "SQL_DATA_TYPE";
  public static final String COL_SQL_DATETIME_SUB = "SQL_DATETIME_SUB";
  public static final String COL_CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
  public static final String COL_ORDINAL_POSITION = "ORDINAL_POSITION";
  public static final String COL_IS_NULLABLE = "IS_NULLABLE";
  public static final String COL_ISKEY = "ISKEY";
  public static final String COL_SCOPE_CATALOG = "SCOPE_CATALOG";
  public static final String COL_SCOPE_SCHEMA = "SCOPE_SCHEMA";
  public static final String COL_SCOPE_TABLE = "SCOPE_TABLE";
  public static final String COL_SOURCE_DATA_TYPE = "SOURCE_DATA_TYPE";
  public static final String COL_NUMERICPRECISION = "NUMERICPRECISION";
  public static final String COL_NUMERICSCALE = "NUMERICSCALE";
  /**
   * Alternate keys that the package-level readers near the end of the class look up. Several of
   * these and the later aliases hold equal strings (Id, TableName, Properties and others), so rows
   * set through any of them share one entry.
   */
  public static final String KEY_ID = "Id";
  public static final String KEY_COLUMN_NAME = "ColumnName";
  public static final String KEY_COLUMN_ORDINAL = "ColumnOrdinal";
  public static final String KEY_ORDINAL = "Ordinal";
  public static final String KEY_TABLE_NAME = "TableName";
  public static final String KEY_BASE_SERVER_NAME = "BaseServerName";
  public static final String KEY_BASE_SCHEMA_NAME = "BaseSchemaName";
  public static final String KEY_BASE_CATALOG_NAME = "BaseCatalogName";
  public static final String KEY_BASE_TABLE_NAME = "BaseTableName";
  public static final String KEY_BASE_COLUMN_NAME = "BaseColumnName";
  public static final String KEY_IS_DB_GENERATED = "IsDBGenerated";
  public static final String KEY_IS_OWNED_BY_DB = "IsOwnedByDB";
  public static final String KEY_COLUMN_SIZE = "ColumnSize";
  public static final String KEY_IS_LONG = "IsLong";
  public static final String KEY_IS_KEY = "IsKey";
  public static final String KEY_IS_ROW_VERSION = "IsRowVersion";
  public static final String KEY_SYSTEM_DATA_TYPE = "SystemDataType";
  public static final String KEY_DATA_TYPE = "DataType";
  public static final String KEY_IS_NULLABLE = "IsNullable";
  public static final String KEY_IS_EXPRESSION = "IsExpression";
  public static final String KEY_IS_HIDDEN = "IsHidden";
  public static final String KEY_IS_READ_ONLY = "IsReadOnly";
  public static final String KEY_DESCRIPTION = "Description";
  public static final String KEY_IS_AUTO_INCREMENT = "IsAutoIncrement";
  public static final String KEY_IS_UNIQUE = "IsUnique";
  public static final String KEY_NON_VERSIONED_PROVIDER_TYPE = "NonVersionedProviderType";
  public static final String KEY_ALLOW_DB_NULL = "AllowDBNull";
  public static final String KEY_PROVIDER_TYPE = "ProviderType";
  public static final String KEY_NUMERIC_SCALE = "NumericScale";
  public static final String KEY_NUMERIC_PRECISION = "NumericPrecision";
  public static final String KEY_PROPERTIES = "Properties";
  public static final String KEY_REFERENCES = "References";
  public static final String KEY_IS_FOREIGN_KEY = "IsForeignKey";
  public static final String KEY_REFERENCED_TABLE_NAME = "ReferencedTableName";
  public static final String KEY_REFERENCED_COLUMN_NAME = "ReferencedColumnName";
  public static final String KEY_NORMALIZED = "Normalized";
  public static final String KEY_ORIGINAL_DATA_TYPE = "OriginalDataType";
  /**
   * Keys of the table rows written by buildTableRow.
   */
  public static final String META_TABLE_CAT = "TABLE_CAT";
  public static final String META_TABLE_SCHEM = "TABLE_SCHEM";
  public static final String META_TABLE_NAME = "TABLE_NAME";
  public static final String META_TABLE_TYPE = "TABLE_TYPE";
  public static final String META_REMARKS = "REMARKS";
  public static final String META_TYPE_CAT = "TYPE_CAT";
  public static final String META_TYPE_SCHEM = "TYPE_SCHEM";
  public static final String META_TYPE_NAME = "TYPE_NAME";
  public static final String META_SELF_REFERENCING_COL_NAME = "SELF_REFERENCING_COL_NAME";
  public static final String META_REF_GENERATION = "REF_GENERATION";
  /**
   * Aliases whose values equal earlier constants, so they are interchangeable with them.
   */
  public static final String KEY_PROPERTIES_ALT = "Properties";
  public static final String KEY_ID_TABLE = "Id";
  public static final String KEY_TABLE_NAME_ALT = "TableName";
  public static final String KEY_SCHEMA_NAME = "SchemaName";
  public static final String KEY_CATALOG_NAME = "CatalogName";
  public static final String KEY_TYPE = "Type";
  public static final String KEY_IS_HIDDEN_ALT = "IsHidden";
  public static final String KEY_ID_PROCEDURE = "Id";
  public static final String KEY_PROCEDURE_NAME = "ProcedureName";
  public static final String KEY_CATALOG_NAME_PROC = "CatalogName";
  public static final String KEY_SCHEMA_NAME_PROC = "SchemaName";
  public static final String KEY_ID_PARAMETER = "Id";
  public static final String KEY_PROCEDURE_NAME_PARAM = "ProcedureName";
  public static final String KEY_PARAMETER_NAME = "ParameterName";
  public static final String KEY_ORDINAL_PARAM = "Ordinal";
  public static final String KEY_DATA_TYPE_PARAM = "DataType";
  public static final String KEY_SYSTEM_DATA_TYPE_PARAM = "SystemDataType";
  public static final String KEY_DESCRIPTION_PARAM = "Description";
  public static final String KEY_DIRECTION = "Direction";
  public static final String KEY_SCALE = "Scale";
  public static final String KEY_NAME = "Name";
  public static final String KEY_VALUE = "Value";
  public static ColumnDescriptor[] DUMMY_COLUMNS = {
    new ColumnDescriptor("DUMMY", 255, 12) };
  /**
   * Two-column name/value layout.
   */
  public static ColumnDescriptor[] SP_PARAM_COLUMNS = {
    new ColumnDescriptor("Name", 255, 12), 
    new ColumnDescriptor("Value", 2048, 12) };

  /**
   * Layout whose column names match the keys buildTableRow sets, in the JDBC table-listing order.
   */
  public static ColumnDescriptor[] TABLE_COLUMNS = { new ColumnDescriptor("TABLE_CAT", 255, 12), new ColumnDescriptor("TABLE_SCHEM", 255, 12), new ColumnDescriptor("TABLE_NAME", 512, 12), new ColumnDescriptor("TABLE_TYPE", 255, 12), new ColumnDescriptor("REMARKS", 512, 12) };
  /**
   * Follows the JDBC column-listing order, then adds read-only and key flags and two numeric
   * columns spelled NumericPrecision and NumericScale, matching the keys buildColumnRowFull sets
   * rather than the upper-case COL_ constants.
   */
  public static ColumnDescriptor[] COLUMN_COLUMNS = { new ColumnDescriptor("TABLE_CAT", 255, 12), new ColumnDescriptor("TABLE_SCHEM", 255, 12), new ColumnDescriptor("TABLE_NAME", 512, 12), new ColumnDescriptor("COLUMN_NAME", 512, 12), new ColumnDescriptor("DATA_TYPE", 12, 4), new ColumnDescriptor("TYPE_NAME", 32, 12), new ColumnDescriptor("COLUMN_SIZE", 12, 4), new ColumnDescriptor("BUFFER_LENGTH", 12, 4), new ColumnDescriptor("DECIMAL_DIGITS", 5, 4), new ColumnDescriptor("NUM_PREC_RADIX", 5, 4), new ColumnDescriptor("NULLABLE", 5, 4), new ColumnDescriptor("REMARKS", 512, 12), new ColumnDescriptor("COLUMN_DEF", 512, 12), new ColumnDescriptor("SQL_DATA_TYPE", 12, 4), new ColumnDescriptor("SQL_DATETIME_SUB", 12, 4), new ColumnDescriptor("CHAR_OCTET_LENGTH", 12, 4), new ColumnDescriptor("ORDINAL_POSITION", 12, 4), new ColumnDescriptor("IS_NULLABLE", 12, 12), new ColumnDescriptor("SCOPE_CATALOG", 255, 12), new ColumnDescriptor("SCOPE_SCHEMA", 255, 12), new ColumnDescriptor("SCOPE_TABLE", 255, 12), new ColumnDescriptor("SOURCE_DATA_TYPE", 5, 4), new ColumnDescriptor("IS_AUTOINCREMENT", 255, 12), new ColumnDescriptor("IS_GENERATEDCOLUMN", 255, 12), new ColumnDescriptor("ISREADONLY", 3, 16), new ColumnDescriptor("ISKEY", 3, 16), new ColumnDescriptor("NumericPrecision", 12, 4), new ColumnDescriptor("NumericScale", 12, 4) };

  /**
   * JDBC procedure-listing layout, with three reserved placeholder columns in the middle.
   */
  public static ColumnDescriptor[] PROCEDURE_COLUMNS = { new ColumnDescriptor("PROCEDURE_CAT", 255, 12), new ColumnDescriptor("PROCEDURE_SCHEM", 255, 12), new ColumnDescriptor("PROCEDURE_NAME", 512, 12), new ColumnDescriptor("reserved1", 0, 12), new ColumnDescriptor("reserved2", 0, 12), new ColumnDescriptor("reserved3", 0, 12), new ColumnDescriptor("REMARKS", 512, 12), new ColumnDescriptor("PROCEDURE_TYPE", 32, 5) };

  /**
   * Stays null until initTypeInfo runs from the static initializer.
   */
  public static ColumnDescriptor[] TYPE_INFO_COLUMNS = (ColumnDescriptor[])null;

  public static String[] TYPE_INFO_VALUES = (String[])null;
  /**
   * Script and table names; resolveMetadataSource and hasSysDataDefinition append RSD_EXTENSION to
   * sys_tablecolumns and sys_data to form file names such as sys_data.rsd.
   */
  public static final String SYS_TABLECOLUMNS_TABLE = "sys_tablecolumns";
  public static final String SYS_CONNECT_TABLE = "sys_connect";
  public static final String SYS_DISCONNECT_TABLE = "sys_disconnect";
  public static final String SYS_TABLES_TABLE = "sys_tables";
  public static final String SYS_CALL_TABLE = "sys_call";
  public static final String SYS_SPS_TABLE = "sys_sps";
  public static final String SYS_SPPARAMS_TABLE = "sys_spparams";
  public static final String SYS_VIEWS_TABLE = "sys_views";
  public static final String SYS_DATA_TABLE = "sys_data";
  public static final String SYS_TRANSACTION_TABLE = "sys_transaction";
  public static final String SYS_CATALOGS_TABLE = "sys_catalogs";
  public static final String SYS_SCHEMAS_TABLE = "sys_schemas";
  public static final String SYS_PREFIX = "sys_";
  /**
   * Delimiters passed to the split in parsePseudoColumns to separate table entries.
   */
  public static char[] SEMICOLON_DELIMITERS = { ';' };

  /**
   * Extension of per-table and system script files probed by resolveMetadataSource.
   */
  public static final String RSD_EXTENSION = "rsd";
  public static final String IN_KEYWORD = "IN";

  /**
   * Builds the 18-column type-info layout and a flat value table holding one run of 18 values per
   * type, in TYPE_INFO_COLUMNS order.
   */
  private static void initTypeInfo()
  {
    TYPE_INFO_COLUMNS = new ColumnDescriptor[18];

    TYPE_INFO_COLUMNS[0] = new ColumnDescriptor("TYPE_NAME", 255, 12);

    TYPE_INFO_COLUMNS[1] = new ColumnDescriptor("DATA_TYPE", 5, 4);

    TYPE_INFO_COLUMNS[2] = new ColumnDescriptor("PRECISION", 10, 4);

    TYPE_INFO_COLUMNS[3] = new ColumnDescriptor("LITERAL_PREFIX", 4, 12);

    TYPE_INFO_COLUMNS[4] = new ColumnDescriptor("LITERAL_SUFFIX", 4, 12);

    TYPE_INFO_COLUMNS[5] = new ColumnDescriptor("CREATE_PARAMS", 32, 12);

    TYPE_INFO_COLUMNS[6] = new ColumnDescriptor("NULLABLE", 5, 4);

    TYPE_INFO_COLUMNS[7] = new ColumnDescriptor("CASE_SENSITIVE", 3, 16);

    TYPE_INFO_COLUMNS[8] = new ColumnDescriptor("SEARCHABLE", 3, 5);

    TYPE_INFO_COLUMNS[9] = new ColumnDescriptor("UNSIGNED_ATTRIBUTE", 3, 16);

    TYPE_INFO_COLUMNS[10] = new ColumnDescriptor("FIXED_PREC_SCALE", 3, 16);

    TYPE_INFO_COLUMNS[11] = new ColumnDescriptor("AUTO_INCREMENT", 3, 16);

    TYPE_INFO_COLUMNS[12] = new ColumnDescriptor("LOCAL_TYPE_NAME", 32, 12);

    TYPE_INFO_COLUMNS[13] = new ColumnDescriptor("MINIMUM_SCALE", 5, 4);

    TYPE_INFO_COLUMNS[14] = new ColumnDescriptor("MAXIMUM_SCALE", 5, 4);

    TYPE_INFO_COLUMNS[15] = new ColumnDescriptor("SQL_DATA_TYPE", 10, 4);

    TYPE_INFO_COLUMNS[16] = new ColumnDescriptor("SQL_DATETIME_SUB", 10, 4);

    TYPE_INFO_COLUMNS[17] = new ColumnDescriptor("NUM_PREC_RADIX", 10, 4);

    // 162 slots = 9 types × 18 columns, stored row by row, so a value sits at typeIndex × 18 +
    // columnIndex. Example: decimal is the third type (index 2), so its PRECISION (column 2) is at
    // 2 × 18 + 2 = 38 and holds "38".
    TYPE_INFO_VALUES = new String[162];
    // i moves forward once per assignment and ends at 162; every block must supply exactly 18
    // values, or each later type shifts into the wrong columns.
    int i = 0;
    // Each block holds, in order: name, type code, precision, literal prefix and suffix, create
    // params, nullable, case sensitive, searchable, unsigned, fixed precision/scale, auto
    // increment, local name, min and max scale, SQL data type, datetime sub-code and radix.
    TYPE_INFO_VALUES[(i++)] = "int";
    TYPE_INFO_VALUES[(i++)] = "4";
    TYPE_INFO_VALUES[(i++)] = "10";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "2";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "int";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "4";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "10";
    TYPE_INFO_VALUES[(i++)] = "double";
    TYPE_INFO_VALUES[(i++)] = "8";
    TYPE_INFO_VALUES[(i++)] = "53";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "2";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "double";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "8";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "2";
    TYPE_INFO_VALUES[(i++)] = "decimal";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = "38";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "2";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "decimal";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "38";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "10";

    // Unlike the numeric blocks above, this block leaves the unsigned, auto-increment and radix
    // values null.
    TYPE_INFO_VALUES[(i++)] = "bit";
    TYPE_INFO_VALUES[(i++)] = "16";
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "2";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "bit";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "16";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;

    TYPE_INFO_VALUES[(i++)] = "bigint";
    TYPE_INFO_VALUES[(i++)] = "-5";
    TYPE_INFO_VALUES[(i++)] = "19";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "2";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "bigint";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "-5";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "10";

    // Text and the date and time types below carry a single quote as literal prefix and suffix,
    // and a different searchable value from the numeric types.
    TYPE_INFO_VALUES[(i++)] = "varchar";
    TYPE_INFO_VALUES[(i++)] = "12";
    TYPE_INFO_VALUES[(i++)] = "8000";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "varchar";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "12";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = null;

    TYPE_INFO_VALUES[(i++)] = "date";
    TYPE_INFO_VALUES[(i++)] = "91";
    TYPE_INFO_VALUES[(i++)] = "10";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "date";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "91";
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = null;

    // Minimum and maximum scale here are 0 and 7, with datetime sub-code 3, where the date block
    // has sub-code 1.
    TYPE_INFO_VALUES[(i++)] = "datetime";
    TYPE_INFO_VALUES[(i++)] = "93";
    TYPE_INFO_VALUES[(i++)] = "27";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "datetime";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "7";
    TYPE_INFO_VALUES[(i++)] = "93";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = null;

    TYPE_INFO_VALUES[(i++)] = "time";
    TYPE_INFO_VALUES[(i++)] = "92";
    TYPE_INFO_VALUES[(i++)] = "16";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = "'";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "1";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "3";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = null;
    TYPE_INFO_VALUES[(i++)] = "time";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = "7";
    TYPE_INFO_VALUES[(i++)] = "92";
    TYPE_INFO_VALUES[(i++)] = "0";
    TYPE_INFO_VALUES[(i++)] = null;
  }

  /**
   * Builds one table-listing row; TABLE_TYPE comes from tableKind, and the table name is also
   * stored under the alternate TableName key so getTableName can read it back.
   */
  public static ColumnInfo buildTableRow(String catalog, String schema, String tableName, TableKind tableKind, String properties)
    throws CacheException
  {
    ColumnInfo row = RowFactory.create();
    row.set("TABLE_CAT", catalog);
    row.set("TABLE_SCHEM", schema);
    row.set("TABLE_NAME", tableName);

    row.set("TableName", tableName);
    // Any kind other than table or view, null included, falls through to STORED_PROCEDURE.
    if (tableKind == TableKind.ST_TABLE)
      row.set("TABLE_TYPE", "TABLE");
    else if (tableKind == TableKind.ST_VIEW)
      row.set("TABLE_TYPE", "VIEW");
    else {
      row.set("TABLE_TYPE", "STORED_PROCEDURE");
    }

    // REMARKS repeats the table name; the type and self-reference columns are written as null so
    // the keys exist in every table row.
    row.set("REMARKS", tableName);
    row.set("TYPE_CAT", null);
    row.set("TYPE_SCHEM", null);
    row.set("TYPE_NAME", null);
    row.set("SELF_REFERENCING_COL_NAME", null);
    row.set("REF_GENERATION", null);
    row.set("Properties", properties);
    return row;
  }

  /**
   * Procedure row keyed only by the alternate names; Id and ProcedureName both hold the procedure
   * name, so getId returns it.
   */
  public static ColumnInfo buildProcedureRow(String catalog, String schema, String procedureName)
    throws CacheException
  {
    ColumnInfo row = RowFactory.create();

    row.set("Id", procedureName);
    row.set("ProcedureName", procedureName);
    row.set("CatalogName", catalog);
    row.set("SchemaName", schema);
    return row;
  }

  /**
   * Shortcut with size "2000", nullability derived from key and read-only flags, empty remarks,
   * properties and scale text (scale defaults to 6), not generated, no IsOwnedByDB entry and not
   * hidden.
   */
  public static ColumnInfo buildColumnRow(String catalog, String schema, String tableName, String columnName, int ordinal, String dataType, boolean isKey, boolean readOnly)
    throws CacheException
  {
    return 
      buildColumnRowFull(catalog, schema, tableName, 
      columnName, "2000", ordinal, 
      dataType, isKey, readOnly, null, "", "", "", false, null, false);
  }

  /**
   * Same defaults as buildColumnRow, but with the given remarks.
   */
  public static ColumnInfo buildColumnRowWithRemarks(String catalog, String schema, String tableName, String columnName, int ordinal, String dataType, boolean isKey, boolean readOnly, String remarks)
    throws CacheException
  {
    return 
      buildColumnRowFull(catalog, schema, tableName, 
      columnName, "2000", ordinal, 
      dataType, isKey, readOnly, null, remarks, "", "", false, null, false);
  }

  /**
   * Lets the caller give size, nullability, remarks, properties and scale as text; the generated,
   * owned and hidden settings keep their defaults.
   */
  public static ColumnInfo buildColumnRowWithLength(String catalog, String schema, String tableName, String columnName, String columnSizeText, int ordinal, String dataType, boolean isKey, boolean readOnly, String nullableText, String remarks, String properties, String scaleText)
    throws CacheException
  {
    return 
      buildColumnRowFull(catalog, schema, tableName, 
      columnName, columnSizeText, ordinal, 
      dataType, isKey, readOnly, nullableText, remarks, properties, scaleText, false, null, false);
  }

  /**
   * Derives size, precision, scale and nullability from the text inputs, maps dataType to a type
   * code, writes each value as text under both the JDBC names and the alternate keys, then fills
   * the size and digit columns according to the type code.
   */
  public static ColumnInfo buildColumnRowFull(String catalog, String schema, String tableName, String columnName, String columnSizeText, int ordinal, String dataType, boolean isKey, boolean readOnly, String nullableText, String remarks, String properties, String scaleText, boolean generated, String ownedByDB, boolean hidden)
    throws CacheException
  {
    // Wraps a fresh RowData with ignore-case set, as readResultSet does for the rows it builds.
    RowWrapper wrapper = new RowWrapper(new RowData());
    wrapper.setIgnoreCase(true);
    ColumnInfo row = wrapper;

    // A null or empty size text falls back to "2000" before parsing.
    if ((columnSizeText == null) || (columnSizeText.length() <= 0)) {
      columnSizeText = "2000";
    }
    int columnSize;
    try
    {
      // Text that fails to parse also falls back to 2000, so columnSize always holds a number
      // after this block.
      columnSize = ValueConverter.toInt(columnSizeText);
    } catch (Exception e) {
      columnSize = ValueConverter.toInt("2000");
    }

    // Precision is the size clamped to 1..38: size 2000 gives 38, size 10 gives 10, size 0 gives
    // 1.
    int precision = Math.max(1, Math.min(columnSize, MAX_DECIMAL_PRECISION));
    int scale = DEFAULT_SCALE;
    if ((scaleText != null) && (scaleText.length() > 0))
      scale = ValueConverter.toInt(scaleText);
    // Scale never exceeds precision: size "4" with no scale text gives precision 4 and scale
    // min(4, 6) = 4.
    scale = Math.min(precision, scale);

    // String key columns get a smaller size: MaxPrimaryKeyColumnSize when it is positive, else
    // 255. Size 2000 with the setting at 0 gives 255. Precision was computed above, so this cap
    // only reaches the size written in the default branch.
    if ((isKey) && (StringUtils.equalsIgnoreCase("string", dataType)))
    {
      int maxKeySize = Settings.current.getInt("MaxPrimaryKeyColumnSize");
      if (maxKeySize > 0)
        columnSize = Math.min(maxKeySize, columnSize);
      else
        columnSize = Math.min(255, columnSize);
    }
    boolean nullable;
    // Explicit nullable text wins; without it a column is nullable only when it is neither a key
    // nor read-only.
    if (nullableText != null)
      nullable = ValueConverter.toBoolean(nullableText);
    else {
      nullable = !isKey && !readOnly;
    }

    // Null or unknown names map to 12, which sqlTypeName reports as VARCHAR.
    int sqlType = sqlTypeFromName(dataType);

    row.set("TABLE_CAT", catalog);
    row.set("TABLE_SCHEM", schema);
    row.set("TABLE_NAME", tableName);
    row.set("TableName", tableName);
    row.set("COLUMN_NAME", columnName);
    row.set("ColumnName", columnName);
    row.set("DATA_TYPE", String.valueOf(sqlType));
    row.set("TYPE_NAME", dataType);
    row.set("DataType", dataType);
    row.set("BUFFER_LENGTH", "2000");
    row.set("NUM_PREC_RADIX", "10");
    row.set("NULLABLE", String.valueOf(nullable ? 1 : 0));
    row.set("REMARKS", remarks);
    row.set("COLUMN_DEF", null);
    row.set("SQL_DATA_TYPE", "0");
    row.set("SQL_DATETIME_SUB", "0");
    row.set("CHAR_OCTET_LENGTH", "2000");
    // The incoming ordinal is zero-based and ORDINAL_POSITION is one-based: ordinal 0 is written
    // as "1".
    row.set("ORDINAL_POSITION", String.valueOf(ordinal + 1));
    row.set("IS_NULLABLE", nullable ? "YES" : "NO");
    row.set("SCOPE_CATALOG", null);
    row.set("SCOPE_SCHEMA", null);
    row.set("SCOPE_TABLE", null);
    row.set("SOURCE_DATA_TYPE", null);
    row.set("IS_AUTOINCREMENT", "NO");
    row.set("IS_GENERATEDCOLUMN", generated ? "YES" : "NO");
    row.set("Properties", properties);

    // A zero size is replaced by the type's default, and NumericPrecision by decimalDigits for
    // that type. A string column of size "0" gets 2000 for both, while its precision, computed
    // earlier, is 1.
    int numericPrecision = columnSize;
    if (columnSize == 0) {
      columnSize = defaultColumnSize(sqlType);
      numericPrecision = decimalDigits(sqlType, columnSize);
    }

    // Integer codes report the clamped precision with zero digits: an "int" column with the
    // default size 2000 gets COLUMN_SIZE "38". Decimal and double codes add the capped scale, and
    // the two float codes report the raw size with that scale.
    switch (sqlType) {
    case -5:
    case 4:
      row.set("COLUMN_SIZE", precision + "");
      row.set("NumericPrecision", precision + "");
      row.set("DECIMAL_DIGITS", "0");
      row.set("NumericScale", "0");
      break;
    case 3:
    case 8:
      row.set("COLUMN_SIZE", precision + "");
      row.set("NumericPrecision", precision + "");
      row.set("DECIMAL_DIGITS", scale + "");
      row.set("NumericScale", scale + "");
      break;
    case 6:
    case 7:
      row.set("COLUMN_SIZE", columnSize + "");
      row.set("NumericPrecision", columnSize + "");
      row.set("DECIMAL_DIGITS", scale + "");
      row.set("NumericScale", scale + "");
      break;
    // All other codes report the possibly key-capped size, with NumericPrecision from the
    // zero-size defaults or the size itself, and zero digits.
    default:
      row.set("COLUMN_SIZE", columnSize + "");
      row.set("NumericPrecision", numericPrecision + "");
      row.set("DECIMAL_DIGITS", "0");
      row.set("NumericScale", "0");
    }

    // The flags are stored as "true" or "false" text.
    row.set("IsKey", String.valueOf(isKey));
    row.set("IsReadOnly", String.valueOf(readOnly));
    row.set("IsHidden", String.valueOf(hidden));
    // When ownedByDB is null the key is left unset, and isOwnedByDB then falls back to
    // key-and-read-only.
    if (ownedByDB != null) {
      row.set("IsOwnedByDB", ownedByDB);
    }
    return row;
  }

  /** Marks a column row a foreign key, with the table and column it references, when its References names them. */
  public static void setForeignKey(ColumnInfo row) {
    String references = row.get(KEY_REFERENCES);
    // A References value needs a dot to count: "Orders.Id" yields ReferencedTableName Orders and
    // ReferencedColumnName Id. IsForeignKey is written either way, as "false" when there is no
    // dot.
    boolean isForeignKey = references != null && references.indexOf('.') != -1;
    row.set(KEY_IS_FOREIGN_KEY, String.valueOf(isForeignKey));
    if (isForeignKey) {
      row.set(KEY_REFERENCED_TABLE_NAME, StringUtils.split(references, '.')[0]);
      row.set(KEY_REFERENCED_COLUMN_NAME, StringUtils.split(references, '.')[1]);
    }
  }

  /**
   * Case-insensitive suffix test, so "T#CACHE" counts; a null name throws NullPointerException.
   */
  public static boolean isCacheName(String tableName)
  {
    return tableName.toLowerCase().endsWith("#Cache".toLowerCase());
  }

  public static boolean isTempName(String tableName) {
    return tableName.toLowerCase().endsWith("#Temp".toLowerCase());
  }

  public static boolean isDeletedName(String tableName) {
    return tableName.toLowerCase().endsWith("#Deleted".toLowerCase());
  }

  /**
   * Idempotent: a name that already ends in the cache suffix is returned unchanged.
   */
  public static String toCacheName(String tableName) {
    if (isCacheName(tableName))
      return tableName;
    return tableName + "#Cache";
  }

  public static String toDeletedName(String tableName) {
    if (isDeletedName(tableName))
      return tableName;
    return tableName + "#Deleted";
  }

  /**
   * Removes at most one suffix, checked in the order cache, deleted, temp, so "T#Temp#Cache"
   * becomes "T#Temp". Without a suffix, a non-empty TableNameDelimiter cuts at its first
   * occurrence: with "_", "Orders_2" becomes "Orders".
   */
  public static String toBaseTableName(String tableName) {
    if (isCacheName(tableName))
      return tableName.substring(0, tableName.length() - "#Cache".length());
    if (isDeletedName(tableName))
      return tableName.substring(0, tableName.length() - "#Deleted".length());
    if (isTempName(tableName)) {
      return tableName.substring(0, tableName.length() - "#Temp".length());
    }
    String delimiter = Settings.current.getString("TableNameDelimiter", "");
    if (!delimiter.equals("")) {
      int i = tableName.indexOf(delimiter);
      if (i > -1) {
        return tableName.substring(0, i);
      }
    }
    return tableName;
  }

  /**
   * Keeps the parsed entries whose table matches tableName case-insensitively, plus those whose
   * table is "*".
   */
  public static List<PseudoColumn> filterPseudoColumns(String pseudoColumns, String tableName)
    throws CacheException
  {
    List parsed = parsePseudoColumns(pseudoColumns);
    ArrayList matching = new ArrayList();
    Iterator it = parsed.iterator();
    while (it.hasNext()) {
      PseudoColumn pseudoColumn = (PseudoColumn)it.next();
      if ((StringUtils.equalsIgnoreCase(tableName, pseudoColumn.tableName)) || 
        (pseudoColumn.tableName.equals("*"))) {
        matching.add(pseudoColumn);
      }
    }
    return matching;
  }

  /**
   * Parses "table=col1,col2;other=-col3" into one entry per column: "*" becomes STAR, a name
   * containing '-' becomes REMOVE, and anything else becomes ADD. Empty or null input gives an
   * empty list.
   */
  public static List<PseudoColumn> parsePseudoColumns(String pseudoColumns) throws CacheException
  {
    ArrayList result = new ArrayList();
    if (StringUtils.isNullOrEmpty(pseudoColumns)) {
      return result;
    }
    String[] entries = StringUtils.split(pseudoColumns, true, new String(SEMICOLON_DELIMITERS));
    for (String entry : entries)
    {
      // Java's split drops trailing empty parts, so both "a=" and "a=b=c" fail the length check
      // and raise a ConnectionStringException.
      String[] pair = entry.split("=");

      if (pair.length != 2) {
        throw Messages.createException("ConnectionStringException", "Invalid value for Pseudo Columns connection option [{0}]. Expected 'name=value' pairs.", new Object[] { pseudoColumns });
      }

      // An entry whose table is "*" returns a single STAR entry at once, dropping entries parsed
      // earlier and skipping the rest.
      if (pair[0].equals("*")) {
        PseudoColumn pseudoColumn = new PseudoColumn();
        pseudoColumn.name = "*";
        pseudoColumn.mode = PseudoColumnMode.STAR;
        pseudoColumn.tableName = "*";
        result.add(pseudoColumn);
        return result;
      }

      String[] columnNames = StringUtils.split(pair[1], ",");
      for (String columnName : columnNames)
      {
        PseudoColumnMode mode;
        if (columnName.equals("*"))
          mode = PseudoColumnMode.STAR;
        else if (columnName.contains("-"))
          mode = PseudoColumnMode.REMOVE;
        else {
          mode = PseudoColumnMode.ADD;
        }
        PseudoColumn pseudoColumn = new PseudoColumn();
        // Every '-' is removed, not only a leading one: "-Col-A" becomes "ColA".
        pseudoColumn.name = columnName.indexOf('-') > -1 ? columnName.replace("-", "") : columnName;
        pseudoColumn.mode = mode;
        pseudoColumn.tableName = pair[0];
        result.add(pseudoColumn);
      }
    }
    return result;
  }

  /**
   * Returns the first row whose COLUMN_NAME matches case-insensitively, or null when none does.
   */
  public static ColumnInfo findColumnRow(List<ColumnInfo> rows, String columnName)
    throws CacheException
  {
    Iterator it = rows.iterator();
    while (it.hasNext()) {
      ColumnInfo row = (ColumnInfo)it.next();
      if (StringUtils.equalsIgnoreCase(columnName, row.get("COLUMN_NAME")))
        return row;
    }
    return null;
  }

  /**
   * Returns true at once when the key is flagged unique. Otherwise it counts the distinct key
   * column names and compares that count with getColumns().size(). A null name would make
   * Hashtable.put throw NullPointerException.
   */
  public static boolean hasUniqueKeys(KeyInfo keyInfo) throws Exception
  {
    Hashtable names = new Hashtable();

    if (keyInfo.unique) {
      return true;
    }

    for (ColumnDefinition column : keyInfo.keyColumns)
    {
      names.put(column.getName(), Integer.valueOf(0));
    }
    return names.size() == keyInfo.getColumns().size();
  }

  /**
   * Only the name is checked, case-insensitively, against "Id"; the vector argument is ignored.
   */
  public static boolean isIdColumn(Vector paramVector, String columnName)
  {
    return columnName.equalsIgnoreCase("Id");
  }

  /**
   * Returns true when the select list contains "*", and raises a 400 SqlException when "*" appears
   * next to other columns.
   */
  public static boolean hasStarColumn(SelectStatement select)
    throws Exception
  {
    Iterator it = select.columns.iterator();
    while (it.hasNext()) {
      Column column = (Column)it.next();
      if (column.name.equals("*")) {
        if (select.columns.size() > 1)
          throw new SqlException(400, "'*' must be the only column in the query when used.");
        return true;
      }
    }
    return false;
  }

  /**
   * Case-insensitive membership test on the column names.
   */
  private static boolean containsColumn(String columnName, List<Column> columns)
  {
    Iterator it = columns.iterator();
    while (it.hasNext()) {
      Column column = (Column)it.next();
      if (StringUtils.equalsIgnoreCase(column.name, columnName))
        return true;
    }
    return false;
  }

  /**
   * Builds read-only string column rows from the field names of the first row only, numbered from
   * 0 and attributed to the select's default table. No rows gives an empty list.
   */
  public static List<ColumnInfo> buildColumnRows(String catalog, String schema, List<ColumnInfo> rows, SqlSelect select)
    throws CacheException
  {
    ArrayList result = new ArrayList();
    if (rows.size() < 1) {
      return result;
    }
    String[] names = rows.get(0).getNames();
    int i = 0;
    for (String name : names) {
      result.add(buildColumnRow(catalog, schema, select.defaultTable, name, i++, "string", false, true));
    }
    return result;
  }

  /**
   * Checks in this order: deleted-suffix names read from data; a per-table script file or
   * registered schema reads from script info; then the sys_tablecolumns script, then the sys_data
   * definition; otherwise script info.
   */
  public static MetadataSource resolveMetadataSource(String accessFolder, SchemaRegistry schemaRegistry, String tableName)
    throws Exception
  {
    if ((tableName != null) && (tableName.length() > 0) && 
      (isDeletedName(tableName))) {
      return MetadataSource.FROM_DATA;
    }

    String columnsScript = "sys_tablecolumns.rsd";
    String columnsScriptPath = "";
    // Unlike the per-table path below, any exception from this combine propagates to the caller.
    columnsScriptPath = StringUtils.combinePath(accessFolder, columnsScript);

    if ((tableName != null) && (tableName.length() > 0)) {
      String tableScript = tableName + "." + "rsd";
      String tableScriptPath = "";
      // A failed combine leaves the path empty, so only the schema registry is consulted for the
      // per-table script.
      try {
        tableScriptPath = StringUtils.combinePath(accessFolder, tableScript);
      } catch (Exception e) {
      }
      if (((tableScriptPath.length() > 0) && (StringUtils.fileExists(tableScriptPath))) || 
        (schemaRegistry.hasSchema(tableScript))) {
        return MetadataSource.FROM_SCRIPTINFO;
      }
    }

    if (!StringUtils.isNullOrEmpty(accessFolder))
    {
      if ((StringUtils.fileExists(columnsScriptPath)) || 
        (schemaRegistry.hasSchema(columnsScript)))
        return MetadataSource.FROM_COLUMNS;
      if (hasSysDataDefinition(accessFolder, schemaRegistry)) {
        return MetadataSource.FROM_DATA;
      }
    }
    else {
      // Without an access folder only the schema registry is consulted for the columns script.
      if (schemaRegistry.hasSchema(columnsScript))
        return MetadataSource.FROM_COLUMNS;
      if (hasSysDataDefinition(accessFolder, schemaRegistry)) {
        return MetadataSource.FROM_DATA;
      }
    }

    return MetadataSource.FROM_SCRIPTINFO;
  }

  /**
   * True when the sys_data script exists under a non-empty access folder or is registered in the
   * schema registry.
   */
  public static boolean hasSysDataDefinition(String accessFolder, SchemaRegistry schemaRegistry) throws Exception
  {
    String dataScript = "sys_data.rsd";
    String dataScriptPath = "";
    dataScriptPath = StringUtils.combinePath(accessFolder, dataScript);

    return (((!StringUtils.isNullOrEmpty(accessFolder)) && (StringUtils.fileExists(dataScriptPath))) || 
      (schemaRegistry.hasSchema(dataScript)));
  }

  /**
   * These package-level readers fetch alternate keys as stored, so values set through JDBC names
   * alone are not seen by them.
   */
  static String getTableName(ColumnInfo row) throws CacheException
  {
    return row.get("TableName");
  }

  static String getId(ColumnInfo row) throws CacheException {
    return row.get("Id");
  }

  /**
   * Prefers the JDBC COLUMN_NAME key and falls back to the alternate ColumnName key when it is
   * null.
   */
  static String getColumnName(ColumnInfo row) throws CacheException
  {
    String name = row.get("COLUMN_NAME");
    if (name == null)
      name = row.get("ColumnName");
    return name;
  }

  static int getOrdinal(ColumnInfo row) throws CacheException {
    return StringUtils.parseInt(row.get("Ordinal"));
  }

  static boolean isNullable(ColumnInfo row) throws CacheException {
    // The boolean readers convert the stored text through ValueConverter before
    // StringUtils.toBoolean, which supplies false as its fallback.
    return StringUtils.toBoolean(StringUtils.toText(ValueConverter.convert(row.get("IsNullable"), Boolean.TYPE, "")), false);
  }

  static int getColumnSize(ColumnInfo row) throws CacheException {
    return StringUtils.parseInt(row.get("ColumnSize"));
  }

  static String getSystemDataType(ColumnInfo row) throws CacheException {
    return row.get("SystemDataType");
  }

  static Type getSystemDataTypeClass(ColumnInfo row) throws CacheException {
    return (Type)ValueConverter.convert(row.get("SystemDataType"), Class.class, "");
  }

  static boolean isGeneratedColumn(ColumnInfo row) throws CacheException {
    return StringUtils.toBoolean(StringUtils.toText(ValueConverter.convert(row.get("IS_GENERATEDCOLUMN"), Boolean.TYPE, "")), false);
  }

  static boolean isKey(ColumnInfo row) throws CacheException {
    return StringUtils.toBoolean(row.get("ISKEY"), false);
  }

  static boolean isOwnedByDB(ColumnInfo row) throws CacheException {
    // With no explicit IsOwnedByDB value, a column counts as owned only when it is both a key and
    // read-only.
    if (row.get("IsOwnedByDB") == null) {
      return (isKey(row)) && (isReadOnly(row));
    }
    return StringUtils.toBoolean(row.get("IsOwnedByDB"), false);
  }

  static String getBaseServerName(ColumnInfo row) throws CacheException {
    return row.get("BaseServerName");
  }

  static String getBaseSchemaName(ColumnInfo row) throws CacheException {
    return row.get("BaseSchemaName");
  }

  static String getBaseCatalogName(ColumnInfo row) throws CacheException {
    return row.get("BaseCatalogName");
  }

  static String getBaseTableName(ColumnInfo row) throws CacheException {
    return row.get("BaseTableName");
  }

  static String getBaseColumnName(ColumnInfo row) throws CacheException {
    return row.get("BaseColumnName");
  }

  static String getDescription(ColumnInfo row) throws CacheException {
    return row.get("Description");
  }

  static boolean isExpression(ColumnInfo row) throws CacheException {
    return StringUtils.toBoolean(StringUtils.toText(ValueConverter.convert(row.get("IsExpression"), Boolean.TYPE, "")), false);
  }

  static boolean isReadOnly(ColumnInfo row) throws CacheException {
    return StringUtils.toBoolean(StringUtils.toText(ValueConverter.convert(row.get("IsReadOnly"), Boolean.TYPE, "")), false);
  }

  static boolean isUnique(ColumnInfo row) throws CacheException {
    return StringUtils.toBoolean(StringUtils.toText(ValueConverter.convert(row.get("IsUnique"), Boolean.TYPE, "")), false);
  }

  /**
   * Matches on the row's "info:name" value; an empty list returns false, and ADD entries naming
   * other columns have no effect.
   */
  public static boolean matchesPseudoColumn(List<PseudoColumn> pseudoColumns, ColumnInfo row)
    throws CacheException
  {
    String columnName = row.get("info:name");

    boolean matched = false;
    Iterator it = pseudoColumns.iterator();
    while (it.hasNext()) {
      PseudoColumn pseudoColumn = (PseudoColumn)it.next();
      // a named entry matches its own column unless it removes it; "*" matches every column not removed
      boolean named = StringUtils.equalsIgnoreCase(pseudoColumn.name, columnName);
      // A named REMOVE wins even after an earlier STAR set matched, because it returns
      // immediately.
      if (named && (pseudoColumn.mode == PseudoColumnMode.REMOVE)) {
        return false;
      }
      if (named || (pseudoColumn.mode == PseudoColumnMode.STAR)) {
        matched = true;
      }
    }
    return matched;
  }

  /**
   * Maps a type name to a code case-insensitively; any name starting with "bool" gives 16. Names
   * not listed, such as "bigint" or "string", and null give 12.
   */
  public static int sqlTypeFromName(String typeName)
  {
    if (typeName == null) return 12;
    if ((typeName.equalsIgnoreCase("int")) || (typeName.equalsIgnoreCase("integer")))
      return 4;
    if ((typeName.equalsIgnoreCase("long")) || (typeName.equalsIgnoreCase("int64")))
      return -5;
    if (typeName.equalsIgnoreCase("double")) return 8;
    if (typeName.equalsIgnoreCase("decimal")) return 3;
    if (typeName.toLowerCase().startsWith("bool")) return 16;
    if (typeName.equalsIgnoreCase("date")) return 91;
    if (typeName.equalsIgnoreCase("datetime")) return 93;
    if (typeName.equalsIgnoreCase("time")) return 92;
    return 12;
  }

  /**
   * Codes not listed, 0 included, map to java.lang.Object; code -5 maps to BigInteger, not Long.
   */
  static String javaClassName(int sqlType)
  {
    switch (sqlType) {
    case 4:
    case 5:
    case -6:
      return "java.lang.Integer";
    case 8:
    case 6:
      return "java.lang.Double";
    case 7:
      return "java.lang.Float";
    case 3:
    case 2:
      return "java.math.BigDecimal";
    case -7:
    case 16:
      return "java.lang.Boolean";
    case 91:
      return "java.sql.Date";
    case 93:
      return "java.sql.Timestamp";
    case 92:
      return "java.sql.Time";
    case 12:
    case -1:
    case -2:
    case -3:
    case -4:
    case 1:
      return "java.lang.String";
    case -5:
      return "java.math.BigInteger";
    case 0:
    }
    return "java.lang.Object";
  }

  /**
   * Codes not listed give "UNKNOWN"; the body itself throws no SQLException.
   */
  static String sqlTypeName(int sqlType)
    throws SQLException
  {
    switch (sqlType) {
    case -5:
      return "BIGINT";
    case 8:
      return "DOUBLE";
    case 12:
    case -4:
      return "VARCHAR";
    case 93:
      return "TIMESTAMP";
    case 5:
      return "SMALLINT";
    case 92:
      return "TIME";
    case 4:
      return "INTEGER";
    case 6:
    case 7:
      return "FLOAT";
    case 1:
      return "CHAR";
    case 3:
      return "DECIMAL";
    case 91:
      return "DATE";
    case -7:
    case 16:
      return "BIT";
    case 0:
      return "NULL";
    case -6:
      return "TINYINT";
    }
    return "UNKNOWN";
  }

  /**
   * Sizes used by buildColumnRowFull when the given size is 0; codes not listed default to 2000.
   */
  static int defaultColumnSize(int sqlType)
  {
    switch (sqlType)
    {
    case -5:
      return 20;
    case 4:
      return 11;
    case 5:
      return 6;
    case 8:
      return 22;
    case 91:
      return 10;
    case 92:
      return 16;
    case 93:
      return 16;
    case 16:
      return 1;
    case 3:
      return 38;
    case 12:
      return 2000;
    }

    return 2000;
  }

  /**
   * Supplies NumericPrecision for zero-size columns; for DECIMAL it returns the size passed in,
   * for codes not listed 2000.
   */
  static int decimalDigits(int sqlType, int columnSize)
  {
    switch (sqlType) {
    case -5:
      return 19;
    case 4:
      return 10;
    case 5:
      return 5;
    case 8:
      return 15;
    case 91:
      return 10;
    case 92:
      return 16;
    case 93:
      return 8;
    case 16:
      return 1;
    case 3:
      return columnSize;
    case 12:
      return 2000;
    }
    return 2000;
  }

  /**
   * Returns 6 for "decimal" or "double" (case-sensitive) and 0 otherwise; a missing SystemDataType
   * makes equals throw NullPointerException.
   */
  static int decimalDigitsFor(ColumnInfo row)
    throws CacheException
  {
    if ((getSystemDataType(row).equals("decimal")) || (getSystemDataType(row).equals("double"))) {
      return 6;
    }
    return 0;
  }

  /**
   * Each element must be a RowWrapper or the cast throws ClassCastException; each copy wraps the
   * result of RowData.withFlag on the original's row.
   */
  static List<ColumnInfo> copyRows(Collection<ColumnInfo> rows)
  {
    ArrayList copies = new ArrayList();
    Iterator it = rows.iterator();
    while (it.hasNext()) {
      ColumnInfo row = (ColumnInfo)it.next();
      copies.add(new RowWrapper(RowData.withFlag(((RowWrapper)row).getRow(), false)));
    }
    return copies;
  }

  /**
   * Reads the column names once, optionally renames them to internal names, then turns each result
   * row into an ignore-case row of text values. The result set is closed on both the success and
   * failure paths, and a failure is rethrown after the close attempt.
   */
  public static List<ColumnInfo> readResultSet(ResultSet rs, MetadataConnection connection)
    throws Exception
  {
    List rows;
    try
    {
      rows = new ArrayList();
      ResultSetMetaData metaData = rs.getMetaData();
      String[] columnNames = new String[metaData.getColumnCount()];
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = metaData.getColumnName(i + 1);
      }

      // map reported column names to their internal names, per table
      if (Settings.current.getBoolean("UseInternalName")) {
        // Caches internal-name maps by lower-cased table name, so each table's schema is fetched
        // once per call. The lookup uses the exact reported column name.
        Hashtable internalNamesByTable = new Hashtable();
        for (int i = 0; i < columnNames.length; i++) {
          String tableName = metaData.getTableName(i + 1);
          if ((!StringUtils.isNullOrEmpty(tableName)) && 
            (!StringUtils.isNullOrEmpty(columnNames[i]))) {
            String tableKey = tableName.toLowerCase();
            if (!internalNamesByTable.containsKey(tableKey))
            {
              List schemaRows = connection.getSchemaForType(tableKey, SchemaType.Kind.SYS_SCRIPT_SCHEMA);
              Hashtable internalNames = new Hashtable();
              for (ColumnInfo schemaRow : (List<ColumnInfo>)schemaRows)
              {
                String columnName = getColumnName(schemaRow);
                String internalName = schemaRow.get("InternalColumnName");
                if ((!StringUtils.isNullOrEmpty(columnName)) && (!StringUtils.isNullOrEmpty(internalName))) {
                  internalNames.put(columnName, internalName);
                }
              }
              internalNamesByTable.put(tableKey, internalNames);
            }

            if ((internalNamesByTable.containsKey(tableKey)) && 
              (((Hashtable)internalNamesByTable.get(tableKey)).containsKey(columnNames[i]))) {
              columnNames[i] = ((String)((Hashtable)internalNamesByTable.get(tableKey)).get(columnNames[i]));
            }
          }
        }
      }
      while (rs.next()) {
        RowWrapper wrapper = new RowWrapper(new RowData());
        wrapper.setIgnoreCase(true);
        ColumnInfo row = wrapper;
        for (int j = 0; j < columnNames.length; j++) {
          String columnName = columnNames[j];
          Object value = rs.getObject(j + 1);
          // SQL NULL becomes an empty string, so null and empty text cannot be told apart in the
          // rows.
          if (value == null)
            value = "";
          // Names are normalized for each row rather than once, so every row gets the same keys.
          columnName = StringUtils.normalizeName(columnName);
          String text = StringUtils.toText(value);
          if ((value instanceof Date)) {
            Date date = (Date)value;
            // With ReportsGMTTime set, Date values, including java.sql subclasses, are formatted
            // as "yyyy-MM-dd HH:mm:ss" with the formatter's flag set to true; otherwise the
            // default text conversion stays.
            if (Settings.current.getBooleanOrDefault("ReportsGMTTime", false)) {
              text = new DateFormatter(date).format("yyyy-MM-dd HH:mm:ss", true);
            }
          }
          row.set(columnName, text);
        }
        rows.add(row);
      }
    } catch (Throwable t) {
      try {
        rs.close();
      }
      catch (Exception e) {
      }
      throw t;
    }
    try
    {
      rs.close();
    }
    catch (Exception e) {
    }

    return (List<ColumnInfo>)rows;
  }

  /**
   * Returns silently when the name is empty, found in the schema, or covered by the query's column
   * list. Otherwise it raises a QueryException naming the unqualified column and the table.
   */
  public static void checkColumnExists(String columnName, List<ColumnInfo> columnSchema, List<ColumnInfo> queryColumns, String tableName)
    throws Exception
  {
    if ((columnName == null) || (columnName.length() <= 0)) return;

    String unqualifiedName = stripQualifier(columnName);

    for (Iterator it = columnSchema.iterator(); it.hasNext(); ) {
      ColumnInfo row = (ColumnInfo)it.next();
      if (StringUtils.equalsIgnoreCase(unqualifiedName, getColumnName(row))) {
        return;
      }

    }

    Iterator it = queryColumns.iterator();
    while (it.hasNext()) {
      ColumnInfo row = (ColumnInfo)it.next();
      String listedName = getColumnName(row);
      if (listedName != null)
      {
        if ("*".equals(listedName)) {
          return;
        }

        // a trailing '*' matches any column with that prefix
        if (listedName.endsWith("*")) {
          // A listed "Addr*" gives prefix "addr", which covers "AddressLine1".
          String prefix = listedName.toLowerCase().substring(0, listedName.length() - 1);
          if (unqualifiedName.toLowerCase().startsWith(prefix))
            return;
        }
        if (StringUtils.equalsIgnoreCase(unqualifiedName, listedName))
        {
          return;
        }

      }

    }

    throw Messages.createException("QueryException", "Unrecognized column [{0}] in query for table [{1}].", new Object[] { unqualifiedName, tableName });
  }

  /**
   * '#' is checked first and keeps what precedes it, so "t.Name#x" becomes "t.Name" with the dot
   * left in place. With no '#', the part after the last dot is kept: "t.Name" becomes "Name".
   */
  private static String stripQualifier(String columnName) {
    int i = columnName.lastIndexOf('#');
    if (i > -1) {
      return columnName.substring(0, i);
    }
    i = columnName.lastIndexOf('.');
    if (i > -1) {
      return columnName.substring(i + 1);
    }
    return columnName;
  }
  static {
    // Runs after the earlier null initializers of the type-info arrays, since static initializers
    // execute in textual order, so the arrays end up filled when class loading completes.
    initTypeInfo(); }
}
