/*
 * Script operation that runs a stored procedure. Its description reuses the connection and
 * parameter input fragments from QueryHelper. Execution passes the connection input to
 * ProcedureExecutor along with this operation and its context.
 */
package ZalroRio;

public class ProcedureCommand extends ScriptOperation implements ItemReference {
	public String describe() {
		return "<rsb:info desc='Execute a stored procedure.'>"
				+ QueryHelper.CONNECTION_INPUT + QueryHelper.PARAM_INPUT
				+ QueryHelper.PARAM_NAME_VALUE_INPUT
				+ "<input name='procedure' desc='The name of the procedure to be executed.' req='true'/>"
				+  "<output name='*' desc='The results returned by the stored procedure.'/>" + "</rsb:info>";
	}

	public void execute(ConnectionContext sc) throws CacheException {
		String connString = sc.getInput("connection");
		ProcedureExecutor.execute(this, sc, connString);
	}
}
