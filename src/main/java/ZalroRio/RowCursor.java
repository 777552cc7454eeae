package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The current row of a rowset as a CursorRow: its key columns (all its columns when none is a
 * key) and their values, read when it is made. The condition compares each column with a
 * parameter @cursorkeyN (a NULL value: IS NULL), named so as not to meet the column-named
 * parameters of the update's SET list.
 */
class RowCursor implements CursorRow {
  private final StringBuilder where = new StringBuilder();
  private final List<Parameter> parameters = new ArrayList<Parameter>();

  RowCursor(Rowset rowset, ColumnMeta[] columns) {
    boolean hasKey = false;
    for (ColumnMeta column : columns) {
      hasKey |= column.keyColumn;
    }
    for (int i = 0; i < columns.length; i++) {
      if (hasKey && !columns[i].keyColumn) {
        continue;
      }
      if (where.length() > 0) {
        where.append(" AND ");
      }
      Object value = rowset.getValue(i);
      where.append(Replacement.DEFAULT.quoteIdentifier(columns[i].name));
      if (value == null) {
        where.append(" IS NULL");
      } else {
        String name = "cursorkey" + (parameters.size() + 1);
        where.append(" = @").append(name);
        parameters.add(new Parameter(name, value));
      }
    }
  }

  @Override
  public String getWhere() {
    return where.toString();
  }

  @Override
  public List<Parameter> getParameters() {
    return parameters;
  }
}
