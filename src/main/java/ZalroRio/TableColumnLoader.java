/*
 * execute passes the connection input to loadTableColumns. That method opens and registers its own
 * connection when the input is non-empty, and otherwise resolves the script's current one. It
 * fetches either the pseudo-column list or the column schema for the table. writeColumnAttributes
 * turns each entry into one committed output item. Only a connection opened here is closed, on
 * success and on failure alike.
 */
package ZalroRio;

import java.util.List;

/**
 * The script operation gettablecolumns (rsb:call op="gettablecolumns"): one row per column of
 * the table of its input "table" (its pseudo-columns with "listpseudocolumns"), on the connection
 * of its input "connection" or the connection the script runs in.
 */
public class TableColumnLoader extends ScriptOperation
{
	public String describe() {
		return "<rsb:info desc='List the columns of a table.'>" + QueryHelper.CONNECTION_INPUT
				+ "<input name='table' desc='The name of the table.' req='true'/>"
				+ "<input name='listpseudocolumns' desc='List the pseudo-columns (inputs) of the table instead.' default='false'/>"
				+ "<output name='columnname'/><output name='datatype'/><output name='ordinal'/><output name='iskey'/>"
				+ "<output name='tablename'/><output name='columnsize'/><output name='isnullable'/><output name='isreadonly'/>"
				+ "<output name='description'/><output name='scale'/><output name='precision'/></rsb:info>";
	}

	public void execute(ConnectionContext context) throws CacheException {
		loadTableColumns(this, context, context.getInput("connection"));
	}

	public static void loadTableColumns(ConnectionScope Base, ConnectionContext Context, String tempTablePath) throws CacheException {
		boolean created = false;

		Exception ee = null;

		MetadataConnection conn = null;
		List table = null;

		// Any exception from opening or reading is rethrown as a CacheException tagged
		// gettablecolumns that carries its message. The outer catch then closes a connection
		// created here, ignoring errors from the close, and rethrows.
		try {
			try {
				if ((tempTablePath != null) && (tempTablePath.length() > 0)) {
					conn = QueryHelper.openConnection(tempTablePath);
					Base.addConnection(conn);
					conn.open();
					created = true;
				}
				else {
					conn = QueryHelper.resolveConnection(Context);
				}

				if (ValueConverter.toBoolean(Context.getAttribute("listpseudocolumns")))
					table = conn.getQueryColumns(Context.getAttribute("table"));
				else table = conn.getColumnSchema(Context.getAttribute("table"), SchemaType.Kind.ADO_NET_SCHEMA, true, true);

				for (ColumnInfo shemaMetadata: (List<ColumnInfo>) table)
					writeColumnAttributes(Context, shemaMetadata);
			}
			catch (Exception e) {
				throw new CacheException("gettablecolumns", e.getMessage());
			}
		} catch (Throwable t) {
			try {
				if ((created) && (conn != null)) {
					conn.closeConnection();
				}
			} catch (Exception ignored) {
			}
			throw t;
		}
		// On success, a failure to close the connection created here is kept and then reported as
		// a CacheException.
		try {
			if ((created) && (conn != null)) {
				conn.closeConnection();
			}
		} catch (Exception e) {
			ee = e;
		}
		if(ee != null)
		  throw new CacheException("gettablecolumns", ee.getMessage());
	}
	
	/**
	 * Skips columns whose IsHidden value is true in any letter case. Each kept column converts
	 * IS_NULLABLE YES to true and anything else to false, looks up IsKey under ISKEY, and defaults
	 * an empty REMARKS to the empty string. Every other:* name is copied as it is, and commitItem
	 * emits the row.
	 */
	private static void writeColumnAttributes(ConnectionContext context,
			ColumnInfo sm) throws CacheException {
		if (sm.getValue("IsHidden").toString().toLowerCase().equals("true"))
			return;

		context.setAttribute("type", sm.getValue("type"));
		
		context.setAttribute("columnname", sm.getValue("COLUMN_NAME").toString());
		context.setAttribute("datatype", sm.getValue("TYPE_NAME").toString());
		
		context.setAttribute("ordinal", sm.getValue("ORDINAL_POSITION").toString());
		
		context.setAttribute("iskey", sm.getValue("IsKey".toUpperCase()).toString());
		context.setAttribute("tablename", sm.getValue("TABLE_NAME").toString());

		context.setAttribute("columnsize", sm.getValue("COLUMN_SIZE").toString());

		context.setAttribute("isnullable",
				sm.getValue("IS_NULLABLE").toString().equals("YES") ? "true" : "false");

		context.setAttribute("isreadonly", sm.getValue("IsReadOnly").toString());

		context.setAttribute("description",
				StringUtils.defaultIfEmpty(sm.getValue("REMARKS"), ""));
		context.setAttribute("scale", sm.getValue("NumericScale").toString());

		context.setAttribute("precision", sm.getValue("NumericPrecision").toString());

		context.setAttribute("info:required", sm.getValue("info:required"));

		for (String s : sm.findNames("other:*")) {
			context.setAttribute(s, sm.getValue(s));
		}

		context.commitItem();
	}
}
