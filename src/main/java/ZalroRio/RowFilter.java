package ZalroRio;

import java.util.Hashtable;

/**
 * A condition on one column of CsvParser's rows: the cell compared with a value by one of
 * =, !=, <, <=, >, >= (type-aware, see ValueUtils.compare). A missing cell matches nothing.
 */
class RowFilter {
  private final int columnIndex;
  private final String operator;
  private final String value;

  public RowFilter(int columnIndex, String operator, String value) {
    this.columnIndex = columnIndex;
    this.operator = operator;
    this.value = value;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public boolean matches(String cell, Hashtable types) throws CacheException {
    if (cell == null) {
      return false;
    }
    int c = ValueUtils.compare(cell, value, types);
    switch (operator) {
      case "=": return c == 0;
      case "!=": return c != 0;
      case "<": return c < 0;
      case "<=": return c <= 0;
      case ">": return c > 0;
      case ">=": return c >= 0;
      default: throw new CacheException("CsvParser", "Unknown filter operator: " + operator);
    }
  }
}
