/*
 * Loads rows into a staging table named after the target plus the _TEMP suffix, then moves them
 * into the target table. initialize must run first: it opens the connection, builds the column
 * lists and SQL fragments through buildStatements, and prepares the insert that addBatchRow uses.
 * Rows go in through addBatchRow, which commits each full batch, and flushBatch executes the rest.
 * commitMerge then either replaces the target's contents or merges by key, using one merge
 * statement when the driver supplies it and the server version allows it, and mergeRows otherwise.
 * keyIndexes, columnNames and resultSet are shared by these steps.
 */
package ZalroRio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BatchProcessor {
	public static final String TEMP_SUFFIX = "_TEMP";

	/**
	 * Opened by initialize and released by close; every statement here runs on it except the
	 * temp-table read in mergeRows.
	 */
	private java.sql.Connection connection = null;
	/**
	 * Row source for readRow and bindRow when they get a null ResultSet; mergeRows points it at
	 * the temp table rows, and close releases it.
	 */
	private java.sql.ResultSet resultSet;

	/**
	 * Rows per executed batch; initialize replaces it with the configured batch size.
	 */
	private int batchSize = 100;
	private int timeout = 300;
	private String catalog;
	private String connectionKey;
	/**
	 * Counts rows passed to addBatchRow since initialize; mergeRows resets it to zero, and
	 * commitMerge and flushBatch use it to decide what still has to run.
	 */
	public long rowCount = 0;
	private DatabaseDriver database;
	private CacheLogger logger;

	private KeyInfo tableDef;
	/**
	 * Set on the first readRow call where the driver reports column sizes, so the sizes are
	 * fetched only once.
	 */
	private boolean metadataLoaded = false;
	/**
	 * Maximum lengths that readRow looks up by lower-case column name.
	 */
	private java.util.Hashtable<String, Integer> columnSizes;

	private PreparedStatement batchStatement = null;

	public long totalRows = 0;

	/**
	 * Cleared when the insert statement cannot be prepared; commitMerge then always runs its
	 * transaction.
	 */
	public boolean supportsBatch = true;
	/**
	 * Set to false when commitMerge fails.
	 */
	public boolean succeeded = true;
	/**
	 * Result of isServerVersionSupported; when false, commitMerge uses mergeRows even if the
	 * driver gives a merge statement.
	 */
	public boolean mergeSupported = true;
	/**
	 * Cleared by the constructor for the '*' wildcard, which makes commitMerge replace the
	 * target's contents instead of merging by key.
	 */
	public boolean allowMerge = true;
	public boolean started = false;
	/** With false a failed replication window is passed over: TableReplicator records the next window as its start. */
	public boolean abortOnError = true;
	public String targetTable;
	public String tempTable;

	/**
	 * Zero-based positions in columnNames of the key columns, in column order; keyColumns holds
	 * their names at the same positions.
	 */
	public int[] keyIndexes = null;
	public String[] keyColumns = null;
	public java.util.List<String> columnNames;
	/**
	 * Fragments built by buildStatements and appended after a quoted table name, so the same
	 * column lists serve both the temp table and the target table.
	 */
	private String updateClause;
	private String insertValues;
	private String insertSql;
	private String updateSql;
	private CacheDatabase context;

	public static final String BATCH_UNSUPPORTED_MSG = "Batch Processor: Cache server or cache driver does not support batch operations. Using single statements.";
	public static final String TX_STARTED_MSG = "Batch Processor: Started transaction";
	public static final String TX_ENDED_MSG = "Batch Processor: Ended transaction";

	/**
	 * Only the exact wildcard '*' disables merging; any other value leaves allowMerge true.
	 */
	public BatchProcessor(String wildCardCharacter) {
		if (wildCardCharacter.equals("*")) {
			this.allowMerge = false;
		}

	}

	/**
	 * Copies connection, option and table settings from the instance, then opens its own
	 * connection; a connect failure is logged and rethrown as IllegalStateException, and started
	 * stays false. The insert and update SQL built here target the temp table; mergeRows later
	 * rebuilds them for the target. With prepare false, or when preparing fails, batchStatement
	 * stays null, and a prepare failure also clears supportsBatch.
	 */
	public void initialize(CacheDatabase instance, boolean prepare) {
		context = instance;
		logger = instance.logger;
		database = instance.getConnection().getDriver();
		connectionKey = instance.getConnection().getConnectionKey();
		catalog = instance.getConnection().getCatalog();
		batchSize = instance.getOptions().getBatchSize();
		tableDef = instance.tableDefinition;
		timeout = instance.getOptions().getTimeout();

		try {
			connection = database.connect(connectionKey);
		} catch (Exception ex) {
			logger.log("Batch Processor: Failed to connect. Error message: " + ex.getMessage(), 1);
			throw new IllegalStateException("Batch Processor: Failed to connect", ex);
		}

		// Must follow the connect above, because the version check reads the connection's
		// metadata.
		mergeSupported = isServerVersionSupported();

		targetTable = instance.tableName;
		tempTable = instance.tableName + TEMP_SUFFIX;

		// Fills columnNames, keyIndexes and the fragments that the next two lines use.
		buildStatements();

		insertSql = "INSERT INTO " + database.getQuoter().quote(tempTable) + insertValues;
		updateSql = "UPDATE " + database.getQuoter().quote(tempTable) + updateClause;
		rowCount = 0;
		started = true;
		if (prepare)
			try {
				batchStatement = connection.prepareStatement(insertSql);
			} catch (Exception ex) {
				supportsBatch = false;
				logger.log(BATCH_UNSUPPORTED_MSG, 1);
			}
	}

	/**
	 * @return true if this is a known version that supports merge operations
	 */
	private boolean isServerVersionSupported() {
		// Compares the major, then the minor number of the server's product version against the
		// driver's merge version: for 12.3 against 12.1 the majors tie and 3 is not below 1, so
		// merge is allowed; 11.9 against 12.0 fails on the major. A null merge version, or any
		// exception while reading or parsing, gives false.
		try {
			String serverVersion = database.getMergeVersion();

			if (serverVersion == null)
				return false;
			String cacheVersion = this.connection.getMetaData().getDatabaseProductVersion();

			String[] version1Parts = StringUtils.split(cacheVersion, true, ".");
			String[] version2Parts = StringUtils.split(serverVersion, true, ".");

			int major1 = StringUtils.toInt(version1Parts[0]);
			int major2 = StringUtils.toInt(version2Parts[0]);

			if (major1 > major2)
				return true;
			else if (major1 != major2)
				return false;

			if (StringUtils.toInt(version1Parts[1]) < StringUtils.toInt(version2Parts[1]))
				return false;
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * Reads the row values and truncates string values that are longer than
	 * their column allows.
	 *
	 * @param rs
	 *            ResultSet to read from, or null to use the current result set
	 * @throws SQLException
	 */
	private RowSet readRow(ResultSet rs) throws SQLException {
		// Sizes load on the first call only; if the driver reports none, the truncation below is
		// skipped as well.
		if (!metadataLoaded && database.supportsColumnSizes()) {
			metadataLoaded = true;
			columnSizes = CacheStatementBuilder.getColumnSizes(context, tableDef);
		}

		// A given ResultSet is read with readRows; otherwise the resultSet field is read with
		// fromResultSet.
		RowSet result = rs != null ? RowSet.readRows(rs) : RowSet.fromResultSet(resultSet);

		if (context.getOptions().isTruncationEnabled() && database.supportsColumnSizes() && result != null) {
			for (int i = 0; i < result.rowCount; i++) {
				RowSet.Column column = result.getRow(i);

				int maxSize = columnSizes.get(column.columnName.toLowerCase());

				if (column.value != null) {
					boolean isString = column.sqlType == java.sql.Types.VARCHAR;
					// Only VARCHAR values are cut: with a limit of 10, a 14-character value is
					// logged at level 3 and cut to its first 10 characters.
					if (isString && column.value.toString().length() > maxSize) {
						context.log("Warning: The size of data for the column '" + column.columnName
								+ "' with size '" + column.value.toString().length()
								+ "' is too large for this column and will be truncated.'", 3);
						column.value = column.value.toString().substring(0, maxSize);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Bind parameter values and add a single row to a batch
	 *
	 * @param rs
	 *            ResultSet valid rs
	 * @throws Exception
	 */
	public void addBatchRow(ResultSet rs, boolean values, int type, Object[] keys) throws Exception {
		// The first row also opens the transaction by turning auto-commit off.
		rowCount++;
		if (rowCount == 1) {
			connection.setAutoCommit(false);
			logger.log(TX_STARTED_MSG, 1);
		}

		bindRow(rs, this.batchStatement, values, keys);

		this.batchStatement.addBatch();
		// Each full batch is executed and committed; with a batch size of 100, rows 100 and 200
		// trigger this, and after 250 rows the last 50 wait for flushBatch.
		if (rowCount % this.batchSize == 0) {
			batchStatement.executeBatch();
			connection.commit();
			batchStatement.clearBatch();
		}
	}

	/**
	 * Runs a DROP TABLE SQL statement
	 *
	 * @param tableName
	 * @throws Exception
	 */
	public void dropTable(String tableName) throws Exception {
		try {
			// Failures are logged with the table name and rethrown, so callers such as commitMerge
			// stop.
			executeSql("DROP TABLE " + database.getQuoter().quote(tableName));
		} catch (Exception ex) {
			logger.log(
					"Batch Processor: Failed to drop table [" + tableName + "]. Error message: " + ex.getMessage(),
					1);
			throw ex;
		}
		logger.log("Batch Processor: Executed query: DROP TABLE [" + tableName + "]", 1);
	}

	/**
	 * Drops the target table and renames the _TEMP table to replace it.
	 *
	 * @throws Exception
	 */
	public void replaceTargetTable() throws Exception {
		// The target is dropped before the rename; if the rename then fails, the exception is
		// rethrown with the target already gone.
		dropTable(targetTable);

		try {
			executeSql(database.getRenameTableSql(tempTable, targetTable));
		} catch (Exception ex) {
			logger.log("Batch Processor: Failed to rename table [" + tempTable + "] to [" + targetTable
					+ "]. Error message: " + ex.getMessage(), 1);
			throw ex;
		}
		logger.log("Batch Processor: Executed query: ALTER TABLE [" + tempTable + "] RENAME [" + targetTable + "]",
				1);

	}

	/**
	 * Closes the result set, the batch statement and the connection.
	 *
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// Each resource is closed and set to null, so a second call does nothing.
		if (resultSet != null) {
			this.resultSet.close();
			resultSet = null;
		}

		if (this.batchStatement != null) {
			this.batchStatement.close();
			batchStatement = null;
		}

		if (connection != null) {
			if (!connection.isClosed())
				connection.close();
			connection = null;
		}
	}

	public void commitMerge() throws Exception {
		// When merging is disallowed or there are no key columns, the target's rows are replaced
		// wholesale instead of matched by key.
		boolean replace = !allowMerge || keyIndexes.length == 0;

		// Works out to rowCount != 0 || !supportsBatch || replace: the transaction is skipped only
		// when batching is in use, no rows were added and a key merge was chosen.
		if (supportsBatch && rowCount != 0 || !supportsBatch || replace) {
			connection.setAutoCommit(false);

			try {
				if (replace) {
					// Deletes all rows of the target table and copies the rows
					// of the temp table into it
					String sql = "DELETE FROM " + database.getQuoter().quote(targetTable) + " WHERE 1=1";

					logger.log("Batch Processor: Executing query: " + sql, 1);
					executeSql(sql);

					sql = "INSERT INTO " + database.getQuoter().quote(targetTable) + " SELECT * FROM "
							+ database.getQuoter().quote(tempTable);

					logger.log("Batch Processor: Executing query: " + sql, 1);
					executeSql(sql);
					// On this path the temp table is dropped inside the transaction; the key-merge
					// path drops it after the commit below.
					dropTable(tempTable);
				} else {
					logger.log("Batch Processor: Executing merge from [" + tempTable + "] to [" + targetTable + "]",
							1);
					String mergeSql = database.getMergeSql(targetTable, columnNames, keyIndexes);
					if (!StringUtils.isEmpty(mergeSql) && mergeSupported) {
						logger.log("Batch Processor: Merge query: " + mergeSql, 1);
						executeSql(mergeSql);
					} else {
						// fall back to a row by row merge
						mergeRows();
					}
				}
			} catch (Exception ex) {
				// The processor is marked failed and closed before the exception is rethrown, so
				// no commit happens.
				succeeded = false;
				close();
				throw ex;
			}
			this.connection.commit();
			connection.setAutoCommit(true);
			logger.log("Batch Processor: Executed merge from [" + tempTable + "] to [" + targetTable
					+ "]. Transaction ended.", 1);
		}

		// In the key-merge case the temp table is dropped even when the transaction above was
		// skipped.
		if (!replace) {
			dropTable(tempTable);
		}

		close();
	}

	/**
	 * Flush remaining rows in the batch statement and close the batch
	 *
	 * @throws Exception
	 */
	public void flushBatch() throws Exception {
		if (supportsBatch) {
			// Only a partial last batch can still be pending; when rowCount is a multiple of
			// batchSize, zero included, addBatchRow has already run everything.
			if (rowCount % this.batchSize != 0) {
				batchStatement.executeBatch();
				connection.commit();
				logger.log(TX_ENDED_MSG, 1);
				batchStatement.clearBatch();
			}

			batchStatement.close();
		}
	}

	/**
	 * Closes the ResultSet and suppresses any exception that is caused by
	 * closing the instance
	 *
	 * @param rs
	 */
	public static void closeQuietly(java.sql.ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Bind parameter value from ResultSet to a batch statement
	 *
	 * @param rs
	 *            valid ResultSet to read from
	 * @param statement
	 *            to bind values to
	 * @throws Exception
	 */
	public void bindRow(ResultSet rs, java.sql.PreparedStatement statement, boolean values, Object[] keys)
			throws Exception {
		int colCount = columnNames.size();

		// Key values come from keys, not from the row: an insert binds each key at its own column
		// position, and an update binds them after the SET parameters to match the WHERE clause.
		// For columns (id, name, age) with key id, an insert binds id to 1; an update binds name
		// to 1, age to 2 and id to 3 - 1 + 0 + 1 = 3.
		for (int j = 0; j < keyIndexes.length; j++) {
			int index = values ? keyIndexes[j] + 1 : colCount - keyIndexes.length + j + 1;
			statement.setObject(index, keys[j]);
		}

		RowSet rowSet = readRow(rs);
		int setIndex = 0;
		for (int j = 0; j < colCount; j++) {
			boolean isKey = false;

			for (int keyIndex = 0; keyIndex < keyIndexes.length; keyIndex++) {
				if (j == keyIndexes[keyIndex]) {
					isKey = true;
					break;
				}
			}

			if (!isKey) {
				String colName = columnNames.get(j).toLowerCase();
				// setIndex counts only non-key columns, which gives their positions in the SET
				// clause.
				setIndex++;

				// A value found in the RowSet by lower-case name wins, possibly cut by readRow;
				// otherwise the raw value at column j + 1 of rs is used, or of the resultSet field
				// when rs is null.
				statement.setObject(values ? j + 1 : setIndex,
						rowSet != null && rowSet.findRow(colName) != null ? rowSet.findRow(colName).value : rs == null
								? resultSet.getObject(j + 1) : rs.getObject(j + 1));
			}
		}
	}

	/**
	 * Walks tableDef.columns once, collecting the quoted names, one ? per column and a name=? pair
	 * for each non-key column; key conditions are joined with AND in column order. For (id, name,
	 * age) with key id, the fragments become (id,name,age) VALUES (?,?,?) and SET name=?,age=?
	 * WHERE id=?, with names quoted by the driver's quoter.
	 */
	public void buildStatements() {
		columnNames = new ArrayList<String>();

		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		StringBuilder setClause = new StringBuilder();
		int colCount = tableDef.columns.size();
		List<Integer> keys = new ArrayList<Integer>();
		List<String> keyNames = new ArrayList<String>();

		for (int j = 0; j < colCount; j++) {
			ColumnDefinition e = tableDef.columns.get(j);

			String colName = e.getCacheName();
			columnNames.add(colName);

			if (columns.length() > 0)
				columns.append(",");
			columns.append(database.getQuoter().quote(colName));

			if (values.length() > 0)
				values.append(",");
			values.append("?");

			if (tableDef.columns.get(j).isKey()) {
				keyNames.add(colName);
				keys.add(j);
			} else {
				if (setClause.length() > 0)
					setClause.append(",");
				setClause.append(database.getQuoter().quote(colName)).append("=").append("?");
			}

		}

		StringBuilder keyClause = new StringBuilder();
		// Sized to the key count; with no key columns both arrays are empty, and commitMerge takes
		// the replace path.
		keyIndexes = new int[keys.size()];
		keyColumns = new String[keyNames.size()];

		for (int i = 0; i < keyNames.size(); i++) {
			if (keyClause.length() > 0)
				keyClause.append(" AND ");
			keyClause.append(database.getQuoter().quote(keyNames.get(i))).append("=").append("?");
			keyIndexes[i] = keys.get(i);
			keyColumns[i] = keyNames.get(i);
		}

		this.updateClause = " SET " + setClause.toString() + " WHERE " + keyClause;

		this.insertValues = "(" + columns.toString() + ")" + " VALUES (" + values.toString() + ")";
	}

	/**
	 * Runs a SQL statemnt and discards any result
	 *
	 * @param sql
	 * @throws SQLException
	 */
	public void executeSql(String sql) throws SQLException {
		java.sql.PreparedStatement statement = connection.prepareStatement(sql);
		statement.execute();
	}

	public void rollback() {
		// Errors from the rollback or from restoring auto-commit are ignored.
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Encodes one key part as its length, a colon and the text, or N for null, so the parts of a
	 * composite key cannot run together: (ab, c) gives 2:ab1:c, while (a, bc) gives 1:a2:bc.
	 */
	private static void appendKeyPart(StringBuilder sb, String part) {
		if (part == null)
			sb.append('N');
		else
			sb.append(part.length()).append(':').append(part);
	}

	public void mergeRows() throws Exception {
		java.sql.Connection cn = null;

		rowCount = 0;
		try {
			logger.log(
					"Batch processor: Executing " + (this.supportsBatch ? "batch" : "single row") + " merge",
					1);
			// Retargets the insert and update SQL from the temp table to the target; the fields
			// keep these values afterwards.
			insertSql = "INSERT INTO " + database.getQuoter().quote(targetTable) + insertValues;
			updateSql = "UPDATE " + database.getQuoter().quote(targetTable) + updateClause;

			java.util.Hashtable table = new java.util.Hashtable();

			// Check which keys already exist in the target table
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < keyColumns.length; i++) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(database.getQuoter().quote(keyColumns[i]));
			}

			String keysQuery = "SELECT " + sb + " FROM " + database.getQuoter().quote(targetTable);

			// Each key already in the target is stored in table as an encoded string; a temp row
			// whose key is found there is updated, and any other row is inserted.
			java.sql.PreparedStatement selectKeysStatement = connection.prepareStatement(keysQuery);
			resultSet = selectKeysStatement.executeQuery();
			while (resultSet.next()) {
				sb = new StringBuilder();
				for (int i = 0; i < keyIndexes.length; i++) {
					appendKeyPart(sb, resultSet.getString(i + 1));
				}

				table.put(sb.toString(), "");
			}

			closeQuietly(resultSet);
			selectKeysStatement.close();

			String selectQuery = "SELECT * FROM " + database.getQuoter().quote(tempTable);

			// The temp table is read through a second connection while inserts and updates run on
			// the main one; the finally block closes it.
			cn = database.connect(connectionKey);

			PreparedStatement selectStatement = cn.prepareStatement(selectQuery);
			PreparedStatement currentStatement = null;
			resultSet = selectStatement.executeQuery();

			boolean isSQLite = database.getDriverClassName().equals("org.sqlite.JDBC");

			java.sql.PreparedStatement insertStatement = connection.prepareStatement(insertSql);
			java.sql.PreparedStatement updateStatement = connection.prepareStatement(updateSql);
			long updateCount = 0, insertCount = 0;

			while (resultSet.next()) {
				sb = new StringBuilder();
				Object[] keys = new Object[keyIndexes.length];
				for (int i = 0; i < keyIndexes.length; i++) {
					appendKeyPart(sb, resultSet.getString(keyIndexes[i] + 1));
					keys[i] = resultSet.getObject(keyIndexes[i] + 1);
				}
				boolean isNew = !table.containsKey(sb.toString());
				if (supportsBatch) {
					currentStatement = isNew ? insertStatement : updateStatement;

					// bindRow gets null, so values come from the resultSet field, here the current
					// temp-table row.
					bindRow(null, currentStatement, isNew, keys);
					currentStatement.addBatch();

					long count = -1;

					if (isNew) {
						insertCount++;
						count = insertCount;
					} else {
						updateCount++;
						count = updateCount;
					}

					// Execute in batches; on SQLite the whole batch is executed
					// at the end
					if (count % batchSize == 0 && !isSQLite) {
						currentStatement.executeBatch();
						currentStatement.clearBatch();
					}
				} else {
					currentStatement = isNew ? insertStatement : updateStatement;

					currentStatement.clearParameters();
					bindRow(null, currentStatement, isNew, keys);
					currentStatement.executeUpdate();
				}

			}

			closeQuietly(resultSet);

			if (supportsBatch) {
				if (isSQLite) {
					if (insertCount > 0) {
						insertStatement.executeBatch();
					}
					if (updateCount > 0) {
						updateStatement.executeBatch();
					}
				} else {
					// Runs the leftovers: with a batch size of 100 and 250 inserts, batches ran at
					// 100 and 200, and the remaining 50 run here.
					if (insertCount % batchSize != 0) {
						insertStatement.executeBatch();
					}
					if (updateCount % batchSize != 0) {
						updateStatement.executeBatch();
					}
				}
			}

			insertStatement.close();
			updateStatement.close();
			selectStatement.close();
		} finally {
			if (cn != null)
				cn.close();
		}

	}
}
