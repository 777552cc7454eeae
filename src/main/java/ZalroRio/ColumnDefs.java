package ZalroRio;

/**
 * The columns of the result sets the command handler builds itself (SHOW ..., system
 * variables and functions, INFORMATION_SCHEMA tables). Each column's key is the row key the
 * handler puts its value under; its name is the label the client sees.
 */
class ColumnDefs {
  static final ColumnMeta[] SYSTEM_FUNCTION_COLUMNS = {
    ColumnMeta.number(SystemFunctionResolver.CONNECTION_ID, SystemFunctionResolver.CONNECTION_ID + "()"),
  };

  static final ColumnMeta[] CHARSET_COLUMNS = {
    ColumnMeta.text("CHARSET", "Charset"),
    ColumnMeta.text("DESCRIPTION", "Description"),
    ColumnMeta.text("DEFAULT_COLLATION", "Default collation"),
    ColumnMeta.number("MAXLEN", "Maxlen"),
  };

  static final ColumnMeta[] COLLATION_COLUMNS = {
    ColumnMeta.text("COLLATION", "Collation"),
    ColumnMeta.text("CHARSET", "Charset"),
    ColumnMeta.number("ID", "Id"),
    ColumnMeta.text("DEFAULT", "Default"),
    ColumnMeta.text("COMPILED", "Compiled"),
    ColumnMeta.number("SORTLEN", "Sortlen"),
  };

  /** SHOW INDEX (and SHOW PROCEDURE STATUS, which lists nothing). */
  static final ColumnMeta[] STATUS_LIST_COLUMNS = {
    ColumnMeta.text("table", "Table"),
    ColumnMeta.number("non_unique", "Non_unique"),
    ColumnMeta.text("key_name", "Key_name"),
    ColumnMeta.number("seq_in_index", "Seq_in_index"),
    ColumnMeta.text("column_name", "Column_name"),
    ColumnMeta.text("collation", "Collation"),
    ColumnMeta.number("cardinality", "Cardinality"),
    ColumnMeta.number("sub_part", "Sub_part"),
    ColumnMeta.text("packed", "Packed"),
    ColumnMeta.text("null", "Null"),
    ColumnMeta.text("index_type", "Index_type"),
    ColumnMeta.text("comment", "Comment"),
  };

  static final ColumnMeta[] STATUS_COLUMNS = {
    ColumnMeta.text("VARIABLE_NAME", "Variable_name"),
    ColumnMeta.text("VALUE", "Value"),
  };

  static final ColumnMeta[] GLOBAL_STATUS_COLUMNS = STATUS_COLUMNS;

  static final ColumnMeta[] VARIABLE_COLUMNS = STATUS_COLUMNS;

  static final ColumnMeta[] PROCESS_COLUMNS = {
    ColumnMeta.number("ID", "Id"),
    ColumnMeta.text("USER", "User"),
    ColumnMeta.text("HOST", "Host"),
    ColumnMeta.text("DB", "db"),
    ColumnMeta.text("COMMAND", "Command"),
    ColumnMeta.number("TIME", "Time"),
    ColumnMeta.text("STATE", "State"),
    ColumnMeta.text("INFO", "Info"),
  };

  static final ColumnMeta[] CREATE_TABLE_COLUMNS = {
    ColumnMeta.text("TABLE", "Table"),
    ColumnMeta.text("CREATE_TABLE", "Create Table"),
  };

  /** SHOW TABLE STATUS style details (the rows listTableDetails builds). */
  static final ColumnMeta[] TABLE_DETAIL_COLUMNS = {
    ColumnMeta.text("NAME", "Name"),
    ColumnMeta.text("ENGINE", "Engine"),
    ColumnMeta.text("COMMENT", "Comment"),
  };

  /** No columns: the session answers such a result with OK. */
  static final ColumnMeta[] EMPTY_COLUMNS = {};

  private static final String[][] INFORMATION_SCHEMA = {
    {"TABLES", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE", "ENGINE", "#VERSION",
      "ROW_FORMAT", "#TABLE_ROWS", "#AVG_ROW_LENGTH", "#DATA_LENGTH", "#MAX_DATA_LENGTH",
      "#INDEX_LENGTH", "#DATA_FREE", "#AUTO_INCREMENT", "CREATE_TIME", "UPDATE_TIME",
      "CHECK_TIME", "TABLE_COLLATION", "CHECKSUM", "CREATE_OPTIONS", "TABLE_COMMENT"},
    {"VIEWS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "VIEW_DEFINITION", "CHECK_OPTION",
      "IS_UPDATABLE", "DEFINER", "SECURITY_TYPE", "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION"},
    {"COLUMNS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "COLUMN_NAME", "#ORDINAL_POSITION",
      "COLUMN_DEFAULT", "IS_NULLABLE", "DATA_TYPE", "#CHARACTER_MAXIMUM_LENGTH",
      "#CHARACTER_OCTET_LENGTH", "#NUMERIC_PRECISION", "#NUMERIC_SCALE", "CHARACTER_SET_NAME",
      "COLLATION_NAME", "COLUMN_TYPE", "COLUMN_KEY", "EXTRA", "PRIVILEGES", "COLUMN_COMMENT"},
    {"STATISTICS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "#NON_UNIQUE", "INDEX_SCHEMA",
      "INDEX_NAME", "#SEQ_IN_INDEX", "COLUMN_NAME", "COLLATION", "#CARDINALITY", "#SUB_PART",
      "PACKED", "NULLABLE", "INDEX_TYPE", "COMMENT"},
    {"SCHEMATA", "CATALOG_NAME", "SCHEMA_NAME", "DEFAULT_CHARACTER_SET_NAME",
      "DEFAULT_COLLATION_NAME", "SQL_PATH"},
  };

  /** The column of a SELECT @@name: the row key is the name, the label @@name. */
  static ColumnMeta[] forVariable(String name) {
    String label = name != null && name.startsWith("@") ? name : "@@" + name;
    return new ColumnMeta[] {ColumnMeta.text(name, label)};
  }

  /** The column of a SELECT FUNC(): the row key is the name, the label FUNC(). */
  static ColumnMeta[] forFunction(String name) {
    return new ColumnMeta[] {ColumnMeta.text(name, name + "()")};
  }

  /** A single text column. */
  static ColumnMeta[] forNames(String key, String name, String originalName) {
    return new ColumnMeta[] {
      new ColumnMeta(key, "", "", name, originalName, ColumnMeta.UTF8_CHARSET, 192,
          ColumnMeta.TYPE_VAR_STRING, 0, 0)
    };
  }

  /** SHOW [FULL] COLUMNS. */
  static ColumnMeta[] tableColumns(boolean full) {
    if (full) {
      return new ColumnMeta[] {
        ColumnMeta.text("FIELD", "Field"), ColumnMeta.text("TYPE", "Type"),
        ColumnMeta.text("COLLATION", "Collation"), ColumnMeta.text("NULL", "Null"),
        ColumnMeta.text("KEY", "Key"), ColumnMeta.text("DEFAULT", "Default"),
        ColumnMeta.text("EXTRA", "Extra"), ColumnMeta.text("PRIVILEGES", "Privileges"),
        ColumnMeta.text("COMMENT", "Comment"),
      };
    }
    return new ColumnMeta[] {
      ColumnMeta.text("FIELD", "Field"), ColumnMeta.text("TYPE", "Type"),
      ColumnMeta.text("NULL", "Null"), ColumnMeta.text("KEY", "Key"),
      ColumnMeta.text("DEFAULT", "Default"), ColumnMeta.text("EXTRA", "Extra"),
    };
  }

  /** SHOW [FULL] TABLES: the table name column (Tables_in_db), and Table_type when full. */
  static ColumnMeta[] tableListColumns(boolean full, String key, String name, String originalName) {
    ColumnMeta table = forNames(key, name, originalName)[0];
    if (!full) {
      return new ColumnMeta[] {table};
    }
    return new ColumnMeta[] {table, ColumnMeta.text("TABLE_TYPE", "Table_type")};
  }

  /** The columns of an INFORMATION_SCHEMA table, or null when it is not one the server has. */
  static ColumnMeta[] forTable(String table) {
    for (String[] def : INFORMATION_SCHEMA) {
      if (def[0].equalsIgnoreCase(table)) {
        ColumnMeta[] columns = new ColumnMeta[def.length - 1];
        for (int i = 1; i < def.length; i++) {
          boolean number = def[i].startsWith("#");
          String name = number ? def[i].substring(1) : def[i];
          columns[i - 1] = new ColumnMeta(name, def[0], def[0], name, name,
              number ? ColumnMeta.BINARY_CHARSET : ColumnMeta.UTF8_CHARSET, number ? 21 : 192,
              number ? ColumnMeta.TYPE_LONGLONG : ColumnMeta.TYPE_VAR_STRING, 0, 0);
        }
        return columns;
      }
    }
    return null;
  }
}
