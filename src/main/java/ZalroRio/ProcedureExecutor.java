package ZalroRio;

import java.util.List;

/**
 * Runs the stored procedure an operation names (input "procedure") with the parameters of the
 * operation's inputs (QueryHelper.collectParams), as EXEC procedure @name = @name, ..., and pushes
 * the rows it returns.
 */
class ProcedureExecutor {
  private ProcedureExecutor() {
  }

  /** connString: the connection string to open, or empty for the connection the script runs in. */
  static void execute(ScriptOperation op, ConnectionContext sc, String connString) throws CacheException {
    String procedure = sc.getInput("procedure");
    if (StringUtils.isNullOrEmpty(procedure)) {
      throw new CacheException(op.getName(), "The input [procedure] is required.");
    }
    List<Parameter> params = QueryHelper.collectParams(sc);
    StringBuilder sql = new StringBuilder("EXEC ").append(Replacement.DEFAULT.translate(procedure));
    for (int i = 0; i < params.size(); i++) {
      String name = params.get(i).name.startsWith("@") ? params.get(i).name.substring(1) : params.get(i).name;
      sql.append(i == 0 ? " @" : ", @").append(name).append(" = @").append(name);
    }
    QueryHelper.runQuery(op, sc, connString, sql.toString(), params);
  }
}
