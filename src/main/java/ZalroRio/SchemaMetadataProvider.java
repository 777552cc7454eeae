/*
 * Answers schema and statement requests for a database reached through a ConnectorRegistry,
 * reading the selected database, catalog and connection key from the inherited propertyBag. The
 * listing methods ask the connector for table, view, column and index rows, after callFunction and
 * showCreateTableResult reject a missing database or table name. Statements and procedure calls go
 * through runQuery, which opens a MetadataConnection and runs a CacheQueryExecutor;
 * readFieldMetadata and readRows then turn the result into ColumnMeta descriptors and string rows.
 * Selects against INFORMATION_SCHEMA never reach the connection: listMetadata builds synthetic
 * rows from connector listings, and buildFieldsForTable takes their descriptors from ColumnDefs.
 */
package ZalroRio;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Schema metadata provider
 * 
 */
class SchemaMetadataProvider extends AbstractCommandHandler
{
	/// connector used by this instance
	private ConnectorRegistry connector;

	/**
	 * Constructor
	 * 
	 * connector 
	 *            the connector through which tables, views, columns and
	 *            indexes are read
	 */
	public SchemaMetadataProvider(ConnectorRegistry connector)
	{
		this.connector = connector;
	}

	/**
	 *  Lists the fields of the given table
	 */
	@Override
	public Object executeQuery(String table, String database, int charset) throws SqlException
	{
		try
		{
			// A null filter asks for every column of the table; listColumns also fails here when
			// no database is selected or the table name is empty.
			Vector rows = listColumns(table, (Criteria) null);
			// The Vector is copied into a typed array because FilterUtil.selectRows takes an array
			// of rows.
			ColumnInfo[] columns = new ColumnInfo[rows.size()];
			for (int i = 0; i < rows.size(); i++)
				columns[i] = (ColumnInfo) rows.get(i);

			Vector selectedRows = new Vector();
			// Rows are picked on the ColumnName column with a null criterion, and the chosen rows
			// are collected into selectedRows.
			FilterUtil.selectRows(columns, "ColumnName", null, selectedRows);
			ColumnMeta[] fields = new ColumnMeta[selectedRows.size()];
			for (int i = 0; i < selectedRows.size(); i++)
				fields[i] = buildFieldFromRow((ColumnInfo) selectedRows.get(i), null, charset);

			return new FieldListResult(fields);
		}
		catch (Exception ex)
		{
			// Any failure, including the SqlException thrown by listColumns, is replaced by this
			// one message with code 4, so the original cause is not passed on.
			throw new SqlException(4, Messages.format("Cannot list fields for table"));
		}
	}

	/**
	 *  Lists the tables of the selected database
	 */
	@Override
	protected Vector listTables(Criteria filter, String str) throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);
		try
		{
			String args = propertyBag.getConnectionKey();
			// Rows are filtered on their TableName value using the caller's criteria.
			return FilterUtil.filterRows(connector.listTables(db, args), filter, "TableName");
		}
		catch (Exception ex)
		{
			// Connector failures are rethrown as SqlException code 2 with the message taken from
			// the exception.
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
	}

	/**
	 *  Lists the views of the selected database
	 */
	@Override
	protected Vector listViews(Criteria filter) throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);
		try
		{
			String args = propertyBag.getConnectionKey();
			// Same as listTables, but the connector is asked for views; rows are filtered on
			// TableName.
			return FilterUtil.filterRows(connector.listViews(db, args, null), filter, "TableName");
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
	}

	/**
	 *  Procedures are not listed; always returns an empty list
	 */
	@Override
	protected Vector listProcedures(String str, Criteria filter) throws SqlException
	{
		return new Vector();
	}

	/**
	 * Lists the indexes of the given table
	 */
	@Override
	protected Vector listIndexes(String table, Criteria filter) throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);
		// The table name is checked before the connector is called, so an empty name fails with
		// "cannot be found" instead of reaching the connector.
		showCreateTableResult(table);
		try
		{
			String args = propertyBag.getConnectionKey();
			// The connector's index rows are returned as they come; listMetadata's STATISTICS
			// branch matches them by column_name.
			return connector.listIndexes(db, table, args);
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
	}

	/**
	 *  Lists the columns of the given table
	 */
	@Override
	protected Vector listColumns(String table, Criteria filter) throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);
		showCreateTableResult(table);
		try
		{
			String args = propertyBag.getConnectionKey();
			// The rows come back as the connector gives them; the COLUMNS branch of listMetadata
			// filters the rows it builds from them.
			return connector.listColumns(db, table, args);
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
	}

	/**
	 * Executes a select, answering INFORMATION_SCHEMA queries from metadata
	 */
	@Override
	protected Object[] executeSelect(String database, SelectStatement select, ArrayList<Parameter> parms, int charset)
		throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);

		ColumnMeta[] fields = null;
		Object data = null;

		String table = select.schemaName;
		// Only the schema name decides the path: a null or any other schema runs the statement,
		// and INFORMATION_SCHEMA (in any letter case) is answered from metadata.
		if (table == null || !table.equalsIgnoreCase("INFORMATION_SCHEMA"))
		{
			// The database argument is what gets parsed into a NameUtils and run with command type
			// 1 by the private executeQuery.
			data = executeQuery(database, parms);
			// Results that are not a CachedResultSet yield an empty field array here.
			fields = readFieldMetadata((QueryResult) data, charset);
		}
		else
		{
			// The FROM table (for example TABLES or COLUMNS) picks which metadata listing
			// listMetadata builds.
			String name = select.defaultTable;
			data =
				listMetadata(
					table,
					name,
					select.columns,
					select.whereClause,
					select.groupBy,
					propertyBag.getCatalog());
			// Descriptors come from the fixed definitions in ColumnDefs rather than from the rows,
			// so they match the select list even when no rows are found.
			fields = buildFieldsForTable(name, select.columns, charset);
			// Metadata results report the catalog as their database instead of the selected
			// physical database.
			db = propertyBag.getCatalog();
		}

		// Result triple is {database name, field descriptors, data}; data is a QueryResult on the
		// statement path and a Vector of ColumnInfo rows on the INFORMATION_SCHEMA path.
		Object[] result = new Object[] { db, fields, data };
		return result;
	}

	/**
	 *  Calls a stored procedure and reads its rows
	 */
	@Override
	protected Object[] executeCommand(String strCommand, ShowStatement aCommand, int charset)
		throws SqlException
	{
		// Check if a DB has been selected
		String db = propertyBag.getDatabase();
		callFunction(db);
		// A null procedure name is rejected here, before any connection is opened.
		String name = aCommand.getProcedureName();
		if (name == null)
			throw new SqlException(4, Messages.format("The procedure name cannot be null."));

		// callProcedure checks the number of supplied values against the procedure's IN parameters
		// before running it.
		QueryResult qr = callProcedure(name, aCommand.getParameters());
		ColumnMeta[] fields = readFieldMetadata(qr, charset);
		// Every row is read here, so the returned Vector holds the whole result.
		Vector rows = readRows(fields, qr, charset);

		return new Object[] { db, fields, rows };
	}

	/**
	 *  Executes an insert and returns the number of affected records
	 */
	@Override
	protected int executeInsert(String database, InsertStatement2 statement, ArrayList<Parameter> parms)
		throws SqlException
	{
		// The statement is run through the same path as selects; only the affected-record count is
		// returned.
		return executeQuery(database, parms).getRecordsAffected();
	}

	/**
	 *  Executes a delete and returns the number of affected records
	 */
	@Override
	protected int executeDelete(String database, DeleteStatement ind, ArrayList<Parameter> parms) throws SqlException
	{
		return executeQuery(database, parms).getRecordsAffected();
	}

	/**
	 * Executes an update and returns the number of affected records
	 */
	@Override
	protected int executeUpdate(String database, UpdateStatement update, ArrayList<Parameter> parms) throws SqlException
	{
		return executeQuery(database, parms).getRecordsAffected();
	}

	/**
	 * Triggers are not listed; always returns an empty list
	 */
	@Override
	protected Vector listTriggers(Criteria filter) throws SqlException
	{
		return new Vector();
	}

	/**
	 * Events are not listed; always returns an empty list
	 */
	@Override
	protected Vector listEvents(Criteria filter) throws SqlException
	{
		return new Vector();
	}

	/**
	 * Executes a statement for the specified catalog
	 */
	private QueryResult executeQuery(String strStatement, ArrayList<Parameter> parms)
		throws SqlException
	{
		NameUtils name = null;
		try
		{
			// A name that cannot be parsed is reported as SqlException code 2 instead of the
			// parser's exception.
			name = NameUtils.parse(strStatement);
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
		// Command type 1 is the one used for plain statements; callProcedure uses 4.
		return runQuery(name, 1, parms);
	}

	/**
	 * Executes a statement for the specified catalog
	 * 
	 * name 
	 *            the full name of the object to be executed
	 * commandType 
	 *            the command type
	 * parms 
	 *            the parameters
	 */
	private QueryResult runQuery(NameUtils name, int commandType, ArrayList<Parameter> parms)
		throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);

		// The connection is looked up by the selected database and the connection key, and a null
		// result means no open connection.
		MetadataConnection conn = connector.getConnection(db, propertyBag.getConnectionKey());
		if (conn == null)
			throw new SqlException(2, Messages.format("The connection is not open."));

		StatementBuilder cache = new StatementBuilder();
		cache.setConnection(conn);
		// The command type argument only sets the builder's mode; the executor's own commandType
		// is always set to 0 below.
		cache.setMode(commandType);
		cache.setStatement(name);
		CacheQueryExecutor exec = new CacheQueryExecutor(conn);
		exec.cache = cache;
		// The executor's mode is copied from the builder, so it follows the commandType argument.
		exec.mode = cache.getMode();
		exec.commandType = 0;
		// Parameters are handed over only when the list is non-empty; null and empty lists both
		// run the statement without parameters.
		if (parms != null && parms.size() > 0)
			exec.setParameters(parms);

		try
		{
			// Any failure during execution is rethrown as SqlException code 2.
			return exec.execute(name);
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
	}

	/**
	 * Calls a procedure
	 * 
	 * name 
	 *            the name of the procedure
	 * parms 
	 *            the list of parms
	 */
	private QueryResult callProcedure(String str, Vector parms) throws SqlException
	{
		String db = propertyBag.getDatabase();
		callFunction(db);

		MetadataConnection conn = connector.getConnection(db, propertyBag.getConnectionKey());
		if (conn == null)
			throw new SqlException(2, Messages.format("The connection is not open."));

		List rows = null;
		try
		{
			// Each returned row describes one procedure parameter, with at least "direction" and
			// "parametername" values.
			rows = conn.getProcedureParameters(str);
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}

		// Count the number of input parameters
		int parmCount = 0;
		Vector parmNames = new Vector();
		if (rows != null)
		{
			Iterator iter = rows.iterator();
			while (iter.hasNext())
			{
				// Only parameters whose direction is exactly "IN" are counted; OUT and other
				// directions are left out of the count and the call.
				ColumnInfo point = (ColumnInfo) iter.next();
				try
				{
					String dir = point.getValue("direction");
					if ("IN".equals(dir))
						parmNames.add(point.getValue("parametername"));
				}
				catch (CacheException ex)
				{
					// parameters whose description cannot be read are skipped
				}
			}
		}
		// Example: a procedure with IN @a, IN @b and OUT @c gives a count of 2, so exactly two
		// values must be supplied.
		parmCount = parmNames.size();
		// A null parms Vector counts as zero values, which passes only for procedures without IN
		// parameters.
		if (parmCount != (parms == null ? 0 : parms.size()))
			throw new SqlException(2, Messages.format("The number of parameters specified is not valid."));

		// Call the proc using a query
		ArrayList<Parameter> conns = new ArrayList<Parameter>();
		for (int i = 0; i < parmCount; i++)
		{
			String parmName = (String) parmNames.get(i);
			// Values are paired with IN parameters by position; names without a leading "@" are
			// skipped, and their values are dropped with them.
			if (!StringUtils.isEmpty(parmName) && parmName.startsWith("@"))
			{
				String parmValue = (String) parms.get(i);
				// The "@" is stripped, so IN names ["@id", "@name"] with values ["5", "x"] become
				// Parameter("id", "5") and Parameter("name", "x").
				Parameter pair = new Parameter(parmName.substring(1), parmValue);
				conns.add(pair);
			}
		}

		NameUtils name = NameUtils.parse(str);
		// Mode 4 tells the statement builder to run the parsed name as a procedure call.
		return runQuery(name, 4, conns);
	}

	/**
	 * Builds an array of ColumnMeta objects given the columns selected
	 */
	private static ColumnMeta[] buildFieldsForTable(
		String tableName,
		ArrayList<Column> a,
		int charset)
		throws SqlException
	{
		ColumnMeta[] fields = null;

		// A name with no fixed definition in ColumnDefs is rejected, so only the
		// INFORMATION_SCHEMA tables it knows can be selected.
		fields = ColumnDefs.forTable(tableName);
		if (fields == null)
			throw new SqlException(
				2,
				Messages.format(
					"The table '{0}' cannot be found.",
					new Object[] { tableName }));

		// Selecting "*" returns all the fields of the table
		if (a != null)
			for (int i = 0; i < a.size(); i++)
				if ((a.get(i)).name.equals("*"))
				{
					// One "*" anywhere in the list makes the whole list count as "*", so "SELECT
					// *, TABLE_NAME" returns every defined field once.
					a = null;
					break;
				}

		ColumnMeta[] newFields = null;
		ColumnMeta field = null;
		if (a == null)
		{
			// Without a select list, every defined field is returned in definition order, each
			// passed through ColumnMeta.copyOf.
			newFields = new ColumnMeta[fields.length];
			for (int i = 0; i < fields.length; i++)
				newFields[i] = ColumnMeta.copyOf(fields[i]);
		}
		else
		{
			newFields = new ColumnMeta[a.size()];
			for (int i = 0; i < a.size(); i++)
			{
				Column col = a.get(i);
				field = null;
				// A constant column is not looked up in the table; it gets a fixed descriptor
				// named by its alias.
				if (col.kind == ColumnKind.Constant)
					field =
						new ColumnMeta(
							col.alias,
							"",
							"",
							col.alias,
							"",
							83,
							15,
							253,
							1,
							0);
				else
				{
					String temp = col.name;
					// Lookup compares the selected name with each field's original name, ignoring
					// case.
					field = findField(fields, temp);
					// A field is renamed only when the alias differs from the name, so "TABLE_NAME
					// AS t" yields a field named t.
					if (field != null && temp != null && !temp.equals(col.alias))
						field = ColumnMeta.withAlias(field, col.alias, col.alias);
				}

				// Unknown column names fail the whole select instead of being left out.
				if (field == null)
					throw new SqlException(
						2,
						Messages.format(
							"The column '{0}' cannot be found in table '{1}'.",
							new Object[] { col.name, tableName }));
				newFields[i] = ColumnMeta.copyOf(field);
			}
		}

		return newFields;
	}

	/**
	 * Finds the field with the given name Names are case insensitive
	 */
	private static ColumnMeta findField(ColumnMeta[] fields, String value)
	{
		// The first field whose original name matches, ignoring case, wins; value must not be
		// null.
		for (int i = 0; i < fields.length; i++)
		{
			ColumnMeta field = fields[i];
			if (value.equalsIgnoreCase(field.getOriginalName()))
				return field;
		}

		return null;
	}

	/**
	 * Extracts the field metadata for the given result
	 * qr 
	 *            the result from which to extract metadata
	 * charset 
	 *            the charset for the fields
	 */
	private static ColumnMeta[] readFieldMetadata(QueryResult qr, int charset)
		throws SqlException
	{
		// Shortcut for result types with no metadata
		if (!(qr instanceof CachedResultSet))
			return new ColumnMeta[0];

		try
		{
			String name = null;
			String tableName = null;
			int type = 0;
			int size = 0;
			int scale = 0;
			boolean nullable = true;
			boolean key = false;
			boolean ai = false;
			CachedResultSet cqr = (CachedResultSet) qr;
			// The same metadata object is used both as the provider's ColumnMetaData and as a JDBC
			// ResultSetMetaData in the fallback branch.
			ColumnMetaData md = (ColumnMetaData) cqr.getMetaData();

			// Determine the field count
			int fieldCount = md == null ? 0 : md.getColumnCount();
			ColumnMeta[] fields = new ColumnMeta[fieldCount];

			// Build the fields
			for (int i = 1; i <= fieldCount; ++i)
			{
				// A per-column descriptor row is preferred; when it is missing the standard JDBC
				// metadata is used for that column only.
				Hashtable col = md.getColumnRow(i);
				if (col != null)
				{
					name =
						StringUtils.normalize(col.get("COLUMN_NAME").toString());
					type =
						TypeMapper.typeCode((String) col.get("TYPE_NAME"));
					tableName = (String) col.get("TABLE_NAME");
					// Absent size or scale values become 0.
					size =
						col.get("COLUMN_SIZE") == null
							? 0
							: StringUtils.toInt(col.get("COLUMN_SIZE").toString(), 0);
					scale =
						col.get("NUMERICSCALE") == null
							? 0
							: StringUtils.toInt(col.get("NUMERICSCALE").toString(), 0);
					// A missing IS_NULLABLE value counts as nullable, and only "YES" in any case
					// counts as nullable when present.
					nullable =
						col.get("IS_NULLABLE") == null
							? true
							: col.get("IS_NULLABLE").toString().equalsIgnoreCase(
								"YES");
					key =
						col.get("ISKEY") == null
							? false
							: ((String) col.get("ISKEY".toString())).equalsIgnoreCase("True");
					ai =
						col.get("IS_AUTOINCREMENT") == null
							? false
							: col
								.get("IS_AUTOINCREMENT")
								.toString()
								.equalsIgnoreCase(
								"YES");
				}
				else
				{
					ResultSetMetaData jdbcMeta = cqr.getMetaData();
					name = jdbcMeta.getColumnName(i);
					type =
						TypeMapper.typeCode(MetadataRows.sqlTypeName(jdbcMeta.getColumnType(i)));
					tableName = jdbcMeta.getTableName(i);
					size = jdbcMeta.getColumnDisplaySize(i);
					scale = jdbcMeta.getScale(i);
					nullable =
						jdbcMeta.isNullable(i) == ResultSetMetaData.columnNullable;
					// JDBC metadata exposes no key flag here, so columns described this way are
					// never marked as keys.
					key = false;
					ai = jdbcMeta.isAutoIncrement(i);
				}

				// Flag bits: 1 for NOT NULL, 2 and 4 for a key, 512 for auto-increment; for
				// example a non-nullable key column gives 1 | 2 | 4 = 7.
				int flags = 0;
				if (!nullable)
					flags |= 1;
				if (key)
					flags |= 2;
				if (ai)
					flags |= 512;
				if (key)
					flags |= 4;
				fields[i - 1] =
					new ColumnMeta(name, tableName, tableName, name, name, charset, size, type, flags, scale);
			}

			return fields;
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}
	}

	/**
	 * Loads the rows for the given result fields the fields for which to load rows
	 * qr 
	 *            the results from which to read
	 * charset 
	 *            the charset for rows
	 */
	private static Vector readRows(
		ColumnMeta[] fields,
		QueryResult qr,
		int charset)
		throws SqlException
	{
		Vector rows = new Vector();
		try
		{
			// Read the records
			while (qr.moveNext())
			{
				// SQL NULL values are stored as null strings rather than as text.
				final String nullVal = null;
				// Load the next row
				ColumnMapDataItem row = new ColumnMapDataItem();
				for (int i = 0; i < fields.length; ++i)
				{
					ColumnMeta field = fields[i];
					String name = field.getName();
					int type = field.getType();
					// Values are read by 1-based position, matching the order readFieldMetadata
					// built the fields in.
					Object value =
						((CachedResultSet) qr).getObject(i + 1);

					String valueStr = null;
					// Type codes 7 and 12 are written as date and time, 10 as date only, 11 as
					// time only, and all others with toString.
					switch (type)
					{
						// date and time types
						case 7 :
						case 12 :
							valueStr = dateToString((Object) value, nullVal);
							break;
						case 10 :
							valueStr = value == null ? nullVal : (new DateFormatter((Date) value)).format("yyyy-MM-dd");
							break;
						case 11 :
							valueStr = value == null ? nullVal : (new DateFormatter((Date) value)).format("HH:mm:ss");
							break;

						default :
							valueStr = objectToString(value, nullVal);
							break;
					}
					row.putValue(name, valueStr);
				}
				rows.add(row);
			}
		}
		catch (Exception ex)
		{
			throw new SqlException(2, ErrorCodeException.messageOf(ex));
		}

		return rows;
	}

	/**
	 * Fails when no database is selected
	 */
	private static void callFunction(String selectedDatabase) throws SqlException
	{
		// Null and empty names both count as no database selected.
		if (StringUtils.isEmpty(selectedDatabase))
			throw new SqlException(2, Messages.format("No database selected."));
	}

	/**
	 * Fails when no table name is given
	 */
	private static void showCreateTableResult(String table) throws SqlException
	{
		// Null and empty table names are both reported as a table that cannot be found.
		if (StringUtils.isEmpty(table))
			throw new SqlException(
				2,
				Messages.format(
					"The table '{0}' cannot be found.",
					new Object[] { table }));
	}

	/**
	 * Converts a date to a string
	 * value 
	 *            the date to convert
	 * limit 
	 *            the string returned when the value is null
	 */
	private static String dateToString(Object value, String limit)
	{
		String valueStr = null;
		// A null value returns the caller's substitute string instead of formatting a date.
		if (value == null)
		{
			valueStr = limit;
		}
		else
		{
			valueStr =
				(new DateFormatter((Date) value)).format("yyyy-MM-dd HH:mm:ss");
		}
		return valueStr;
	}

	/**
	 * Converts an object to a string
	 * value 
	 *            the value to convert
	 * limit 
	 *            the string returned when the value is null
	 */
	private static String objectToString(Object value, String limit)
	{
		String valueStr = null;
		// A null value returns the caller's substitute string; anything else uses its toString.
		if (value == null)
		{
			valueStr = limit;
		}
		else
		{
			valueStr = value.toString();
		}
		return valueStr;
	}

	/**
	 * Sets the schema of the row and applies the constants and aliases of the select list
	 */
	private ColumnInfo decorateRow(String schemaName, ColumnInfo row, ArrayList<Column> parms)
		throws CacheException
	{
		// The given schema name overwrites whatever TABLE_SCHEMA the row builder set, so the name
		// being listed is what the caller sees.
		row.setValue("TABLE_SCHEMA", schemaName);
		for (int j = 0; parms != null && j < parms.size(); j++)
		{
			Column param = (Column) parms.get(j);
			// A constant with an alias adds its literal text under that alias.
			if (param.kind == ColumnKind.Constant && param.alias != null)
				row.setValue(param.alias, param.value.text);
			else if (!param.name.equals(param.alias))
				row.setValue(param.alias, row.getValue(param.name));
		}

		return row;
	}

	/**
	 * Removes the rows whose values in the given columns repeat an earlier row
	 */
	private void removeDuplicateRows(Vector rows, ArrayList<Token> selectList) throws CacheException
	{
		// An empty list leaves every row; the list itself must not be null.
		if (selectList.size() == 0)
			return;
		Vector dedupRows = new Vector();
		for (int i = 0; i < rows.size(); i++)
		{
			ColumnInfo curr = (ColumnInfo) rows.get(i);
			String[] dedupKeys = new String[selectList.size()];
			for (int j = 0; j < selectList.size(); j++)
			{
				// Each row's key is the ordered values of the listed columns.
				dedupKeys[j] = curr.getValue(selectList.get(j).text);
			}

			boolean matched = false;
			for (int j = 0; j < dedupRows.size(); j++)
			{
				String[] dupRow = (String[]) dedupRows.get(j);
				boolean matchedAll = true;
				for (int k = 0; k < dupRow.length; k++)
				{
					// Values are compared exactly with equals, so keys are expected to be non-null
					// and "Abc" and "abc" differ.
					if (!dupRow[k].equals(dedupKeys[k]))
					{
						matchedAll = false;
						break;
					}
				}
				// Only a match on every key column makes a row a duplicate; the first row with a
				// given key is kept.
				if (matchedAll)
				{
					matched = true;
					break;
				}
			}
			if (matched)
			{
				// The row is removed in place and i steps back so the next row, now at the same
				// index, is not skipped; for rows A, B, A keyed on TABLE_NAME the third is
				// removed.
				rows.removeElementAt(i);
				i--;
			}
			else
			{
				dedupRows.add(dedupKeys);
			}
		}
	}

	/**
	 * Fetch metadata rows for the information schema
	 */
	private Vector listMetadata(String dt, String table, ArrayList<Column> a, Criteria sf_in, ArrayList<Token> list, String dbName)
		throws SqlException
	{
		Vector rows = new Vector();
		try
		{
			// Table names are compared ignoring case; a name matching none of the branches returns
			// an empty Vector.
			if (table.equalsIgnoreCase("TABLES"))
			{
				if (dt.equalsIgnoreCase("INFORMATION_SCHEMA"))
				{
					String[] databases = null;
					// An empty catalog means every database name from the property bag is listed;
					// otherwise only that one.
					if (StringUtils.isEmpty(dbName))
						databases = propertyBag.getDatabaseNames();
					else
					{
						databases = new String[1];
						databases[0] = dbName;
					}
					// listTables reads the database from propertyBag, so the loop switches catalog
					// and database for each name and restores them afterwards.
					String savedCatalog = propertyBag.getCatalog();
					String savedDatabase = propertyBag.getDatabase();
					for (int i = 0; i < databases.length; i++)
					{
						propertyBag.setCatalog(databases[i]);
						// The catalog keeps the logical name, while the database gets the physical
						// name the connector lists tables under.
						propertyBag.setDatabase(connector.lookupDatabase(databases[i]).getPhysicalName());
						Vector vSysTks = listTables(null, "TABLES");
						for (int iNewTablenames = 0; iNewTablenames < vSysTks.size(); ++iNewTablenames)
						{
							ColumnInfo row = buildTableRow(
									(ColumnInfo) vSysTks.get(iNewTablenames),
									propertyBag.getDatabase(), propertyBag.getSessionTime());
							// Rows are decorated before filtering so that the WHERE clause can see
							// aliases and constants.
							row = decorateRow(databases[i], row, a);
							if (FilterUtil.matches(sf_in, row, "TABLE_NAME"))
								rows.add(row);
						}
					}
					propertyBag.setCatalog(savedCatalog);
					propertyBag.setDatabase(savedDatabase);
					// The GROUP BY tokens act as the key for dropping repeated rows across
					// databases.
					removeDuplicateRows(rows, list);
					// The schema is left set to INFORMATION_SCHEMA after the listing, once catalog
					// and database are restored.
					propertyBag.setSchema("INFORMATION_SCHEMA");
				}
				else
				{
					Vector vSysTks = listTables(null, "TABLES");
					for (int i = 0; i < vSysTks.size(); ++i)
					{
						ColumnInfo row = buildTableRow(
								(ColumnInfo) vSysTks.get(i),
								propertyBag.getDatabase(), propertyBag.getSessionTime());
						row = decorateRow(dbName, row, a);
						if (FilterUtil.matches(sf_in, row, "TABLE_NAME"))
							rows.add(row);
					}
				}
			}
			else if (table.equalsIgnoreCase("VIEWS"))
			{
				if (dt.equalsIgnoreCase("INFORMATION_SCHEMA"))
				{
					String[] databases = null;
					if (StringUtils.isEmpty(dbName))
						databases = propertyBag.getDatabaseNames();
					else
					{
						databases = new String[1];
						databases[0] = dbName;
					}
					String savedCatalog = propertyBag.getCatalog();
					String savedDatabase = propertyBag.getDatabase();
					// Same per-database switch and restore as the TABLES branch, but for views.
					for (int i = 0; i < databases.length; i++)
					{
						propertyBag.setCatalog(databases[i]);
						propertyBag.setDatabase(connector.lookupDatabase(databases[i]).getPhysicalName());
						Vector vSysTks = listViews(null);
						for (int iNewTablenames = 0; iNewTablenames < vSysTks.size(); ++iNewTablenames)
						{
							ColumnInfo row = buildViewRow(
									(ColumnInfo) vSysTks.get(iNewTablenames),
									propertyBag.getDatabase());
							row = decorateRow(databases[i], row, a);
							if (FilterUtil.matches(sf_in, row, "TABLE_NAME"))
								rows.add(row);
						}
					}
					propertyBag.setCatalog(savedCatalog);
					propertyBag.setDatabase(savedDatabase);
					removeDuplicateRows(rows, list);
					propertyBag.setSchema("INFORMATION_SCHEMA");
				}
				else
				{
					Vector vSysTks = listViews((Criteria) null);
					for (int i = 0; i < vSysTks.size(); ++i)
					{
						ColumnInfo row = buildViewRow(
								(ColumnInfo) vSysTks.get(i),
								propertyBag.getDatabase());
						row = decorateRow(dbName, row, a);
						if (FilterUtil.matches(sf_in, row, "TABLE_NAME"))
							rows.add(row);
					}
				}
			}
			else if (table.equalsIgnoreCase("COLUMNS"))
			{
				// Columns are listed for tables and views of the selected database only, not for
				// every database.
				Vector vSysTables = listTables(null, "TABLES");
				Vector vSysViews = listViews(null);
				if (vSysViews != null && vSysViews.size() > 0)
					vSysTables.addAll(vSysViews);
				for (int iNewTablenames = 0; iNewTablenames < vSysTables
						.size(); ++iNewTablenames)
				{
					ColumnInfo curr = (ColumnInfo) vSysTables
							.get(iNewTablenames);
					String tableName = null;
					try
					{
						// A row whose name cannot be read keeps a null name, and listColumns then
						// rejects it as a table that cannot be found.
						tableName = StringUtils.defaultIfEmpty(curr.getValue("TableName"), "");
					}
					catch (Exception ex)
					{
						// the table name stays unset
					}
					Vector cols = listColumns(tableName, sf_in);
					for (int iColumn = 0; iColumn < cols.size(); ++iColumn)
					{
						// The position passed is the column's index in the connector's list;
						// buildColumnRow makes it 1-based.
						ColumnInfo row = buildColumnRow(
								(ColumnInfo) cols.get(iColumn), iColumn,
								propertyBag.getDatabase());
						row = decorateRow(dbName, row, a);
						// Only column rows matching the WHERE clause on COLUMN_NAME are kept.
						if (FilterUtil.matches(sf_in, row, "COLUMN_NAME"))
							rows.add(row);
					}
				}
			}
			else if (table.equalsIgnoreCase("STATISTICS"))
			{
				// The table and schema come from the WHERE clause; TABLE_SCHEM is tried when
				// TABLE_SCHEMA is not given.
				String filterTable = FilterUtil.filterValue(sf_in, "TABLE_NAME", propertyBag);
				String filterSchema = FilterUtil.filterValue(sf_in,
						"TABLE_SCHEMA", propertyBag);
				if (StringUtils.isEmpty(filterSchema))
					filterSchema = FilterUtil.filterValue(sf_in, "TABLE_SCHEM", propertyBag);
				String[] tables = null;
				// Without a table filter every table of the selected database is examined; with
				// one, only that table.
				if (StringUtils.isEmpty(filterTable))
				{
					Vector vSysTables = listTables(null, "TABLES");
					tables = new String[vSysTables.size()];
					for (int i = 0; i < vSysTables.size(); i++)
						tables[i] = ((ColumnInfo) vSysTables.get(i))
								.getValue("TableName");
				}
				else
				{
					tables = new String[1];
					tables[0] = filterTable;
				}

				for (int iNewTablenames = 0; iNewTablenames < tables.length; ++iNewTablenames)
				{
					Vector cols = listColumns(tables[iNewTablenames], sf_in);
					Vector indexes = listIndexes(
							tables[iNewTablenames], null);
					// The count restarts for each table and numbers that table's key columns in
					// column order.
					int pkColCount = 0;
					for (int iColumn = 0; iColumn < cols.size(); ++iColumn)
					{
						ColumnInfo colSrc = (ColumnInfo) cols.get(iColumn);
						String key = colSrc.getValue("IsKey");
						if (key == null)
							key = "";
						// Only key columns produce rows; IsKey must read "TRUE" in any case, and a
						// missing value counts as not a key.
						if (key.toUpperCase().equals("TRUE"))
						{
							pkColCount++;
							ColumnInfo row = new ColumnMapDataItem();
							row.setValue("TABLE_CATALOG", "def");
							row.setValue("TABLE_CAT", "def");
							row.setValue("TABLE_SCHEMA", filterSchema);
							row.setValue("TABLE_SCHEM", filterSchema);
							row.setValue("TABLE_NAME",
									colSrc.getValue("TableName"));
							String cname = colSrc.getValue("ColumnName");
							row.setValue("COLUMN_NAME", cname);
							boolean matchFound = false;
							if (indexes != null && indexes.size() > 0)
							{
								for (int i = 0; i < indexes.size(); i++)
								{
									ColumnInfo index = (ColumnInfo) indexes
											.get(i);
									// The first index row with the same column name, ignoring
									// case, supplies the index name and sequence.
									if (cname.equalsIgnoreCase(index
											.getValue("column_name")))
									{
										row.setValue("INDEX_NAME", index
												.getValue("key_name"));
										row.setValue("PK_NAME", index
												.getValue("key_name"));
										row.setValue("SEQ_IN_INDEX", index
												.getValue("seq_in_index"));
										row.setValue("ORDINAL_POSITION",
												index
														.getValue("seq_in_index"));
										row.setValue("KEY_SEQ", index
												.getValue("seq_in_index"));
										matchFound = true;
										break;
									}
								}
							}
							// Without a matching index row the key is reported as PRIMARY with its
							// running count; key columns id and code with no index rows get 1 and
							// 2.
							if (!matchFound)
							{
								row.setValue("SEQ_IN_INDEX", "" + pkColCount);
								row.setValue("ORDINAL_POSITION", ""
										+ pkColCount);
								row.setValue("KEY_SEQ", "" + pkColCount);
								row.setValue("INDEX_NAME", "PRIMARY");
								row.setValue("PK_NAME", "PRIMARY");
							}
							rows.add(row);
						}
					}
				}
			}
			else if (table.equalsIgnoreCase("SCHEMATA"))
			{
				String[] dbList = propertyBag.getDatabaseNames();
				// Every schema row reports the same fixed character set, looked up by its id.
				CharacterSet charset = CharacterSet.forId(33);
				for (int i = 0; i < dbList.length; i++)
				{
					ColumnInfo row = new ColumnMapDataItem();
					row.setValue("CATALOG_NAME", "def");
					row.setValue("SCHEMA_NAME", dbList[i]);
					row.setValue("DEFAULT_CHARACTER_SET_NAME", charset.getName());
					row.setValue("DEFAULT_COLLATION_NAME", charset.getCollation());
					// Schema rows are filtered on SCHEMA_NAME.
					if (FilterUtil.matches(sf_in, row, "SCHEMA_NAME"))
						rows.add(row);
				}
			}
		}
		catch (CacheException ex)
		{
			// Metadata read failures here are rethrown with code 1 rather than the code 2 used by
			// the other listings.
			throw new SqlException(1, ErrorCodeException.messageOf(ex));
		}

		return rows;
	}

	/**
	 * Builds an INFORMATION_SCHEMA.TABLES row for the given table
	 */
	private static ColumnInfo buildTableRow(ColumnInfo source, String schema, SessionTime time)
		throws CacheException
	{
		ColumnInfo row = new ColumnMapDataItem();
		row.setValue("TABLE_CATALOG", "def");
		String schemaName;
		// An unreadable or empty SchemaName falls back to the schema passed in.
		try
		{
			schemaName = StringUtils.defaultIfEmpty(source.getValue("SchemaName"), "");
		}
		catch (Exception ex)
		{
			schemaName = "";
		}
		if ("".equals(schemaName))
			schemaName = schema;
		row.setValue("TABLE_SCHEMA", schemaName);
		row.setValue("TABLE_NAME", StringUtils.defaultIfEmpty(source.getValue("TableName"), ""));
		row.setValue("TABLE_TYPE", "BASE TABLE");
		// The storage values below are fixed placeholders, not read from the table.
		row.setValue("ENGINE", "MEMORY");
		row.setValue("VERSION", "10");
		row.setValue("ROW_FORMAT", "Fixed");
		row.setValue("TABLE_ROWS", "0");
		row.setValue("AVG_ROW_LENGTH", "4096");
		row.setValue("DATA_LENGTH", "0");
		row.setValue("MAX_DATA_LENGTH", "16384");
		row.setValue("INDEX_LENGTH", "0");
		row.setValue("DATA_FREE", "0");
		// The create time is the session time, so every table in one listing reports the same
		// value.
		row.setValue("CREATE_TIME", time.asString());
		row.setValue("TABLE_COLLATION", "utf8_general_ci");
		row.setValue("CREATE_OPTIONS", "");
		row.setValue("TABLE_COMMENT", "");
		return row;
	}

	/**
	 * Builds an INFORMATION_SCHEMA.VIEWS row for the given view
	 */
	private static ColumnInfo buildViewRow(ColumnInfo source, String schema)
		throws CacheException
	{
		ColumnInfo row = new ColumnMapDataItem();
		row.setValue("TABLE_CATALOG", "def");
		// Unlike buildTableRow, a failed SchemaName read is not caught here and ends the listing.
		String schemaName = StringUtils.defaultIfEmpty(source.getValue("SchemaName"), "");
		if ("".equals(schemaName))
			schemaName = schema;
		row.setValue("TABLE_SCHEMA", schemaName);
		row.setValue("TABLE_NAME", StringUtils.defaultIfEmpty(source.getValue("TableName"), ""));
		row.setValue("TABLE_TYPE", "VIEW");
		row.setValue("VIEW_DEFINITION", "");
		row.setValue("CHECK_OPTION", "NONE");
		row.setValue("IS_UPDATABLE", "NO");
		row.setValue("DEFINER", "");
		row.setValue("SECURITY_TYPE", "");
		row.setValue("CHARACTER_SET_CLIENT", "utf8");
		row.setValue("COLLATION_CONNECTION", "utf8_general_ci");
		return row;
	}

	/**
	 * Builds an INFORMATION_SCHEMA.COLUMNS row for the given column
	 */
	private static ColumnInfo buildColumnRow(ColumnInfo source, int position, String schema)
		throws CacheException
	{
		ColumnInfo row = new ColumnMapDataItem();
		row.setValue("TABLE_CATALOG", "def");
		row.setValue("TABLE_SCHEMA", schema);
		row.setValue("TABLE_NAME", StringUtils.defaultIfEmpty(source.getValue("TableName"), ""));
		row.setValue("COLUMN_NAME", StringUtils.defaultIfEmpty(source.getValue("ColumnName"), ""));
		// Positions are 1-based, so the first column of a table gets "1".
		row.setValue("ORDINAL_POSITION", "" + (position + 1));
		if (StringUtils.toBoolean(source.getValue("IsNullable"), false))
			row.setValue("IS_NULLABLE", "YES");
		else
			row.setValue("IS_NULLABLE", "NO");
		String dataType = StringUtils.defaultIfEmpty(source.getValue("DataType"), "");
		// receives the numeric precision and scale, -1 when not applicable
		int[] precision = new int[2];
		row.setValue("DATA_TYPE", TypeMapper.dataTypeName(dataType, precision));
		int size = StringUtils.toInt(source.getValue("ColumnSize"), 0);
		// The same raw size is written as both the character and the octet length.
		row.setValue("CHARACTER_MAXIMUM_LENGTH", "" + size);
		row.setValue("CHARACTER_OCTET_LENGTH", "" + size);
		if (precision[0] != -1)
			row.setValue("NUMERIC_PRECISION", "" + precision[0]);
		if (precision[1] != -1)
			row.setValue("NUMERIC_SCALE", "" + precision[1]);
		row.setValue("CHARACTER_SET_NAME", "utf8");
		row.setValue("COLLATION_NAME", "utf8_general_ci");
		row.setValue("COLUMN_TYPE", TypeMapper.columnType(dataType, size, Boolean.valueOf(false)));
		// A key column is reported as PRI; every other column has an empty key.
		if (StringUtils.toBoolean(source.getValue("IsKey"), false))
			row.setValue("COLUMN_KEY", "PRI");
		else
			row.setValue("COLUMN_KEY", "");
		row.setValue("EXTRA", "");
		row.setValue("PRIVILEGES", "");
		row.setValue("COLUMN_COMMENT", "");
		return row;
	}

	/**
	 * Builds a field from a column row of the connector
	 */
	private ColumnMeta buildFieldFromRow(ColumnInfo row, String alias, int charset)
		throws SqlException
	{
		try
		{
			String tableName = StringUtils.defaultIfEmpty(row.getValue("TableName"), "");
			String origTable = tableName;
			String columnName = StringUtils.defaultIfEmpty(row.getValue("ColumnName"), "");
			String origColumn = columnName;
			// An alias replaces the display name only; the original column name is kept alongside
			// it.
			if (!StringUtils.isEmpty(alias))
				columnName = alias;
			int size = StringUtils.toInt(row.getValue("ColumnSize"), 0);
			int type = TypeMapper.typeCode(StringUtils.defaultIfEmpty(row.getValue("DataType"), ""));
			// string lengths are scaled by the bytes per character of the charset
			if (type == 15 || type == 253 || type == 254)
			{
				CharacterSet cs = CharacterSet.forId(charset);
				if (cs != null)
					size *= cs.getMaxBytesPerChar();
			}
			int flags = 0;
			if (!StringUtils.toBoolean(row.getValue("IsNullable"), false))
				flags |= 1;
			// A key column gets 2, 4 and 512 together, so a non-nullable key gives 1 | 2 | 4 | 512
			// = 519.
			if (StringUtils.toBoolean(row.getValue("IsKey"), false))
				flags = flags | 2 | 4 | 512;
			// The scale is fixed at 5 for every field built this way.
			return new ColumnMeta(columnName, tableName, origTable, columnName, origColumn, charset, size, type, flags, 5);
		}
		catch (Exception ex)
		{
			// Any failure is rethrown with code 4, the same code executeQuery uses when listing
			// fields fails.
			throw new SqlException(4, ErrorCodeException.messageOf(ex));
		}
	}
}
