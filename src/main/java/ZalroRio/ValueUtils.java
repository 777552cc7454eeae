package ZalroRio;

import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Value helpers of CsvParser and its filters. compare orders two cell values by the type
 * DataTypeDetector finds for them: numbers by value, dates by time, other text by its
 * characters; a missing (null) cell comes first. The Hashtable caches each value's type for
 * the duration of one read.
 */
class ValueUtils {
  public static boolean isEmpty(String s) {
    return StringUtils.isEmpty(s);
  }

  public static int toInt(Object value) {
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
  }

  public static void requireColumn(String name, Vector headers) throws CacheException {
    if (name == null || !headers.contains(name)) {
      throw new CacheException("CsvParser", "The column '" + name + "' does not exist.");
    }
  }

  public static int compare(String a, String b, Hashtable types) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    String ta = typeOf(a, types);
    String tb = typeOf(b, types);
    if (isNumber(ta) && isNumber(tb)) {
      return Double.compare(toDouble(a), toDouble(b));
    }
    if (ta.equals("datetime") && tb.equals("datetime")) {
      return DateFormatter.parse(a).toDate().compareTo(DateFormatter.parse(b).toDate());
    }
    return a.compareTo(b);
  }

  private static String typeOf(String value, Hashtable types) {
    String type = (String) types.get(value);
    if (type == null) {
      type = new DataTypeDetector(value).detectType(value);
      types.put(value, type);
    }
    return type;
  }

  private static boolean isNumber(String type) {
    return type.equals("integer") || type.equals("double");
  }

  private static double toDouble(String value) {
    char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    return Double.parseDouble(value.replace(separator, '.'));
  }
}
