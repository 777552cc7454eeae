package ZalroRio;

import java.sql.SQLException;
import java.util.List;

/**
 * A result set that reads another one (the source) row by row and reports each row to a
 * callback as it goes (AutoCache stores the rows it reads in the cache this way). The row
 * callback gets the source on its current row and moves it on; the end callback gets
 * Boolean.TRUE once every row has been read, or Boolean.FALSE when reading stops on an error or
 * the result set is closed first.
 */
public class PlainProxyResultSet extends CachedResultSet {
  private final QueryResult source;
  private final ResultCallback rowCallback;
  private final ResultCallback endCallback;
  private boolean started = false;
  private boolean sourceOnRow = false;
  private boolean finished = false;

  public PlainProxyResultSet(QueryResult source, ResultCallback rowCallback, ResultCallback endCallback,
      MetadataConnection conn) {
    this.source = source;
    this.rowCallback = rowCallback;
    this.endCallback = endCallback;
    this.owner = conn;
    this.metaData = source.metaData;
    this.columnIndexes = source.columnIndexes;
    this.rows = source.rows;
    if (source instanceof CachedResultSet) {
      this.skipColumnMapping = ((CachedResultSet) source).skipColumnMapping;
    }
  }

  @Override
  public boolean next() throws SQLException {
    if (finished) {
      return false;
    }
    try {
      if (!started) {
        started = true;
        sourceOnRow = source.moveNext();
      }
      if (!sourceOnRow || (this.maxRows > 0 && this.rowNumber + 1 >= this.maxRows)) {
        finish(!sourceOnRow);
        return false;
      }
      // Read the source's current row, then let the callback take it and move the source on.
      List<ColumnInfo> page = source.rows;
      int index = source.rowIndex;
      this.rows = page;
      this.rowIndex = index;
      this.rowNumber++;
      this.position++;
      rowCallback.onResult(source);
      sourceOnRow = source.rows != page || source.rowIndex != index;
      return true;
    } catch (Exception e) {
      try {
        finish(false);
      } catch (SQLException ignored) {
        // the reading error is the one reported
      }
      if (e instanceof SQLException) {
        throw (SQLException) e;
      }
      throw new ResultSetException(ErrorCodeException.messageOf(e));
    }
  }

  @Override
  public void close() throws SQLException {
    try {
      finish(false);
    } catch (Exception e) {
      throw new ResultSetException(ErrorCodeException.messageOf(e));
    } finally {
      source.close();
      super.close();
    }
  }

  private void finish(boolean complete) throws SQLException {
    if (finished) {
      return;
    }
    finished = true;
    try {
      endCallback.onResult(Boolean.valueOf(complete));
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new ResultSetException(ErrorCodeException.messageOf(e));
    }
  }
}
