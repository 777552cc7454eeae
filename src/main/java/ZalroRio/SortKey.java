package ZalroRio;

/**
 * A column CsvParser sorts its rows by, ascending or descending.
 */
class SortKey {
  private final int columnIndex;
  private final boolean ascending;

  public SortKey(int columnIndex, boolean ascending) {
    this.columnIndex = columnIndex;
    this.ascending = ascending;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public boolean isAscending() {
    return ascending;
  }
}
