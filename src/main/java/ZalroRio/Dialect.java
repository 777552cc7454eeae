package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL dialect of one database: how identifiers are quoted and which type names it knows,
 * and the rendering of the driver's own SQL (identifiers in [brackets], LIMIT n [OFFSET m]) into
 * it. Dialect.current is the dialect of the in-memory engine (SQLite), whose rendering options
 * are the driver's own syntax.
 */
public class Dialect {
  public static final String GENERIC = "Generic";
  public static final String MYSQL = "MySQL";
  public static final String SQLSERVER = "SQLServer";
  public static final String DERBY = "Derby";
  public static final String ORACLE = "Oracle";
  public static final String POSTGRESQL = "PostgreSQL";
  public static final String SQLITE = "SQLite";

  /** Default length of a string column whose size is not known. */
  public static final int DEFAULT_STRING_SIZE = 2000;

  public static Dialect current = new Dialect(SQLITE);

  static {
    current.setOptions(Replacement.DEFAULT);
  }

  private final String name;
  private final DateTimeSettings dateTimeSettings = new DateTimeSettings();
  private Replacement options;
  private boolean upperCaseIdentifiers;
  private boolean lowerCaseIdentifiers;

  public Dialect(String name) {
    this.name = name;
  }

  /**
   * The dialect of a cache connection. Generic takes it from the driver class and the connection
   * string, and stays Generic (ANSI SQL) for a database it does not know.
   */
  public static Dialect forConnection(DriverType type, String driver, String url) {
    if (type != null && type != DriverType.Generic) {
      return new Dialect(type.name());
    }
    String d = (driver == null ? "" : driver).toLowerCase();
    String u = (url == null ? "" : url).toLowerCase();
    if (u.startsWith("jdbc:derby:") || d.startsWith("org.apache.derby")) {
      return new Dialect(DERBY);
    }
    if (u.startsWith("jdbc:sqlite:") || d.equals("org.sqlite.jdbc")) {
      return new Dialect(SQLITE);
    }
    if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:") || d.contains("mysql") || d.contains("mariadb")) {
      return new Dialect(MYSQL);
    }
    if (u.startsWith("jdbc:postgresql:") || d.startsWith("org.postgresql")) {
      return new Dialect(POSTGRESQL);
    }
    if (u.startsWith("jdbc:sqlserver:") || u.startsWith("jdbc:jtds:") || d.contains("sqlserver") || d.contains("jtds")) {
      return new Dialect(SQLSERVER);
    }
    if (u.startsWith("jdbc:oracle:") || d.startsWith("oracle.")) {
      return new Dialect(ORACLE);
    }
    return new Dialect(GENERIC);
  }

  public String getName() {
    return name;
  }

  public DateTimeSettings getDateTimeSettings() {
    return dateTimeSettings;
  }

  public void setOptions(Replacement options) {
    this.options = options;
  }

  public Replacement getDialectOptions() {
    return options;
  }

  /** Identifiers are stored in upper (or lower) case: they are quoted in that case. */
  public void setIdentifierCase(boolean upper, boolean lower) {
    this.upperCaseIdentifiers = upper;
    this.lowerCaseIdentifiers = lower;
  }

  /** A table name pattern for String.format, quoted as the driver's SQL quotes it. */
  public String getTableNameFormat() {
    return "[%s]";
  }

  /** Quotes an identifier. */
  public String quote(String identifier) {
    if (upperCaseIdentifiers) {
      identifier = identifier.toUpperCase();
    } else if (lowerCaseIdentifiers) {
      identifier = identifier.toLowerCase();
    }
    switch (name) {
      case MYSQL:
        return "`" + identifier.replace("`", "``") + "`";
      case SQLSERVER:
        return "[" + identifier.replace("]", "]]") + "]";
      default:
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
  }

  /** The column type for a script type name ("string", "int", "datetime"...) and size. */
  public String getTypeName(String type, int size) {
    return getTypeName(type, size, false);
  }

  /** The column type, as for getTypeName, of a key column (which some databases keep short). */
  public String getTypeName(String type, int size, boolean key) {
    String rsb = ColumnDefinition.rsbTypeOf(type);
    switch (rsb) {
      case "int":
        return name.equals(ORACLE) ? "NUMBER(10)" : name.equals(MYSQL) ? "INT" : "INTEGER";
      case "long":
        return name.equals(ORACLE) ? "NUMBER(19)" : "BIGINT";
      case "double":
        switch (name) {
          case MYSQL: return "DOUBLE";
          case SQLSERVER: return "FLOAT";
          case ORACLE: return "BINARY_DOUBLE";
          case SQLITE: return "REAL";
          default: return "DOUBLE PRECISION";
        }
      case "decimal":
        switch (name) {
          case ORACLE: return "NUMBER";
          case DERBY: return "DECIMAL(31,10)";
          case POSTGRESQL: case SQLITE: return "NUMERIC";
          default: return "DECIMAL(38,10)";
        }
      case "datetime":
        return withDateTimeDefaults(name.equals(MYSQL) || name.equals(SQLITE) ? "DATETIME"
            : name.equals(SQLSERVER) ? "DATETIME2" : "TIMESTAMP");
      case "date":
        return "DATE";
      case "time":
        return name.equals(ORACLE) ? "TIMESTAMP" : "TIME";
      case "boolean":
        return name.equals(SQLSERVER) ? "BIT" : name.equals(ORACLE) ? "NUMBER(1)" : "BOOLEAN";
      case "binary":
        switch (name) {
          case MYSQL: return "LONGBLOB";
          case SQLSERVER: return "VARBINARY(MAX)";
          case POSTGRESQL: return "BYTEA";
          default: return "BLOB";
        }
      default:
        return getStringType(size <= 0 ? DEFAULT_STRING_SIZE : size, key);
    }
  }

  private String getStringType(int size, boolean key) {
    switch (name) {
      case MYSQL:
        // Rows are limited to 64 KB: longer strings are TEXT, which cannot be a key.
        return size <= 255 || key ? "VARCHAR(" + Math.min(size, 255) + ")" : size <= 16383 ? "TEXT" : "LONGTEXT";
      case SQLSERVER:
        return key ? "NVARCHAR(" + Math.min(size, 450) + ")" : size <= 4000 ? "NVARCHAR(" + size + ")" : "NVARCHAR(MAX)";
      case ORACLE:
        return size <= 4000 || key ? "VARCHAR2(" + Math.min(size, 4000) + " CHAR)" : "NCLOB";
      case DERBY:
        return size <= 32672 || key ? "VARCHAR(" + Math.min(size, 32672) + ")" : "LONG VARCHAR";
      case POSTGRESQL:
        return size <= 10485760 ? "VARCHAR(" + size + ")" : "TEXT";
      default:
        return "VARCHAR(" + size + ")";
    }
  }

  /** The type of a text column of any length. */
  public String getTextType() {
    switch (name) {
      case MYSQL: return "LONGTEXT";
      case SQLSERVER: return "NVARCHAR(MAX)";
      case ORACLE: return "NCLOB";
      case DERBY: return "LONG VARCHAR";
      case POSTGRESQL: case SQLITE: return "TEXT";
      default: return "CLOB";
    }
  }

  private String withDateTimeDefaults(String type) {
    if (dateTimeSettings.autoCreateDateTime) {
      type += " DEFAULT CURRENT_TIMESTAMP";
    }
    if (dateTimeSettings.autoUpdateDateTime && name.equals(MYSQL)) {
      type += " ON UPDATE CURRENT_TIMESTAMP";
    }
    return type;
  }

  /** Renders a command of the driver's SQL in this dialect. */
  public String translate(NameUtils command) {
    return translate(command.getText());
  }

  /** Renders a command: quoted, as translate does; unquoted, with the brackets taken away. */
  public String render(NameUtils command, boolean quoted) {
    return quoted ? translate(command) : renderText(command.getText(), false);
  }

  /**
   * Renders the driver's SQL in this dialect: [identifier] becomes a quoted identifier, and a
   * trailing LIMIT n [OFFSET m] the dialect's row limit. Literals and comments stay as written.
   */
  public String translate(String sql) {
    return renderText(sql, true);
  }

  private String renderText(String sql, boolean quoted) {
    if (sql == null) {
      return null;
    }
    StringBuilder out = new StringBuilder();
    List<int[]> topWords = new ArrayList<>();
    int depth = 0;
    int i = 0;
    int n = sql.length();
    while (i < n) {
      char ch = sql.charAt(i);
      if (ch == '\'' || ch == '"' || ch == '`') {
        int end = closing(sql, i, ch);
        out.append(sql, i, end);
        i = end;
      } else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
        int end = sql.indexOf('\n', i);
        end = end < 0 ? n : end;
        out.append(sql, i, end);
        i = end;
      } else if (ch == '[') {
        StringBuilder id = new StringBuilder();
        int j = i + 1;
        while (j < n) {
          char c = sql.charAt(j);
          if (c == ']') {
            if (j + 1 < n && sql.charAt(j + 1) == ']') {
              id.append(']');
              j += 2;
              continue;
            }
            break;
          }
          id.append(c);
          j++;
        }
        out.append(quoted ? quote(id.toString()) : id.toString());
        i = Math.min(j + 1, n);
      } else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '@' || ch == '?') {
        int j = i;
        while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'
            || sql.charAt(j) == '@' || sql.charAt(j) == '?' || sql.charAt(j) == '.')) {
          j++;
        }
        if (depth == 0) {
          topWords.add(new int[] {out.length(), out.length() + (j - i)});
        }
        out.append(sql, i, j);
        i = j;
      } else {
        if (ch == '(') {
          depth++;
        } else if (ch == ')') {
          depth--;
        }
        out.append(ch);
        i++;
      }
    }
    return rewriteLimit(out.toString(), topWords);
  }

  private static int closing(String sql, int start, char quote) {
    int i = start + 1;
    while (i < sql.length()) {
      if (sql.charAt(i) == quote) {
        if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return sql.length();
  }

  /** Turns a trailing top-level "LIMIT n [OFFSET m]" into the dialect's form. */
  private String rewriteLimit(String sql, List<int[]> words) {
    if (name.equals(MYSQL) || name.equals(POSTGRESQL) || name.equals(SQLITE) || name.equals(GENERIC)) {
      return sql;
    }
    int count = words.size();
    String limit = null;
    String offset = null;
    int start;
    if (count >= 4 && word(sql, words, count - 4).equalsIgnoreCase("LIMIT")
        && word(sql, words, count - 2).equalsIgnoreCase("OFFSET")) {
      start = words.get(count - 4)[0];
      limit = word(sql, words, count - 3);
      offset = word(sql, words, count - 1);
    } else if (count >= 2 && word(sql, words, count - 2).equalsIgnoreCase("LIMIT")) {
      start = words.get(count - 2)[0];
      limit = word(sql, words, count - 1);
    } else {
      return sql;
    }
    if (!sql.substring(words.get(count - 1)[1]).trim().replace(";", "").isEmpty()) {
      return sql;
    }
    StringBuilder sb = new StringBuilder(sql.substring(0, start).trim());
    if (name.equals(SQLSERVER) && !hasTopLevel(sql, words, "ORDER")) {
      sb.append(" ORDER BY (SELECT NULL)");
    }
    sb.append(" OFFSET ").append(offset == null ? "0" : offset).append(" ROWS FETCH NEXT ").append(limit)
        .append(" ROWS ONLY");
    return sb.toString();
  }

  private static String word(String sql, List<int[]> words, int index) {
    int[] w = words.get(index);
    return sql.substring(w[0], w[1]);
  }

  private static boolean hasTopLevel(String sql, List<int[]> words, String keyword) {
    for (int k = 0; k < words.size(); k++) {
      if (word(sql, words, k).equalsIgnoreCase(keyword)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the dialect's ALTER TABLE can drop a column. */
  public boolean canDropColumns() {
    return !name.equals(SQLITE) && !name.equals(GENERIC);
  }

  /** Whether the dialect's ALTER TABLE can add a column. */
  public boolean canAddColumns() {
    return true;
  }

  /** Whether the dialect's JDBC metadata gives the declared sizes of string columns. */
  public boolean supportsColumnSizes() {
    return !name.equals(SQLITE);
  }

  /** The DDL that renames a table. */
  public String getRenameTableSql(String from, String to) {
    switch (name) {
      case MYSQL:
      case DERBY:
        return "RENAME TABLE " + quote(from) + " TO " + quote(to);
      case SQLSERVER:
        return "EXEC sp_rename '" + from.replace("'", "''") + "', '" + to.replace("'", "''") + "'";
      default:
        return "ALTER TABLE " + quote(from) + " RENAME TO " + quote(to);
    }
  }

  /** Whether an auto-update/auto-create default goes on the datetime columns the cache creates. */
  public static class DateTimeSettings {
    private boolean autoUpdateDateTime;
    private boolean autoCreateDateTime;

    public void setAutoUpdateDateTime(boolean value) {
      this.autoUpdateDateTime = value;
    }

    public void setAutoCreateDateTime(boolean value) {
      this.autoCreateDateTime = value;
    }
  }
}
