package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the statement that writes one row of a SELECT ... INTO query's result into the target
 * table: INSERT INTO [t] ([a], [b]) VALUES (?, ?). The values are positional parameters, bound
 * in the order of the columns.
 */
public class SelectBuilder {
  public String tableName;
  public List<Column> columns = new ArrayList<Column>();

  public String build(Replacement crepl) {
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(crepl.quoteIdentifier(tableName)).append(" (");
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < columns.size(); i++) {
      sql.append(i > 0 ? ", " : "").append(crepl.quoteIdentifier(columns.get(i).name));
      values.append(i > 0 ? ", " : "").append(Token.PARAMETER);
    }
    return sql.append(") VALUES (").append(values).append(')').toString();
  }
}
