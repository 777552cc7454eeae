package ZalroRio;

import java.math.BigDecimal;
import java.util.List;

/**
 * Converts the driver's text values (item attributes, properties, options) to typed values.
 * BoolParser, BooleanParser and Converter are the same helper under other names.
 */
public class ValueConverter {

  /** True for "true", "yes", "on" and "1" (any case, surrounding spaces ignored); false otherwise, null included. */
  public static boolean toBoolean(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
  }

  /** The integer the text holds; text that is not an integer throws a CacheException. */
  public static int toInt(String value) {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      throw new CacheException("ValueConverter", "Invalid integer value [" + value + "].");
    }
  }

  /**
   * The Java class for a type name: the script type names (string, int, long, double, decimal,
   * bool, date, datetime, time...) or a class name.
   */
  public static Class<?> toClass(String typeName) {
    String t = typeName == null ? "" : typeName.trim().toLowerCase();
    switch (t) {
      case "":
      case "string":
      case "varchar":
      case "text":
        return String.class;
      case "int":
      case "integer":
      case "int32":
      case "smallint":
      case "tinyint":
        return Integer.class;
      case "long":
      case "int64":
      case "bigint":
        return Long.class;
      case "double":
      case "float":
      case "real":
        return Double.class;
      case "decimal":
      case "numeric":
        return BigDecimal.class;
      case "bool":
      case "boolean":
      case "bit":
        return Boolean.class;
      case "date":
        return java.sql.Date.class;
      case "datetime":
      case "timestamp":
        return java.sql.Timestamp.class;
      case "time":
        return java.sql.Time.class;
      default:
        try {
          return Class.forName(typeName.trim());
        } catch (ClassNotFoundException e) {
          throw new CacheException("ValueConverter", "Unknown data type [" + typeName + "].");
        }
    }
  }

  /**
   * Converts a value to the type: Boolean, the integer and decimal types, String, Class (a type
   * name, see toClass) and the java.sql date types (read with the format when one is given).
   * Null stays null.
   */
  public static Object convert(Object value, Class<?> type, String format) {
    if (value == null) {
      return null;
    }
    if (type.isInstance(value)) {
      return value;
    }
    String text = StringUtils.toText(value);
    if (type == Boolean.class || type == Boolean.TYPE) {
      return Boolean.valueOf(toBoolean(text));
    }
    if (type == Integer.class || type == Integer.TYPE) {
      return Integer.valueOf(toInt(text));
    }
    if (type == Long.class || type == Long.TYPE) {
      return Long.valueOf(text.trim());
    }
    if (type == Double.class || type == Double.TYPE) {
      return Double.valueOf(text.trim());
    }
    if (type == BigDecimal.class) {
      return new BigDecimal(text.trim());
    }
    if (type == String.class) {
      return text;
    }
    if (type == Class.class) {
      return toClass(text);
    }
    if (java.util.Date.class.isAssignableFrom(type)) {
      DateFormatter date = StringUtils.isNullOrEmpty(format) ? DateFormatter.parse(text) : DateFormatter.parse(text, format);
      long time = date.toDate().getTime();
      if (type == java.sql.Date.class) {
        return new java.sql.Date(time);
      }
      if (type == java.sql.Time.class) {
        return new java.sql.Time(time);
      }
      if (type == java.sql.Timestamp.class) {
        return new java.sql.Timestamp(time);
      }
      return new java.util.Date(time);
    }
    throw new CacheException("ValueConverter", "Cannot convert [" + text + "] to " + type.getName() + ".");
  }

  /** Whether the value is a number, or text that holds one. */
  public static boolean isNumeric(Object value) {
    if (value instanceof Number) {
      return true;
    }
    if (value == null) {
      return false;
    }
    try {
      new BigDecimal(value.toString().trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * The parameter of that name (a leading @ and case are ignored on both sides); for a
   * positional marker (@n, the n-th ?) the n-th parameter when it has no name. Null when none.
   */
  public static Parameter findParameter(List<Parameter> parameters, String name) {
    if (parameters == null || name == null) {
      return null;
    }
    String wanted = name.startsWith("@") ? name.substring(1) : name;
    for (Parameter p : parameters) {
      String pname = p.name == null ? "" : p.name.startsWith("@") ? p.name.substring(1) : p.name;
      if (pname.equalsIgnoreCase(wanted)) {
        return p;
      }
    }
    if (wanted.matches("\\d+")) {
      int index = Integer.parseInt(wanted) - 1;
      if (index >= 0 && index < parameters.size() && StringUtils.isNullOrEmpty(parameters.get(index).name)) {
        return parameters.get(index);
      }
    }
    return null;
  }
}
