package ZalroRio;

import java.util.Vector;
import java.util.function.Function;

/**
 * Applies a statement's filter (the parsed WHERE / LIKE criteria: Comparison and
 * LogicalCriteria) to the rows and names the command handler lists itself.
 *
 * A comparison names its column in left.text; one without a column (SHOW ... LIKE 'pattern')
 * is applied to the row's key column. Comparisons of text are case-insensitive, as MySQL's
 * default collation; LIKE takes % and _ (with \ as the escape). A null filter matches all.
 */
class FilterUtil {

  /** Adds to the result the names the filter matches (each name is its row's only value). */
  static void filterNames(String[] names, Criteria criteria, Vector result) {
    for (int i = 0; names != null && i < names.length; i++) {
      String name = names[i];
      if (evaluate(criteria, column -> name)) {
        result.add(name);
      }
    }
  }

  static boolean matchesRow(Criteria criteria, ColumnInfo row, String key) {
    return matches(criteria, row, key);
  }

  static boolean matches(Criteria criteria, ColumnInfo row, String key) {
    return evaluate(criteria, column -> row.getFirstValue(column == null ? key : column));
  }

  /** The rows the filter matches (all of them when it is null); key names the row's listed name. */
  static Vector filterRows(Vector rows, Criteria criteria, String key) {
    if (criteria != null && rows != null) {
      rows.removeIf(row -> !matches(criteria, (ColumnInfo) row, key));
    }
    return rows;
  }

  /** Adds to the result the rows whose key value matches the LIKE pattern (all when it is null). */
  static void selectRows(ColumnInfo[] rows, String key, String pattern, Vector result) {
    for (int i = 0; rows != null && i < rows.length; i++) {
      if (pattern == null || like(rows[i].getFirstValue(key), pattern)) {
        result.add(rows[i]);
      }
    }
  }

  /**
   * The value the filter compares the column with by "=" (TABLE_NAME = 'x' gives x), or null
   * when it does not; a system function (DATABASE()) is evaluated for the session.
   */
  static String filterValue(Criteria criteria, String column, PropertyBag session) {
    if (criteria instanceof LogicalCriteria) {
      LogicalCriteria logical = (LogicalCriteria) criteria;
      if (logical.operator != OperatorType.And) {
        return null;
      }
      String value = filterValue(logical.left, column, session);
      return value != null ? value : filterValue(logical.right, column, session);
    }
    if (criteria instanceof Comparison) {
      Comparison comparison = (Comparison) criteria;
      if ("=".equals(comparison.operator) && comparison.left != null
          && column.equalsIgnoreCase(comparison.left.text)) {
        return valueOf(comparison, session);
      }
    }
    return null;
  }

  private static String valueOf(Comparison comparison, PropertyBag session) {
    if (comparison.function != null) {
      if (session != null && SystemFunctionResolver.isSystemFunction(comparison.function.name)) {
        return SystemFunctionResolver.evaluate(comparison.function.name, session);
      }
      return null;
    }
    return comparison.value == null ? null : comparison.value.text;
  }

  private static boolean evaluate(Criteria criteria, Function<String, String> row) {
    if (criteria == null) {
      return true;
    }
    if (criteria instanceof LogicalCriteria) {
      LogicalCriteria logical = (LogicalCriteria) criteria;
      boolean left = evaluate(logical.left, row);
      if (logical.operator == OperatorType.Or) {
        return left || evaluate(logical.right, row);
      }
      return left && evaluate(logical.right, row);
    }
    Comparison comparison = (Comparison) criteria;
    String column = comparison.left == null || StringUtils.isEmpty(comparison.left.text)
        ? null : comparison.left.text;
    String actual = row.apply(column);
    String operator = comparison.operator == null ? "" : comparison.operator.toUpperCase();
    if (operator.equals("IS") || operator.equals("IS NOT")) {
      return (actual == null) == operator.equals("IS");
    }
    if (operator.equals("IN") || operator.equals("NOT IN")) {
      boolean found = false;
      if (comparison.value instanceof ValueList) {
        ValueList list = (ValueList) comparison.value;
        for (int i = 0; i < list.size() && !found; i++) {
          found = actual != null && compare(actual, list.get(i).text) == 0;
        }
      }
      return found == operator.equals("IN");
    }
    String expected = valueOf(comparison, null);
    if (actual == null || expected == null) {
      return false;
    }
    switch (operator) {
      case "LIKE": return like(actual, expected);
      case "NOT LIKE": return !like(actual, expected);
      case "=": return compare(actual, expected) == 0;
      case "!=": case "<>": return compare(actual, expected) != 0;
      case "<": return compare(actual, expected) < 0;
      case "<=": return compare(actual, expected) <= 0;
      case ">": return compare(actual, expected) > 0;
      case ">=": return compare(actual, expected) >= 0;
      default:
        throw new SqlException(2, Messages.format("Operator {0} not supported", comparison.operator));
    }
  }

  /** Numbers compare as numbers, other values as text, case-insensitively. */
  private static int compare(String a, String b) {
    try {
      return new java.math.BigDecimal(a.trim()).compareTo(new java.math.BigDecimal(b.trim()));
    } catch (NumberFormatException ex) {
      return a.compareToIgnoreCase(b);
    }
  }

  /** SQL LIKE: % any run of characters, _ one character, \ escapes; case-insensitive. */
  static boolean like(String value, String pattern) {
    if (value == null || pattern == null) {
      return false;
    }
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\\' && i + 1 < pattern.length()) {
        regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
      }
    }
    return java.util.regex.Pattern.compile(regex.toString(),
        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.DOTALL)
        .matcher(value).matches();
  }
}
