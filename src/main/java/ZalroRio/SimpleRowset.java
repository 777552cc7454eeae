package ZalroRio;

import java.util.Vector;

/** A rowset held in memory: its columns (ColumnMeta) and its rows (each a Vector of values). */
class SimpleRowset implements Rowset {
  private final ColumnMeta[] columns;
  private final Vector rows;
  private int current = -1;

  SimpleRowset(Vector fields, Vector rows) {
    this.columns = (ColumnMeta[]) fields.toArray(new ColumnMeta[0]);
    this.rows = rows;
  }

  @Override
  public ConnectionInfo getConnectionInfo() {
    return null;
  }

  @Override
  public ColumnMeta[] getColumns() {
    return columns;
  }

  @Override
  public boolean next() {
    if (current + 1 >= rows.size()) {
      current = rows.size();
      return false;
    }
    current++;
    return true;
  }

  @Override
  public Object getValue(int column) {
    return ((Vector) rows.get(current)).get(column);
  }
}
