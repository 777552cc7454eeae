package ZalroRio;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

/**
 * The result of running a command through the driver: rows with their column metadata
 * (CachedResultSet and its kinds), or a count of affected records (UpdateResult).
 * Statement2 is the same thing under another name.
 */
public abstract class QueryResult {
  /** The rows of the current page. */
  public List<ColumnInfo> rows;
  /** The index of the current row in rows; -1 before the first row. */
  public int rowIndex = -1;
  /** The number of rows read so far, over all pages. */
  public int position = 0;
  /** The column metadata; null for a result without columns. */
  public ColumnMetaData metaData;
  /** The 1-based position of each column, keyed by the lower-cased column name. */
  public Hashtable<String, Integer> columnIndexes;
  /** The connection the result was read from; it resolves formulas, constants and further pages. */
  public MetadataConnection owner;
  /** The next page of the rows, when the source pages them. */
  public PageRequest nextPage;

  protected int recordsAffected = -1;
  protected boolean metaDataIsReliable = true;

  /** Moves to the next row; false when there is none. */
  public abstract boolean moveNext() throws Exception;

  public void close() throws SQLException {
    rows = null;
    rowIndex = -1;
  }

  /** The number of records the command changed; -1 for a query. */
  public int getRecordsAffected() {
    return recordsAffected;
  }

  /** The number of rows held (the current page's). */
  public int getRowCount() {
    return rows == null ? 0 : rows.size();
  }

  /** The name the rows store a result column under (a select-list alias resolves to its column). */
  public String resolveName(String name) {
    return metaData == null ? name : metaData.resolveName(name);
  }

  /** Whether the column types of the source can be trusted; when not, the columns report text. */
  public void setMetaDataIsReliable(boolean reliable) {
    this.metaDataIsReliable = reliable;
  }

  /** Fills columnIndexes from the metadata's column names. */
  protected void indexColumns() throws SQLException {
    columnIndexes = new Hashtable<String, Integer>();
    int count = metaData == null ? 0 : metaData.getColumnCount();
    for (int i = 1; i <= count; i++) {
      String name = metaData.getColumnName(i);
      if (name != null && !columnIndexes.containsKey(name.toLowerCase())) {
        columnIndexes.put(name.toLowerCase(), i);
      }
    }
  }

  /**
   * Replaces the rows with the next page's when the source has one (MetadataConnection.fetchNextPage
   * reads it and moves nextPage on); true when new rows came.
   */
  protected boolean loadNextPage() throws SQLException {
    while (nextPage != null && owner != null) {
      try {
        rows = owner.fetchNextPage(this);
      } catch (Exception e) {
        if (e instanceof SQLException) {
          throw (SQLException) e;
        }
        throw new ResultSetException(ErrorCodeException.messageOf(e));
      }
      rowIndex = -1;
      if (rows != null && rows.size() > 0) {
        return true;
      }
    }
    return false;
  }
}
