package ZalroRio;

/**
 * Finds the key column of the table a CacheDatabase caches in the rows it is given.
 */
public class ColumnLocator {

  /**
   * Whether the column at index (from 1) of the rows is a key column of the cache table;
   * ArrayIndexOutOfBoundsException past the last column.
   */
  public static boolean matchesAt(CacheDatabase database, CachedResultSet rows, int index) throws Exception {
    if (index < 1 || index > rows.getMetaData().getColumnCount()) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    String name = rows.getMetaData().getColumnLabel(index);
    for (ColumnDefinition column : database.tableDefinition.columns) {
      if (column.isKey() && column.getCacheName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /** The value of the column at index (from 1) of the current row. */
  public static Object valueAt(CachedResultSet rows, int index) throws Exception {
    return rows.getObject(index);
  }
}
