package ZalroRio;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TempTableManager implements JsonCallback
{
	private ConnectionContext connection = null;

	public final static String RESULT_INFO_TABLE = "LastResultInfo";

	public final static String SUCCESS_COLUMN = "Success";
	public final static String ERROR_STATUS_CODE_COLUMN = "ErrorStatusCode";
	public final static String ERROR_MESSAGE_COLUMN = "ErrorMessage";
	public final static String ERROR_DESCRIPTION_COLUMN = "ErrorDescription";

	public final static String[] RESULT_INFO_COLUMNS =
	{ SUCCESS_COLUMN, ERROR_STATUS_CODE_COLUMN, ERROR_MESSAGE_COLUMN, ERROR_DESCRIPTION_COLUMN };

	// Success holds 1 or 0, counted as Success = 1 (a BOOLEAN column takes neither on Derby)
	public final static String[] RESULT_INFO_TYPES =
	{ "int", "VARCHAR", "VARCHAR", "VARCHAR" };

	/**
	 * Sizes, RESULT_INFO_TYPES and RESULT_INFO_COLUMNS are read together by index in
	 * createLastResultInfoTable, so all three must keep the same length and order.
	 */
	public final static int[] RESULT_INFO_SIZES =
	{ -1, 255, 2000, 2000 };

	private Vector<ColumnInfo> rows = new Vector<ColumnInfo>();

	public enum SelectMode
	{
		NONE, InsertSelect, UpdateSelect, UpsertSelect, DeleteSelect
	}

	/**
	 * Later checks override earlier ones. With several keys set, the precedence is DeleteSelect,
	 * UpsertSelect, UpdateSelect, InsertSelect; with none set the result is NONE.
	 */
	public static SelectMode resolveSelectMode(ColumnInfo columnInfo) throws CacheException
	{
		SelectMode result = SelectMode.NONE;

		if (!StringUtils.isEmpty(columnInfo.get("InsertSelect")))
			result = SelectMode.InsertSelect;

		if (!StringUtils.isEmpty(columnInfo.get("UpdateSelect")))
			result = SelectMode.UpdateSelect;

		if (!StringUtils.isEmpty(columnInfo.get("UpsertSelect")))
			result = SelectMode.UpsertSelect;

		if (!StringUtils.isEmpty(columnInfo.get("DeleteSelect")))
			result = SelectMode.DeleteSelect;

		return result;
	}

	public TempTableManager(ConnectionContext argConnection) throws CacheException
	{
		this.connection = argConnection;
	}

	public NameValueEntry[] createLastResultInfoTable(NameValueEntry[] customColumns) throws CacheException
	{
		// The four fixed columns come first, then the custom ones. With two custom columns the
		// array has six entries, and the custom ones sit at 4 and 5. customColumns must not be
		// null.
		NameValueEntry[] inputColumns = new NameValueEntry[RESULT_INFO_COLUMNS.length + customColumns.length];
		for (int index = 0; index < RESULT_INFO_COLUMNS.length; index++)
		{
			inputColumns[index] = new NameValueEntry(RESULT_INFO_COLUMNS[index], RESULT_INFO_TYPES[index], RESULT_INFO_SIZES[index]);
		}

		for (int index = 0; index < customColumns.length; index++)
		{
			inputColumns[RESULT_INFO_COLUMNS.length + index] = customColumns[index];
		}

		return createTable(RESULT_INFO_TABLE, inputColumns);
	}

	public NameValueEntry[] createTable(String argTable, NameValueEntry[] argColumns) throws CacheException
	{
		return createTableWithTypes(argTable, argColumns, null, false);
	}

	public NameValueEntry[] createTableWithTypes(String argTable, NameValueEntry[] argColumns, CacheConnector connector, boolean alwaysCreateTempTable) throws CacheException
	{
		try
		{
			if (connector == null)
			{
				connector = new CacheConnector("", "");
			}

			// Fill in the SQL type of columns that have none yet
			for (NameValueEntry keyValuePair : argColumns)
			{
				// An empty label marks a column whose SQL type still has to be found. The label is
				// set on the caller's entry itself, so the passed array comes back filled in.
				if (StringUtils.isEmpty(keyValuePair.getLabel()))
				{
					// With MemoryTempDB the local mapping in getSqlTypeName is used; otherwise the
					// connector resolves the type from the entry's value and type.
					if (Settings.global.getBoolean("MemoryTempDB", false))
					{
						keyValuePair.setLabel(getSqlTypeName(keyValuePair.getValue()));
					}
					else
					{
						keyValuePair.setLabel(connector.getSqlType(keyValuePair.getValue(), keyValuePair.getType()));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception raised while resolving types, not only SQL ones, is reported as a
			// CacheException with code SQLException.
			throw new CacheException("SQLException", ErrorCodeException.messageOf(e));
		}

		NameValueEntry[] result = null;
		// An empty table name creates nothing and returns null.
		if (!StringUtils.isEmpty(argTable))
		{
			String tableName = toTempTableName(argTable);

			StringBuilder createTableDefinition = new StringBuilder();
			for (int index = 0; index < argColumns.length; index++)
			{
				if (createTableDefinition.length() > 0)
				{
					createTableDefinition.append(", ");
				}
				// Each column becomes "[name] TYPE". Columns A INT and B VARCHAR for table X give
				// CREATE TABLE [X#Temp] ([A] INT, [B] VARCHAR).
				createTableDefinition.append("[" + argColumns[index].getName() + "] " + argColumns[index].getLabel());
			}

			if (createTableDefinition.length() > 0)
			{
				createTableDefinition.insert(0, "(");
				createTableDefinition.append(")");
			}

			String sqlTypeName = createTableDefinition.toString();

			String createTableQuery = "CREATE TABLE " + tableName + " " + sqlTypeName;
			ColumnInfo[] tableDefinition = executeQuery(createTableQuery, alwaysCreateTempTable, false, this.connection.newRecord());
			if (tableDefinition != null)
			{
				// The array passed in is returned with its labels filled. The result is null when
				// executeQuery gave no result.
				result = argColumns;
			}
		}

		return result;
	}

	private static String getSqlTypeName(String argType)
	{
		String resultType = "VARCHAR";

		// A missing type counts as string. Any class not matched below, including the Long and
		// Double wrappers, maps to VARCHAR.
		if (argType == null || argType.length() <= 0)
		{
			argType = "string";
		}

		Class<?> fwType = ValueConverter.toClass(argType);

		if (fwType.equals(Byte.class))
		{
			resultType = "TINYINT";
		}
		else if (fwType.equals(Boolean.class) || fwType.equals(boolean.class))
		{
			resultType = "BIT";
		}
		else if (fwType.equals(Integer.class) || fwType.equals(int.class))
		{
			resultType = "INT";
		}
		else if (fwType.equals(long.class))
		{
			resultType = "BIGINT";
		}
		else if (fwType.equals(double.class))
		{
			resultType = "DOUBLE";
		}
		else if (fwType.equals(BigDecimal.class))
		{
			resultType = "DECIMAL";
		}
		else if (fwType.equals(Date.class))
		{
			resultType = "DATE";
		}
		else if (fwType.equals(Time.class))
		{
			resultType = "TIME";
		}

		return resultType;
	}

	public boolean dropTable(String argTable) throws CacheException
	{
		boolean result = false;

		if (!StringUtils.isEmpty(argTable))
		{
			String tableName = toTempTableName(argTable);

			String dropTableQuery = "DROP TABLE " + tableName;
			// Errors are logged, not thrown, and give false.
			ColumnInfo[] tableDefinition = executeQuery(dropTableQuery, false, false, this.connection.newRecord());
			if (tableDefinition == null)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Inserts a row into a temporary table.
	 * 
	 * @param argTable
	 *            Table name (temporary table name added automatically)
	 * @param argColumns
	 *            data type definition for the columns in the temporary table
	 * @param argValues
	 *            values for each column for the inserted row
	 * @return True if the insert was successful otherwise false
	 * @throws CacheException
	 *             CacheException
	 */
	public boolean insertRow(String argTable, NameValueEntry[] argColumns, String[] argValues) throws CacheException
	{
		return insertRowWithTemp(argTable, argColumns, argValues, false);
	}

	public boolean insertRowWithTemp(String argTable, NameValueEntry[] argColumns, String[] argValues, boolean alwaysCreateTempTable) throws CacheException
	{
		boolean result = false;

		// Nothing is run and false is returned unless the table name is set, there is at least one
		// value, and values and columns have equal counts.
		if (!StringUtils.isEmpty(argTable) && argValues.length > 0 && argValues.length == argColumns.length)
		{
			boolean first = true;
			StringBuilder query = new StringBuilder();
			String tableName = toTempTableName(argTable);

			query.append("INSERT INTO " + tableName + " (");

			for (int index = 0; index < argColumns.length; index++)
			{
				// Null values are left out of both lists, but the placeholders keep their original
				// position. Values a, null, c give columns 1 and 3 with @param1 and @param3, the
				// same names setParameters assigns.
				if (argValues[index] != null)
				{
					if (first == false)
					{
						query.append(", ");
					}
					else
					{
						first = false;
					}
					query.append("[" + argColumns[index].getName() + "]");
				}
			}
			query.append(") VALUES (");

			first = true;
			for (int index = 0; index < argValues.length; index++)
			{
				if (argValues[index] != null)
				{
					if (first == false)
					{
						query.append(", ");
					}
					else
					{
						first = false;
					}
					query.append("@param" + (index + 1));
				}
			}
			query.append(")");

			ColumnInfo clean = this.connection.newRecord();
			setParameters(clean, argValues, argColumns);

			ColumnInfo[] tableDefinition = executeQuery(query.toString(), alwaysCreateTempTable, false, clean);
			if (tableDefinition != null)
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Gets the given columns of the rows of a temporary table that match a where condition.
	 * 
	 * @param argTable
	 *            Table name (temporary table name added automatically)
	 * @return the rows, null if the query failed and errors are not thrown
	 */
	public ColumnInfo[] selectColumns(String argTable, String whereCondition, String selectColumns, boolean alwaysCreateTempTable) throws CacheException
	{
		String temporaryTableName = toTempTableName(argTable);
		// The column list and the condition go into the SQL text as given; an empty condition
		// drops the WHERE clause.
		return executeQuery("SELECT " + selectColumns + " FROM " + temporaryTableName + (StringUtils.isEmpty(whereCondition) ? "" : " WHERE " + whereCondition), alwaysCreateTempTable, true, this.connection.newRecord());
	}

	/**
	 * Gets all columns of the rows of a temporary table that match a where condition.
	 * 
	 * @param argTable
	 *            Table name (temporary table name added automatically)
	 * @return the rows, null if the query failed and errors are not thrown
	 */
	public ColumnInfo[] selectRows(String argTable, String whereCondition, boolean alwaysCreateTempTable) throws CacheException
	{
		return selectColumns(argTable, whereCondition, "*", alwaysCreateTempTable);
	}

	/**
	 * Gets all rows from a temporary table.
	 * 
	 * @param argTable
	 *            Table name (temporary table name added automatically)
	 * @return the rows, null if the query failed
	 */
	public ColumnInfo[] selectAllRows(String argTable) throws CacheException
	{
		return selectColumns(argTable, "", "*", false);
	}

	/**
	 * Creates a temporary table from the column descriptions, inserts the given rows,
	 * selects them again with the where clause and carries the "rows@next" value of
	 * the last input row over to the last result row.
	 * 
	 * @param upperResults
	 *            rows to insert
	 * @param lowerColumns
	 *            column descriptions (ColumnName, DataType, COLUMN_SIZE)
	 * @param argTable
	 *            temporary table name
	 * @param whereClause
	 *            where condition for the select
	 * @param argCon
	 *            connector used to resolve the SQL types
	 * @return the selected rows
	 * @throws Exception
	 */
	public List<ColumnInfo> copyRowsToTable(List<ColumnInfo> upperResults, List<ColumnInfo> lowerColumns, String argTable, String whereClause, CacheConnector argCon) throws Exception
	{
		NameValueEntry[] tableColumns = new NameValueEntry[lowerColumns.size()];
		for (int loop = 0; loop < lowerColumns.size(); loop++)
		{
			String udtType = lowerColumns.get(loop).get("DataType");
			tableColumns[loop] = new NameValueEntry(lowerColumns.get(loop).get("ColumnName"), udtType, StringUtils.toInt(lowerColumns.get(loop).get("COLUMN_SIZE"), 0));
		}
		// alwaysCreateTempTable is true for every query in this method, so any query error is
		// thrown instead of logged.
		createTableWithTypes(argTable, tableColumns, argCon, true);

		for (ColumnInfo tempResultSet : upperResults)
		{
			String[] tempRowValues = new String[tableColumns.length];
			for (int j = 0; j < tableColumns.length; j++)
			{
				// Each value is looked up by the normalized column name.
				tempRowValues[j] = tempResultSet.getValueAt(StringUtils.normalizeName(tableColumns[j].getName()), 0);
			}

			insertRowWithTemp(argTable, tableColumns, tempRowValues, true);
		}

		ColumnInfo[] resultCi = selectRows(argTable, whereClause, true);
		// rows@next of the last input row is copied onto the last selected row, which must be a
		// RowWrapper. With no input rows the copied value is null. With no selected rows the list
		// stays empty and nothing is copied.
		String totalRows = upperResults.isEmpty() ? null : upperResults.get(upperResults.size() - 1).get("rows@next");

		List<ColumnInfo> returnRs = new ArrayList<>();
		if (resultCi != null && resultCi.length > 0)
		{
			for (int i = 0; i < resultCi.length; i++)
			{
				returnRs.add(resultCi[i]);
			}
			((RowWrapper) returnRs.get(returnRs.size() - 1)).setFlag(false);
			returnRs.get(returnRs.size() - 1).set("rows@next", totalRows);
			((RowWrapper) returnRs.get(returnRs.size() - 1)).setFlag(true);
		}
		return returnRs;

	}

	/**
	 * Reads rows from an XML aggregate, a JSON aggregate or a #temp table.
	 * 
	 * @param queryTable
	 *            XML or JSON aggregate, or a table name containing #temp
	 * @param additionalStatic
	 *            description of the input used in the error message
	 * @param temptableName
	 *            root element of the XML aggregate
	 * @param xmlContent
	 *            whether XML aggregates are accepted
	 * @param jsonContent
	 *            whether JSON aggregates are accepted
	 * @return the rows
	 */
	public ColumnInfo[] queryTable(String queryTable, String additionalStatic, String temptableName, boolean xmlContent, boolean jsonContent) throws CacheException
	{
		ColumnInfo[] result = null;
		String tableName = StringUtils.normalize(queryTable);

		// A blank input returns null without error.
		if (!StringUtils.isEmpty(tableName))
		{
			// The checks run in the order XML, JSON, #temp. The #temp match ignores case and must
			// not be at position 0, so "#temp" on its own ends in the exception below.
			boolean isAggregate = false;
			boolean isTempTableName = false;
			boolean isJson = false;
			int iStartIndex = -1;

			// Detect XML / JSON aggregates and #temp table names.
			if (tableName.startsWith("<") && tableName.endsWith(">"))
			{
				isAggregate = true;
			}
			else if (tableName.startsWith("{") && tableName.endsWith("}"))
			{
				isJson = true;
			}
			else if ((iStartIndex = tableName.toLowerCase().indexOf("#temp")) > 0)
			{
				// Strip the #temp suffix from the table name
				tableName = tableName.substring(0, tableName.toLowerCase().indexOf("#temp"));
				isTempTableName = true;
			}

			// An aggregate whose kind is not enabled by xmlContent or jsonContent falls through to
			// the exception.
			if (isAggregate && xmlContent == true)
			{
				ConnectionContext connection = (new ContextFactory()).create();
				XmlParser xmlParser = new XmlParser(connection);
				xmlParser.setHandler(this);

				// rows is filled through handleRow during parsing, so it is cleared first; it is
				// shared by every call on this instance.
				rows.clear();
				xmlParser.parse(tableName, "/" + temptableName + "/Row");
				result = new ColumnInfo[rows.size()];
				for (int index = 0; index < rows.size(); index++)
				{
					result[index] = rows.elementAt(index);
				}
			}
			else if (isJson && jsonContent == true)
			{
				ConnectionContext connection = (new ContextFactory()).create();
				JsonBase jsonParser = new JsonBase(connection);
				jsonParser.setCallback(this);

				rows.clear();
				jsonParser.parseWithPath(tableName, "/json");
				result = new ColumnInfo[rows.size()];
				for (int index = 0; index < rows.size(); index++)
				{
					result[index] = rows.elementAt(index);
				}
			}
			else if (isTempTableName)
			{
				// The suffix was cut off above and is added back here: "orders#TEMP" becomes
				// "orders", then "[orders#Temp]".
				tableName = toTempTableName(tableName);
				// The temp table is expected to exist already
				String columnSelection = String.format("SELECT * FROM %1$s", tableName);
				result = executeQuery(columnSelection, false, true, this.connection.newRecord());
			}
			else
			{
				throw new CacheException("500", "The input for " + additionalStatic + " was not recognized as a valid table name or aggregate.");
			}
		}

		return result;
	}

	/**
	 * Returns true for XML or JSON aggregates. For a #temp table name the table is
	 * dropped and the result of the drop is returned.
	 * 
	 * @param queryTable
	 *            Table name
	 * @return boolean
	 */
	public boolean isQueryTarget(String queryTable) throws CacheException
	{
		boolean result = false;
		String tableName = StringUtils.normalize(queryTable);

		// For a #temp name this drops the table, so the call has a side effect. A name with #temp
		// at position 0 gives false.
		if (tableName.startsWith("<") && tableName.endsWith(">"))
		{
			result = true;
		}
		else if (tableName.startsWith("{") && tableName.endsWith("}"))
		{
			result = true;
		}
		else if (tableName.toLowerCase().indexOf("#temp") > 0)
		{
			result = dropTable(tableName);
		}

		return result;
	}

	/**
	 * Converts the table name to a temp table name.
	 * 
	 * @param argTable
	 *            normal table name
	 * @return table name with "#Temp" appended if missing, enclosed in brackets
	 */
	private String toTempTableName(String argTable)
	{
		// The suffix is added only if "#temp" appears nowhere in the name, in any case. Brackets
		// are added only when the name neither starts with '[' nor ends with ']'. "Orders" becomes
		// "[Orders#Temp]".
		if (argTable.toLowerCase().indexOf("#Temp".toLowerCase()) == -1)
		{
			argTable = argTable + "#Temp";
		}
		if (argTable.indexOf('[') != 0 && argTable.lastIndexOf(']') != (argTable.length() - 1))
		{
			argTable = "[" + argTable + "]";
		}
		return argTable;
	}

	private ColumnInfo[] executeQuery(String query, boolean bAlwaysCreateTempTable, boolean bSelect, ColumnInfo clean) throws CacheException
	{
		ColumnInfo[] result = null;
		try
		{
			ItemReference ie = null;
			if (bSelect)
			{
				ie = new SqlCommandOperation(true);
			}
			else
			{
				ie = new SqlCommandOperation(false);
			}

			clean.set("query", query);
			clean.set("connection", "");

			// this.connection must be an RssCallHelper; any other context fails with
			// ClassCastException, which the catch below does not handle.
			result = ((RssCallHelper) this.connection).execute(ie, clean);
		}
		catch (CacheException e)
		{
			// Only CacheException is handled here. It is rethrown when the caller asked for
			// errors. Otherwise it is logged at level 4 when a logfile setting exists, and null is
			// returned.
			if (bAlwaysCreateTempTable)
			{
				throw e;
			}
			else
			{
				// Otherwise the error is only logged
				String logParameter = this.connection.getSetting("logfile");
				if (!StringUtils.isEmpty(logParameter))
				{
					LogManager.getLogger(logParameter).log(4, "Error executing query to temporary database. Query: [{0}] Error Message: [{1}]", new String[]
					{ query, e.getMessage() });
				}
			}
		}
		return result;
	}

	private void setParameters(ColumnInfo argColumnInfo, String[] argValues, NameValueEntry[] argTypes) throws CacheException
	{
		if (argValues != null)
		{
			// Earlier parameter lists are cleared so a reused record carries only this row's
			// parameters. Each non-null value adds a name, value and type entry under the
			// param<index+1> name used in insertRowWithTemp.
			argColumnInfo.clear("paramname");
			argColumnInfo.clear("paramvalue");
			argColumnInfo.clear("paramtype");

			for (int index = 0; index < argValues.length; index++)
			{
				if (argValues[index] != null)
				{
					argColumnInfo.set("paramname#", "param" + (index + 1));
					argColumnInfo.set("paramvalue#", argValues[index]);
					// getValue holds the type name, the same field createTableWithTypes maps to
					// SQL types.
					argColumnInfo.set("paramtype#", argTypes[index].getValue());
				}
			}
		}
	}

	@Override
	public void handleRow(ConnectionContext argCon) throws CacheException
	{
		// The content is copied into a new record instead of keeping the context's content object.
		Record temp = argCon.newRecord();
		StringUtils.copyFields(argCon.getContent(), temp, false);
		this.rows.add(temp);
	}

	@Override
	public void setDataItems(ArrayList<Record> argRecords) throws CacheException
	{
	}
}
