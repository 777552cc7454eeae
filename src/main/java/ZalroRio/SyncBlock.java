package ZalroRio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One sync block of an updategram (see SyncParser): its row operations in order. Each operation
 * gives the SQL that performs it with its values as parameters (@p1, @p2... named p1, p2... in
 * values). In bulk mode (a block of several operations of one kind on one table) each operation
 * instead writes its row into the table's #Temp table, and getTable() of the first operation is
 * the statement that then applies all the rows to the table at once.
 */
public class SyncBlock {
  public static final int INSERT = 1;
  public static final int UPDATE = 2;
  public static final int DELETE = 3;

  private final List<Operation> operations = new ArrayList<Operation>();

  /** One changed row. */
  public class Operation {
    /** INSERT, UPDATE or DELETE. */
    public final int kind;
    /** The table the row belongs to. */
    public final String table;
    /** The parameter values of toSql's statement, by parameter name (without the @). */
    public final Hashtable<String, Object> values = new Hashtable<String, Object>();
    private final List<String[]> after;
    private final List<String[]> before;

    Operation(int kind, String table, List<String[]> after, List<String[]> before) {
      this.kind = kind;
      this.table = table;
      this.after = after == null ? new ArrayList<String[]>() : after;
      this.before = before == null ? new ArrayList<String[]>() : before;
    }

    /**
     * The statement that performs the operation; in bulk mode the INSERT of its row into the
     * table's #Temp table (for an update the new values with the identifying ones, for a
     * delete the identifying values). Fills values with its parameters.
     */
    public String toSql(boolean bulk) {
      values.clear();
      StringBuilder sql = new StringBuilder();
      if (bulk || kind == INSERT) {
        List<String[]> row = bulk ? bulkRow() : after;
        sql.append("INSERT INTO ").append(quote(bulk ? table + "#Temp" : table)).append(" (");
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
          sql.append(i > 0 ? ", " : "").append(quote(row.get(i)[0]));
          params.append(i > 0 ? ", " : "").append(param(row.get(i)[1]));
        }
        return sql.append(") VALUES (").append(params).append(')').toString();
      }
      if (kind == UPDATE) {
        sql.append("UPDATE ").append(quote(table)).append(" SET ");
        for (int i = 0; i < after.size(); i++) {
          sql.append(i > 0 ? ", " : "").append(quote(after.get(i)[0])).append(" = ").append(param(after.get(i)[1]));
        }
      } else {
        sql.append("DELETE FROM ").append(quote(table));
      }
      for (int i = 0; i < before.size(); i++) {
        sql.append(i > 0 ? " AND " : " WHERE ").append(quote(before.get(i)[0])).append(" = ").append(param(before.get(i)[1]));
      }
      return sql.toString();
    }

    /**
     * The bulk statement that applies the rows of the block's #Temp table to the table:
     * INSERT INTO t (cols) SELECT cols FROM t#Temp, UPDATE t (cols) SELECT cols FROM t#Temp or
     * DELETE FROM t WHERE EXISTS SELECT cols FROM t#Temp.
     */
    public String getTable() {
      StringBuilder cols = new StringBuilder();
      List<String> names = bulkColumns();
      for (int i = 0; i < names.size(); i++) {
        cols.append(i > 0 ? ", " : "").append(quote(names.get(i)));
      }
      String source = "SELECT " + cols + " FROM " + quote(table + "#Temp");
      if (kind == INSERT) {
        return "INSERT INTO " + quote(table) + " (" + cols + ") " + source;
      }
      if (kind == UPDATE) {
        return "UPDATE " + quote(table) + " (" + cols + ") " + source;
      }
      return "DELETE FROM " + quote(table) + " WHERE EXISTS " + source;
    }

    /** The new values with the identifying values of the columns they do not set. */
    private List<String[]> merged() {
      List<String[]> row = new ArrayList<String[]>(after);
      for (String[] pair : before) {
        if (indexOf(row, pair[0]) < 0) {
          row.add(pair);
        }
      }
      return row;
    }

    private List<String[]> bulkRow() {
      return kind == INSERT ? after : kind == DELETE ? before : merged();
    }

    private String param(String value) {
      String name = "p" + (values.size() + 1);
      values.put(name, value);
      return "@" + name;
    }
  }

  void add(int kind, String table, List<String[]> after, List<String[]> before) {
    operations.add(new Operation(kind, table, after, before));
  }

  public int getOperationCount() {
    return operations.size();
  }

  public Operation getOperation(int index) {
    return operations.get(index);
  }

  /** Whether all operations are of one kind on one table (bulk mode needs it). */
  public boolean isUniform() {
    for (Operation op : operations) {
      if (op.kind != operations.get(0).kind || !op.table.equalsIgnoreCase(operations.get(0).table)) {
        return false;
      }
    }
    return true;
  }

  /** The columns of all the block's rows, in the order they first appear. */
  private List<String> bulkColumns() {
    List<String> names = new ArrayList<String>();
    for (Operation op : operations) {
      for (String[] pair : op.bulkRow()) {
        boolean seen = false;
        for (String name : names) {
          seen |= name.equalsIgnoreCase(pair[0]);
        }
        if (!seen) {
          names.add(pair[0]);
        }
      }
    }
    return names;
  }

  private static int indexOf(List<String[]> row, String column) {
    for (int i = 0; i < row.size(); i++) {
      if (row.get(i)[0].equalsIgnoreCase(column)) {
        return i;
      }
    }
    return -1;
  }

  private static String quote(String name) {
    return Replacement.DEFAULT.quoteIdentifier(name);
  }
}
