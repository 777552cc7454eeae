package ZalroRio;

/**
 * Maps the driver's data type names (the scripts' string, int, long, datetime... and the
 * JDBC names VARCHAR, INTEGER, BIGINT, TIMESTAMP...) to MySQL column types.
 */
class TypeMapper {

  private static String normalize(String typeName) {
    String t = typeName == null ? "" : typeName.trim().toLowerCase();
    int paren = t.indexOf('(');
    return paren >= 0 ? t.substring(0, paren).trim() : t;
  }

  /** The MySQL protocol type code of a driver type (253 VAR_STRING when unknown). */
  static int typeCode(String typeName) {
    switch (normalize(typeName)) {
      case "bool": case "boolean": case "bit": case "tinyint": case "byte":
        return ColumnMeta.TYPE_TINY;
      case "short": case "smallint":
        return ColumnMeta.TYPE_SHORT;
      case "int": case "integer":
        return ColumnMeta.TYPE_LONG;
      case "long": case "bigint":
        return ColumnMeta.TYPE_LONGLONG;
      case "float": case "real":
        return ColumnMeta.TYPE_FLOAT;
      case "double":
        return ColumnMeta.TYPE_DOUBLE;
      case "decimal": case "numeric": case "money":
        return ColumnMeta.TYPE_NEWDECIMAL;
      case "date":
        return ColumnMeta.TYPE_DATE;
      case "time":
        return ColumnMeta.TYPE_TIME;
      case "datetime": case "timestamp":
        return ColumnMeta.TYPE_DATETIME;
      case "binary": case "varbinary": case "blob":
        return ColumnMeta.TYPE_BLOB;
      default:
        return ColumnMeta.TYPE_VAR_STRING;
    }
  }

  /**
   * The INFORMATION_SCHEMA DATA_TYPE of a driver type; precisionScale receives the numeric
   * precision and scale, -1 where they do not apply.
   */
  static String dataTypeName(String typeName, int[] precisionScale) {
    int precision = -1;
    int scale = -1;
    String name;
    switch (typeCode(typeName)) {
      case ColumnMeta.TYPE_TINY: name = "tinyint"; precision = 3; scale = 0; break;
      case ColumnMeta.TYPE_SHORT: name = "smallint"; precision = 5; scale = 0; break;
      case ColumnMeta.TYPE_LONG: name = "int"; precision = 10; scale = 0; break;
      case ColumnMeta.TYPE_LONGLONG: name = "bigint"; precision = 19; scale = 0; break;
      case ColumnMeta.TYPE_FLOAT: name = "float"; precision = 12; break;
      case ColumnMeta.TYPE_DOUBLE: name = "double"; precision = 22; break;
      case ColumnMeta.TYPE_NEWDECIMAL: name = "decimal"; precision = 18; scale = 4; break;
      case ColumnMeta.TYPE_DATE: name = "date"; break;
      case ColumnMeta.TYPE_TIME: name = "time"; break;
      case ColumnMeta.TYPE_DATETIME: name = "datetime"; break;
      case ColumnMeta.TYPE_BLOB: name = "blob"; break;
      default: name = "varchar";
    }
    if (precisionScale != null && precisionScale.length >= 2) {
      precisionScale[0] = precision;
      precisionScale[1] = scale;
    }
    return name;
  }

  /** The COLUMN_TYPE / SHOW COLUMNS type of a driver type: varchar(size), int(11), datetime... */
  static String columnType(String typeName, int size, Boolean unsigned) {
    String suffix = Boolean.TRUE.equals(unsigned) ? " unsigned" : "";
    switch (typeCode(typeName)) {
      case ColumnMeta.TYPE_TINY: return "tinyint(1)" + suffix;
      case ColumnMeta.TYPE_SHORT: return "smallint(6)" + suffix;
      case ColumnMeta.TYPE_LONG: return "int(11)" + suffix;
      case ColumnMeta.TYPE_LONGLONG: return "bigint(20)" + suffix;
      case ColumnMeta.TYPE_FLOAT: return "float" + suffix;
      case ColumnMeta.TYPE_DOUBLE: return "double" + suffix;
      case ColumnMeta.TYPE_NEWDECIMAL: return "decimal(18,4)" + suffix;
      case ColumnMeta.TYPE_DATE: return "date";
      case ColumnMeta.TYPE_TIME: return "time";
      case ColumnMeta.TYPE_DATETIME: return "datetime";
      case ColumnMeta.TYPE_BLOB: return "blob";
      default: return "varchar(" + (size > 0 ? size : 255) + ")";
    }
  }
}
