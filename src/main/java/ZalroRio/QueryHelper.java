/*
 * execute gathers parameters with collectParams, and runQuery then picks a connection. runQuery
 * either resolves the pooled connection of the script's language service or opens a new one from a
 * connection string. executeQuery parses the SQL and runs it. populateRows writes prov:-prefixed
 * column attributes onto the output item and pushes one output per row, ending with prov:count.
 */
package ZalroRio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The script operation executequery (rsb:call op="executequery"): runs the SQL of its input
 * "query", with the parameters of its inputs, on the connection of its input "connection" (or the
 * connection the script runs in) and pushes the rows. Its static helpers serve the other
 * operations over a MetadataConnection (executeprocedure, gettablecolumns).
 */
public class QueryHelper extends ScriptOperation {
	public static final String EMPTY = "";
	/**
	 * These input fragments are concatenated into the describe markup here and in
	 * ProcedureCommand.
	 */
	public static final String CONNECTION_INPUT = "<input name='connection' desc='The connection string to connect to the data source. "
			+ "This syntax of the connection string is same as the SQL syntax.'"
			+ " req='true' source='provider_conn'/>";
	public static final String PARAM_INPUT = "<input name='param:*' desc='The parameters for the Query. It is not recommended to use this style of input for Java editions.'/> \r\n";
	public static final String PARAM_NAME_VALUE_INPUT = "<input name='paramname#'  desc='The name of the parameter.'/> \r\n"
			+ "<input name='paramvalue#' desc='The value of the parameter.'/> \r\n"
			+ "<input name='paramtype#'  desc='The type of the parameter.'/>";

	/**
	 * Copies every attribute of mc into vc and drops any prefix up to the first colon. For
	 * example, prov:count becomes count, while :x keeps its name because its colon sits at index
	 * 0.
	 */
	static void copyProperties(ColumnInfo mc, ColumnInfo vc) throws CacheException {
		String[] names = mc.getNames();
		String stripped = EMPTY;
		int i;
		for (String name : names) {
			i = name.indexOf(':');
			stripped = name;
			if (i > 0)
				stripped = name.substring(i + 1);
			vc.set(stripped, mc.get(name));
		}
	}

	/**
	 * Follows the language.service service to its _connection settings, reads _hashcode, and looks
	 * that key up in the pool. Any missing step throws, with an empty key when no settings were
	 * found.
	 */
	static MetadataConnection resolveConnection(ConnectionContext sc) throws CacheException {
		Object o = sc.getService("language.service");
		ColumnInfo mc;
		String hashCode = EMPTY;
		MetadataConnection conn = null;
		if (o != null && (o instanceof LanguageService)) {
			mc = ((LanguageService) o).getSettings("_connection");
			if (mc != null) {
				hashCode = mc.get("_hashcode");
				conn = ConnectionPool.getInstance().find(hashCode);
			}
		}
		if (conn == null)
			throw Messages.createException("providercore", "Unable to open the connection [{0}].", new Object[] { hashCode });
		return conn;
	}

	/**
	 * Property names lose their spaces, so Normalize Query becomes NormalizeQuery. NormalizeQuery
	 * defaults to true when empty. The connection is not opened here, and parse failures become a
	 * getconnection CacheException.
	 */
	static MetadataConnection openConnection(String connString) throws CacheException {
		MetadataConnection conn = new MetadataConnection();
		try {
			Hashtable h = PropertyParser.parse(connString);
			Enumeration enumeration = h.keys();
			while (enumeration.hasMoreElements()) {
				String name = (String) enumeration.nextElement();
				String value = (String) h.get(name);
				conn.setProperty(name.replace(" ", ""), value);
			}
			conn.loadOtherSettings();
			if (StringUtils.isEmpty(conn.getProperty("NormalizeQuery")))
				conn.setProperty("NormalizeQuery", "true");
		} catch (Exception e) {
			throw new CacheException("getconnection", e.getMessage());
		}
		return conn;
	}

	/**
	 * Indexed paramname and paramvalue inputs pair by index. The type defaults to string and is
	 * taken from paramtype only when one exists at that index and is non-empty. After these, each
	 * param:* input is appended with its prefix removed, so param:id becomes id, typed string.
	 */
	public static List<Parameter> collectParams(ConnectionContext sc) throws CacheException {
		List<Parameter> params = new ArrayList<>();

		int paramNumber = sc.getInputs().count("paramname");
		int typeNumber = sc.getInputs().count("paramtype");
		int i = 0;
		while (i < paramNumber) {
			String k = sc.getIndexedInput("paramname", i);
			String v = sc.getIndexedInput("paramvalue", i);
			Parameter p = new Parameter(k, v);
			p.type = "string";
			if ((typeNumber > i) && !StringUtils.isEmpty(sc.getIndexedInput("paramtype", i)))
				p.type = sc.getIndexedInput("paramtype", i);
			params.add(p);
			i++;
		}
		String[] elems = sc.getInputs().matchNames("param:*");
		if (elems != null && elems.length > 0) {
			for (i = 0; i < elems.length; i++) {

				String k = elems[i].substring("param:".length());
				String v = sc.getInput(elems[i]);
				Parameter p = new Parameter(k, v);
				p.type = "string";
				params.add(p);
			}
		}
		return params;
	}

	static void populateRows(QueryResult res, ConnectionContext sc) throws CacheException {
		populateRowsWithKeys(res, sc, null);
	}

	/**
	 * Only a CachedResultSet is handled; any other result returns without output or prov:count.
	 */
	static void populateRowsWithKeys(QueryResult res, ConnectionContext sc, Vector keys) throws CacheException {
		int i = 0;
		ColumnInfo mc = sc.getOutputItem();
		String columnNames = EMPTY;
		if (!(res instanceof CachedResultSet))
			return;
		try {
			CachedResultSet crs = (CachedResultSet) res;
			ColumnMetaData rsmd = (ColumnMetaData) crs.getMetaData();
			Hashtable h;
			String colName;
			Object typeName;
			Object tableName;
			boolean isKey;
			Object ooo;
			List<String> cols = new ArrayList<String>();
			for (int j = 1; j <= rsmd.getColumnCount(); j++) {
				h = rsmd.getColumnRow(j);
				// Names are normalized, and the hidden flag is checked against these normalized
				// names. ISKEY falls back to IsKey, and a missing entry means not a key.
				colName = StringUtils.normalizeName(h.get("COLUMN_NAME").toString());
				typeName = h.get("TYPE_NAME");
				tableName = h.get("TABLE_NAME");
				int orindinalPosition = Integer.valueOf(h.get("ORDINAL_POSITION").toString());
				ooo = h.get("ISKEY");
				if (ooo == null)
					ooo = h.get("IsKey");
				isKey = ooo == null ? false : Boolean.valueOf(ooo.toString());
				boolean hidden = (keys != null && keys.contains(colName) ? true : false);
				cols.add(colName);
				if (columnNames.length() > 0)
					columnNames += ",";
				// Builds a comma list in column order, for example id,name.
				columnNames += colName;
				mc.set("prov:" + colName + "@type", "" + typeName);
				mc.set("prov:" + colName + "@iskey", "" + isKey);
				mc.set("prov:" + colName + "@hidden", "" + hidden);
				mc.set("prov:" + colName + "@ordinal", "" + orindinalPosition);
				mc.set("prov:" + colName + "@basetable", "" + tableName);
			}
			mc.set("prov:columnnames", columnNames);
			while (crs.next()) {
				for (int k = 0; k < cols.size(); k++) {
					Object v = crs.getObject(k + 1);
					// Column values are read by position, one output per row, each pushed before
					// the next row.
					sc.setOutput(cols.get(k), v == null ? null : StringUtils.toText(v));
				}
				i++;
				sc.pushOutput();
			}
		} catch (Exception e) {
			// On failure the error is wrapped, and prov:count is never set.
			throw new CacheException("provider", e.getMessage());
		}
		// The count is the number of pushed rows, for example 3 after three rows.
		mc.set("prov:count", "" + i);
	}

	/**
	 * Handles a plain ResultSet by column name, with values converted by toString. No prov:
	 * attributes or count are written.
	 */
	static void fillFromResultSet(QueryResult res, ConnectionContext sc) throws CacheException {
		if (!(res instanceof ResultSet))
			return;
		try {
			List<String> cols = new ArrayList<String>();
			ResultSet rs = (ResultSet) res;
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				cols.add(meta.getColumnName(i));
			}

			while (rs.next()) {
				for (int i = 0; i < cols.size(); i++) {
					Object v = rs.getObject(cols.get(i));
					sc.setOutput(cols.get(i), v == null ? null : v.toString());
				}
				sc.pushOutput();
			}

		} catch (Exception e) {
			throw new CacheException("provider", e.getMessage());
		}
	}

	static QueryResult executeQuery(MetadataConnection conn, String sql, List<Parameter> params, int rtype)
			throws CacheException {
		return executeQueryWithKeys(conn, sql, params, rtype, null);
	}

	static QueryResult executeQueryWithKeys(MetadataConnection conn, String sql, List<Parameter> params, int rtype,
			Vector keys) throws CacheException {
		try {
			CacheQueryExecutor eq = new CacheQueryExecutor();
			eq.cache = new StatementBuilder();
			eq.context = conn;
			eq.cache.setConnection(conn);
			eq.setParameters(params);
			eq.mode = rtype;
			eq.commandType = 0;
			QueryResult rs = null;

			// Mode 4 is passed on to the statement builder as well.
			if (rtype == 4) {
				eq.cache.setMode(4);
			}

			NameUtils inst = NameUtils.parse(sql);

			// key columns missing from the select list are added and reported as hidden
			if (keys != null && !MetadataRows.isCacheName(inst.statement.defaultTable)) {
				// Keys come from the schema rows of the default table, using IsKey and ColumnName.
				// A name is compared case-insensitively with the select list.
				List<ColumnInfo> cols = conn.getAdoNetSchema(inst.statement.defaultTable);
				String cname = null;
				for (ColumnInfo c : cols) {
					boolean isKey = ValueConverter.toBoolean(c.get("IsKey"));
					cname = c.get("ColumnName");
					if (isKey) {
						boolean alreadyIncluded = false;
						for (Column cr : inst.statement.columns) {
							if (cr.name.equalsIgnoreCase(cname)) {
								alreadyIncluded = true;
								break;
							}
						}
						if (!alreadyIncluded) {
							keys.add(cname);
						}
					}
				}
				// Every entry in keys is appended as a selected column, including entries the
				// caller placed there beforehand.
				for (int idx = 0; idx < keys.size(); idx++) {
					cname = (String) keys.get(idx);
					inst.statement.columns.add(new Column(cname, cname, new Token(cname, TokenType.Identifier)));
				}
			}

			rs = eq.execute(inst);
			return rs;
		} catch (Exception e) {
			throw new CacheException("executequery", e.getMessage());
		}
	}

	public String describe() {
		return "<rsb:info desc='Execute a SQL query and return its rows.'>" + CONNECTION_INPUT
				+ "<input name='query' desc='The SQL query to execute.' req='true'/>" + PARAM_INPUT + PARAM_NAME_VALUE_INPUT
				+ "<output name='*' desc='The rows of the query.'/></rsb:info>";
	}

	public void execute(ConnectionContext sc) throws CacheException {
		// Reads the connection and query inputs and hands them to runQuery with the collected
		// parameters.
		runQuery(this, sc, sc.getInput("connection"), sc.getInput("query"), collectParams(sc));
	}

	/**
	 * Runs the SQL for the operation and pushes its rows: on a connection opened from connString
	 * (kept by the operation and closed at the end), or, without one, on the connection the script
	 * runs in.
	 */
	static void runQuery(ScriptOperation op, ConnectionContext sc, String connString, String sql, List<Parameter> params)
			throws CacheException {
		try {
			MetadataConnection conn;
			if (StringUtils.isNullOrEmpty(connString)) {
				conn = resolveConnection(sc);
			} else {
				conn = openConnection(connString);
				op.addConnection(conn);
				conn.open();
			}
			// Mode 1 without keys, so no columns are reported hidden.
			populateRows(executeQuery(conn, sql, params, 1), sc);
		} catch (CacheException e) {
			// A CacheException passes through unchanged. Other exceptions are wrapped under the
			// operation's name.
			throw e;
		} catch (Exception e) {
			throw new CacheException(op.getName(), ErrorCodeException.messageOf(e));
		} finally {
			// Runs on both connection paths and on failure, closing whatever connections the
			// operation holds.
			op.closeConnections();
		}
	}

}
