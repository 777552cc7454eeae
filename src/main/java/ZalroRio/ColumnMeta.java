package ZalroRio;

/**
 * A MySQL column definition (the Protocol::ColumnDefinition41 fields) and the key under which
 * the column's value is found in a row item (ColumnInfo).
 *
 * The TDS (SQL Server) result writers describe their columns with the same class: made with
 * the no-argument constructor, a column has its name, its TDS type byte in type, its TYPE_INFO
 * length, scale and precision, and whether it is nullable, a key and updatable.
 */
class ColumnMeta {
  // MySQL column types
  static final int TYPE_DECIMAL = 0;
  static final int TYPE_TINY = 1;
  static final int TYPE_SHORT = 2;
  static final int TYPE_LONG = 3;
  static final int TYPE_FLOAT = 4;
  static final int TYPE_DOUBLE = 5;
  static final int TYPE_TIMESTAMP = 7;
  static final int TYPE_LONGLONG = 8;
  static final int TYPE_DATE = 10;
  static final int TYPE_TIME = 11;
  static final int TYPE_DATETIME = 12;
  static final int TYPE_NEWDECIMAL = 246;
  static final int TYPE_BLOB = 252;
  static final int TYPE_VAR_STRING = 253;
  static final int TYPE_STRING = 254;

  // column flags
  static final int NOT_NULL_FLAG = 1;
  static final int PRI_KEY_FLAG = 2;
  static final int UNIQUE_KEY_FLAG = 4;
  static final int BINARY_FLAG = 128;
  static final int AUTO_INCREMENT_FLAG = 512;

  /** utf8_general_ci, the collation of the server's own text columns. */
  static final int UTF8_CHARSET = 33;
  /** The "binary" collation of numeric and date columns. */
  static final int BINARY_CHARSET = 63;

  private final String key;
  private final String table;
  private final String orgTable;
  String name;
  private final String orgName;
  private final int charset;
  int length;
  int type;
  private final int flags;
  private final int decimals;
  // the TDS column's
  int scale;
  int precision;
  boolean nullable;
  boolean keyColumn;
  boolean updatable;

  /** A TDS column; its fields are set one by one. */
  ColumnMeta() {
    this(null, null, null, null, null, 0, 0, 0, 0, 0);
  }

  ColumnMeta(String key, String table, String orgTable, String name, String orgName,
      int charset, int length, int type, int flags, int decimals) {
    this.key = key;
    this.table = table == null ? "" : table;
    this.orgTable = orgTable == null ? "" : orgTable;
    this.name = name == null ? "" : name;
    this.orgName = orgName == null ? "" : orgName;
    this.charset = charset;
    this.length = length;
    this.type = type;
    this.flags = flags;
    this.decimals = decimals;
  }

  /** A text column of the server's own result sets: the key is the row key, name the label. */
  static ColumnMeta text(String key, String name) {
    return new ColumnMeta(key, "", "", name, key, UTF8_CHARSET, 192, TYPE_VAR_STRING, 0, 0);
  }

  /** An integer column of the server's own result sets. */
  static ColumnMeta number(String key, String name) {
    return new ColumnMeta(key, "", "", name, key, BINARY_CHARSET, 21, TYPE_LONGLONG, 0, 0);
  }

  static ColumnMeta copyOf(ColumnMeta m) {
    return new ColumnMeta(m.key, m.table, m.orgTable, m.name, m.orgName, m.charset, m.length,
        m.type, m.flags, m.decimals);
  }

  /** The column under another row key and label (a select-list alias). */
  static ColumnMeta withAlias(ColumnMeta m, String key, String name) {
    return new ColumnMeta(key, m.table, m.orgTable, name, m.orgName, m.charset, m.length,
        m.type, m.flags, m.decimals);
  }

  public String getKey() {
    return key;
  }

  public String getTable() {
    return table;
  }

  public String getOriginalTable() {
    return orgTable;
  }

  public String getName() {
    return name;
  }

  public String getOriginalName() {
    return orgName;
  }

  public int getCharset() {
    return charset;
  }

  public int getLength() {
    return length;
  }

  public int getType() {
    return type;
  }

  public int getFlags() {
    return flags;
  }

  public int getDecimals() {
    return decimals;
  }
}
