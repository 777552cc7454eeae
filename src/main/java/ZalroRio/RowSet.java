/*
 * Captures one row of a JDBC result as a list of column entries, each holding a name, SQL type
 * code, precision and value. Callers get a cursor with query, move it with advance, then call
 * fromResultSet to snapshot the row the cursor sits on. findRow looks an entry up by name, getRow
 * looks one up by position, and getValues returns all values in column order. The nested JdbcTypes
 * class holds java.sql.Types codes and reads a column's type from the metadata.
 */
package ZalroRio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class RowSet {
  private ArrayList<Column> rows;
  /**
   * Number of entries read, which is fewer than the result's column count when readRows stops
   * early.
   */
  public int rowCount;

  /**
   * Index is zero-based, so JDBC column 1 is entry 0.
   */
  public Column getRow(int i) {
    return (Column) rows.get(i);
  }

  /**
   * Compares names ignoring case and returns the first match, or null when nothing matches or no
   * entries were ever read.
   */
  public Column findRow(String colName) {
    Column theCol = null;
    if (rows != null) {
      Iterator it = rows.iterator();
      while (it.hasNext()) {
        Column col = (Column) it.next();
        if (colName.toLowerCase().equals(
            col.columnName.toLowerCase())) {
          theCol = col;
          break;
        }
      }
    }
    return theCol;
  }

  public static RowSet fromResultSet(ResultSet resultSet) throws SQLException {
    return readRows(resultSet);
  }

  /**
   * Reads only the row the cursor is on, so advance should have returned true first. A null result
   * set gives null, not an empty set.
   */
  public static RowSet readRows(ResultSet resultSet) throws SQLException {
    if (resultSet == null) {
      return null;
    }

    RowSet rs = new RowSet();
    rs.rows = new ArrayList<Column> ();
    rs.rowCount = 0;

    // Stops at the first column that cannot be read
    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
      // Only reads inside the loop body are caught; a failure to fetch the column count in the
      // loop condition still propagates as SQLException.
      try {
        Column row = new Column(resultSet.getMetaData().getColumnName(i),
                                JdbcTypes.getColumnType(resultSet, i),
                                resultSet.getMetaData().getPrecision(i),
                                resultSet.getObject(i));
        // Entries keep JDBC column order, so for a three-column row, columns 1, 2 and 3 become
        // entries 0, 1 and 2.
        rs.rows.add(row);
        rs.rowCount++;
      }
      catch (Exception e) {
        break;
      }
    }
    return rs;
  }

  /**
   * Runs the statement text as given, with no bound parameters; the returned cursor starts before
   * the first row.
   */
  public static ResultSet query(Connection conn, String statement)
      throws SQLException {
    PreparedStatement st = conn.prepareStatement(statement);
    return st.executeQuery();
  }

  public static boolean advance(ResultSet resultSet)
      throws SQLException {
    return resultSet.next();
  }

  /**
   * Returns null only for a RowSet whose list was never filled by readRows; otherwise each entry's
   * value is copied in entry order.
   */
  public Object[] getValues() {
    if (rows == null) {
      return null;
    }
    Object[] output = new Object[rows.size()];
    int index = 0;
    Iterator it = rows.iterator();
    while (it.hasNext()) {
      Column row = (Column) it.next();
      output[index] = row.value;
      index++;
    }
    return output;
  }

  /**
   * One named value from the row, together with the type code and precision that the result's
   * metadata reports.
   */
  public static class Column {
    public String columnName;
    public int sqlType;
    public int precision;
    public Object value;

    public Column(String columnName, int sqlType, int precision, Object value) {
      this.columnName = columnName;
      this.sqlType = sqlType;
      this.precision = precision;
      this.value = value;
    }
  }

  public static class JdbcTypes {
      public static final int BIT = -7;
      public static final int TINYINT = -6;
      public static final int INTEGER = 4;
      public static final int BIGINT = -5;
      public static final int FLOAT = 6;
      public static final int DOUBLE = 8;
      public static final int DECIMAL = 3;
      public static final int VARCHAR = 12;
      public static final int LONGVARCHAR = -1;
      public static final int DATE = 91;
      public static final int BINARY = -2;
      public static final int NULL = 0;
      public static final int OTHER = 1111;
      public static final int BOOLEAN = 16;

      public static int getColumnType(ResultSet rs, int column)
          throws SQLException {
          return rs.getMetaData().getColumnType(column);
      }
  }
}
