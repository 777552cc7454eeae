package ZalroRio;

import java.sql.Types;

/**
 * One column of a cache table definition (KeyInfo): its source name, the name it has in the
 * cache (the column's alias in the query, or its name), its data type, size, key and null
 * flags. BatchProcessor reads the same entries as KeyInfoEntry.
 */
public class ColumnDefinition {
  public String name;
  public String cacheName;
  public String dataType;
  public boolean isKey;
  public int size;
  public boolean nullable = true;
  public String defaultValue;
  public boolean autoIncrement;

  public ColumnDefinition(String name, String dataType, int size, boolean isKey) {
    this.name = name;
    this.dataType = dataType;
    this.size = size;
    this.isKey = isKey;
  }

  public String getName() {
    return name;
  }

  public String getCacheName() {
    return StringUtils.isNullOrEmpty(cacheName) ? name : cacheName;
  }

  public String getSize() {
    return String.valueOf(size);
  }

  public boolean isKey() {
    return isKey;
  }

  /** The script (RSB) name of the data type: string, int, long, double, decimal... */
  public String getRsbDataType() {
    return rsbTypeOf(dataType);
  }

  /** The java.sql.Types code of the data type. */
  public int getSqlType() {
    return sqlTypeOf(getRsbDataType());
  }

  /**
   * Maps a type name as a script, a CREATE TABLE, a JDBC driver or Java spells it ("VARCHAR(20)",
   * "xs:int", "Boolean", "timestamp"...) to its script name; unknown names are strings.
   */
  public static String rsbTypeOf(String type) {
    if (type == null) {
      return "string";
    }
    String t = type.trim().toLowerCase();
    if (t.startsWith("xs:")) {
      t = t.substring(3);
    }
    if (t.startsWith("java.lang.")) {
      t = t.substring(10);
    }
    int paren = t.indexOf('(');
    if (paren >= 0) {
      t = t.substring(0, paren).trim();
    }
    switch (t) {
      case "int": case "integer": case "int32": case "int16": case "smallint": case "tinyint":
      case "short": case "byte": case "mediumint":
        return "int";
      case "long": case "bigint": case "int64":
        return "long";
      case "double": case "float": case "real": case "double precision": case "float8": case "float4":
      case "binary_double": case "binary_float":
        return "double";
      case "decimal": case "numeric": case "number": case "money": case "bigdecimal":
        return "decimal";
      case "datetime": case "timestamp": case "datetime2": case "smalldatetime": case "timestamptz":
      case "datetimeoffset": case "timestamp with time zone":
        return "datetime";
      case "date":
        return "date";
      case "time":
        return "time";
      case "bool": case "boolean": case "bit":
        return "boolean";
      case "binary": case "varbinary": case "blob": case "bytea": case "image": case "byte[]":
      case "base64binary": case "longvarbinary":
        return "binary";
      default:
        return "string";
    }
  }

  /** The java.sql.Types code of a script type name. */
  public static int sqlTypeOf(String rsbType) {
    switch (rsbTypeOf(rsbType)) {
      case "int": return Types.INTEGER;
      case "long": return Types.BIGINT;
      case "double": return Types.DOUBLE;
      case "decimal": return Types.DECIMAL;
      case "datetime": return Types.TIMESTAMP;
      case "date": return Types.DATE;
      case "time": return Types.TIME;
      case "boolean": return Types.BOOLEAN;
      case "binary": return Types.VARBINARY;
      default: return Types.VARCHAR;
    }
  }
}
