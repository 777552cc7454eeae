package ZalroRio;

import java.util.List;

/**
 * Builds the result of a stored procedure call: the rows the procedure's script returned, with
 * the procedure's output columns (or, when it declares none, the rows' own names as text columns).
 */
public class QueryResultBuilder {
  private final String commandText;
  private final List<ColumnInfo> outputColumns;
  private final List<ColumnInfo> rows;
  private final MetadataConnection connection;

  public QueryResultBuilder(String commandText, List<ColumnInfo> outputColumns, List<ColumnInfo> rows,
      MetadataConnection connection) {
    this.commandText = commandText;
    this.outputColumns = outputColumns;
    this.rows = rows;
    this.connection = connection;
  }

  public QueryResult build() throws Exception {
    List<ColumnInfo> columns = outputColumns;
    if (columns == null || columns.isEmpty()) {
      columns = PlainQueryResult.columnsOfRows(connection, commandText, rows);
    }
    return new PlainQueryResult(rows, columns, connection, null);
  }
}
