package ZalroRio;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A result set the command handler returns: the schema it belongs to, its columns and its
 * rows, either row items (ColumnInfo, each value under its column's key) or a driver
 * QueryResult read row by row as the session sends it.
 */
class ResultSetData {
  private final String catalog;
  private final ColumnMeta[] columns;
  private final List<?> rows;
  private final QueryResult result;

  ResultSetData(String catalog, ColumnMeta[] columns) {
    this(catalog, columns, Collections.emptyList(), null);
  }

  ResultSetData(String catalog, ColumnMeta[] columns, Vector rows) {
    this(catalog, columns, rows == null ? Collections.emptyList() : rows, null);
  }

  ResultSetData(String catalog, ColumnMeta[] columns, ColumnInfo row) {
    this(catalog, columns, Collections.singletonList(row), null);
  }

  ResultSetData(String catalog, ColumnMeta[] columns, QueryResult result) {
    this(catalog, columns, Collections.emptyList(), result);
  }

  private ResultSetData(String catalog, ColumnMeta[] columns, List<?> rows, QueryResult result) {
    this.catalog = catalog == null ? "" : catalog;
    this.columns = columns == null ? new ColumnMeta[0] : columns;
    this.rows = rows;
    this.result = result;
  }

  public String getCatalog() {
    return catalog;
  }

  public ColumnMeta[] getColumns() {
    return columns;
  }

  /** The rows a statement changed, when the result came from the driver. */
  public int getRecordsAffected() {
    return result == null ? 0 : result.getRecordsAffected();
  }

  /** The rows' values in column order; null stands for SQL NULL. */
  public Iterator<String[]> rows() {
    if (result != null) {
      return new ResultIterator();
    }
    Iterator<?> items = rows.iterator();
    return new Iterator<String[]>() {
      public boolean hasNext() {
        return items.hasNext();
      }

      public String[] next() {
        ColumnInfo row = (ColumnInfo) items.next();
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
          values[i] = row.getFirstValue(columns[i].getKey());
        }
        return values;
      }
    };
  }

  /** Reads the driver's result (a CachedResultSet carries the values) and closes it at the end. */
  private class ResultIterator implements Iterator<String[]> {
    private String[] next;
    private boolean done;

    public boolean hasNext() {
      if (next == null && !done) {
        next = read();
      }
      return next != null;
    }

    public String[] next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      String[] values = next;
      next = null;
      return values;
    }

    private String[] read() {
      try {
        if (result instanceof CachedResultSet && result.moveNext()) {
          CachedResultSet rs = (CachedResultSet) result;
          String[] values = new String[columns.length];
          for (int i = 0; i < columns.length; i++) {
            values[i] = toText(rs.getObject(i + 1), columns[i].getType());
          }
          return values;
        }
      } catch (Exception ex) {
        done = true;
        throw new SqlException(2, ErrorCodeException.messageOf(ex));
      }
      done = true;
      try {
        result.close();
      } catch (Exception ex) {
        // the rows have all been read
      }
      return null;
    }
  }

  /** A value as the MySQL text protocol sends it. */
  static String toText(Object value, int type) {
    if (value == null) {
      return null;
    }
    if (value instanceof java.util.Date) {
      String pattern = type == ColumnMeta.TYPE_DATE ? "yyyy-MM-dd"
          : type == ColumnMeta.TYPE_TIME ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
      return new SimpleDateFormat(pattern).format((java.util.Date) value);
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? "1" : "0";
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    if (value instanceof byte[]) {
      return new String((byte[]) value, StandardCharsets.ISO_8859_1);
    }
    return value.toString();
  }
}
