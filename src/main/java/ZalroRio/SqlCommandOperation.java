package ZalroRio;

import java.util.List;

/**
 * The script operations TempTableManager runs its #Temp table SQL through: one SQL statement
 * (input query, parameters paramname#/paramvalue#/paramtype#) on the connection given by the
 * input connection (a connection string), or, when it is empty, on the connection the script
 * runs for. A query pushes its rows; any other statement pushes one row with affected, the
 * number of rows it changed.
 */
public class SqlCommandOperation implements ItemReference {
  private final boolean query;

  public SqlCommandOperation(boolean query) {
    this.query = query;
  }

  public String describe() {
    return "<rsb:info title='" + (this.query ? "sqlQuery" : "sqlNonQuery") + "' desc='Runs one SQL statement on a connection.'>"
        + QueryHelper.CONNECTION_INPUT
        + "<input name='query' desc='The SQL statement.' req='true'/>"
        + QueryHelper.PARAM_NAME_VALUE_INPUT
        + (this.query ? "<output name='*' desc='The columns of each row.'/>" : "<output name='affected' desc='The number of rows changed.'/>")
        + "</rsb:info>";
  }

  public void execute(ConnectionContext context) throws CacheException {
    String connectionString = context.getInput("connection");
    MetadataConnection conn = StringUtils.isNullOrEmpty(connectionString)
        ? QueryHelper.resolveConnection(context) : QueryHelper.openConnection(connectionString);
    try {
      List<Parameter> params = QueryHelper.collectParams(context);
      QueryResult result = QueryHelper.executeQuery(conn, context.getInput("query"), params, 1);
      if (this.query) {
        QueryHelper.populateRows(result, context);
      } else {
        context.setOutput("affected", String.valueOf(result.getRecordsAffected()));
        context.pushOutput();
      }
    } finally {
      if (!StringUtils.isNullOrEmpty(connectionString)) {
        try {
          conn.closeConnection();
        } catch (Exception e) {
          throw new CacheException(this.query ? "sqlQuery" : "sqlNonQuery", ErrorCodeException.messageOf(e));
        }
      }
    }
  }
}
