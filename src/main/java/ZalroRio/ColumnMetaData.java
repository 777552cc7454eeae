/*
 * Answers JDBC result-set metadata from a list of column description rows kept by the base class.
 * Each row is a Hashtable keyed by names such as COLUMN_NAME, DATA_TYPE and TYPE_NAME. Column
 * numbers are 1-based and map to rows.get(col - 1). Display size, type and key flag are computed
 * once into columnInfo, on the first call that needs them. The other getters read the row on every
 * call, and several flags return constants.
 */
package ZalroRio;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

class ColumnMetaData extends ColumnResultBuilder implements ResultSetMetaData {

	public ColumnMetaData(ColumnDescriptor[] rows, MetadataConnection parent_) {
		super(rows, parent_);
	}

	public ColumnMetaData(ColumnDescriptor[] variableRows, Hashtable<String, List<ColumnInfo>> variableData,
			SqlSelect query, MetadataConnection parent) throws Exception {
		super(variableRows, variableData, query, parent);
	}

	public ColumnMetaData(ColumnDescriptor[] variableRows, List<ColumnInfo> row, MetadataConnection parent,
			SqlSelect query) throws Exception {
		super(variableRows, row, parent, query);
	}

	public String getCatalogName(int col) throws SQLException {
		// The catalog comes from TABLE_CAT only when this setting equals fullschema in any case.
		// Otherwise the default catalog is returned, even when rows is null.
		String schemaSetting = Settings.current.getValue("ResultsIncludeSchema");
		if (schemaSetting == null || !schemaSetting.toLowerCase().equals("fullschema"))
			return MetadataConnection.DEFAULT_CATALOG;
		if (rows == null)
			return null;
		return (String) rows.get(col - 1).get("TABLE_CAT");
	}

	public String getColumnClassName(int col) throws SQLException {
		return null;
	}

	public int getColumnCount() throws SQLException {
		if (rows == null)
			return 0;
		return rows.size();
	}

	public int getColumnDisplaySize(int col) throws SQLException {
		// While loadColumnInfo runs, columnInfo is still null, so this falls back to getPrecision
		// on the row.
		loadColumnInfo();
		if (columnInfo != null)
			return columnInfo[col - 1].displaySize;
		return getPrecision(col);
	}

	public String getColumnLabel(int col) throws SQLException {
		if (rows == null)
			return null;
		// The label is the column name; no separate label entry is read.
		return (String) rows.get(col - 1).get("COLUMN_NAME");
	}

	public String getColumnName(int col) throws SQLException {
		if (rows == null)
			return null;
		return (String) rows.get(col - 1).get("COLUMN_NAME");
	}

	public boolean isKey(int col) throws SQLException {
		loadColumnInfo();
		if (columnInfo != null) {
			// Without cached info, a missing or unparseable ISKEY entry ends in the catch and
			// yields false.
			return columnInfo[col - 1].isKeyColumn;
		}
		if (rows == null)
			return false;
		boolean ret = false;
		try {
			ret = ValueConverter.toBoolean(rows.get(col - 1).get("ISKEY").toString());
		} catch (Exception t) {
		}
		return ret;
	}

	public int getColumnType(int col) throws SQLException {
		loadColumnInfo();
		if (columnInfo != null) {
			return columnInfo[col - 1].columnType;
		}
		if (rows == null)
			return java.sql.Types.VARCHAR;
		// DATA_TYPE must hold integer text; otherwise this throws an unchecked exception.
		return Integer.valueOf(rows.get(col - 1).get("DATA_TYPE").toString());
	}

	public Hashtable getColumnRow(int col) throws SQLException {
		if (rows == null)
			return null;
		return rows.get(col - 1);
	}

	public String getColumnTypeName(int col) throws SQLException {
		if (rows == null)
			return null;
		return rows.get(col - 1).get("TYPE_NAME").toString();
	}

	public int getPrecision(int col) throws SQLException {
		if (rows == null)
			return 0;
		// Numeric types read NUMERICPRECISION and all others read COLUMN_SIZE. For example,
		// INTEGER reads NUMERICPRECISION while VARCHAR reads COLUMN_SIZE.
		switch (getColumnType(col)) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.SMALLINT:
			return Integer.valueOf(rows.get(col - 1).get("NUMERICPRECISION").toString());
		default:
			return Integer.valueOf(rows.get(col - 1).get("COLUMN_SIZE").toString());
		}
	}

	public int getScale(int col) throws SQLException {
		if (rows == null)
			return 0;
		return Integer.valueOf(rows.get(col - 1).get("DECIMAL_DIGITS").toString());
	}

	public String getSchemaName(int col) throws SQLException {
		if (rows == null)
			return null;
		return (String) rows.get(col - 1).get("TABLE_SCHEM");
	}

	public String getTableName(int col) throws SQLException {
		if (rows == null)
			return null;
		return (String) rows.get(col - 1).get("TABLE_NAME");
	}

	public boolean isAutoIncrement(int col) throws SQLException {
		if (rows == null)
			return false;
		Object v = rows.get(col - 1).get("IS_AUTOINCREMENT");
		// A missing, empty or unparseable IS_AUTOINCREMENT entry gives false.
		if (v == null || v.equals(""))
			return false;
		else {
			boolean ret = false;
			try {
				ret = ValueConverter.toBoolean(v.toString());
			} catch (Exception t) {
			}
			return ret;
		}
	}

	public boolean isCaseSensitive(int col) throws SQLException {
		return true;
	}

	public boolean isCurrency(int col) throws SQLException {
		return false;
	}

	public boolean isDefinitelyWritable(int col) throws SQLException {
		return false;
	}

	public int isNullable(int col) throws SQLException {
		if (rows == null)
			return 0;
		// The NULLABLE entry is returned as its integer, and 0 when there are no rows.
		return Integer.valueOf(rows.get(col - 1).get("NULLABLE").toString());
	}

	public boolean isReadOnly(int col) throws SQLException {
		if (rows == null)
			return false;
		// Boolean.valueOf gives true only for the text true in any case, so other values read as
		// not read-only.
		return Boolean.valueOf(rows.get(col - 1).get("ISREADONLY").toString());
	}

	public boolean isSearchable(int col) throws SQLException {
		return false;
	}

	public boolean isSigned(int col) throws SQLException {
		return false;
	}

	public boolean isWritable(int col) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped. Any other interface raises a
		// ResultSetException naming it.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new ResultSetException(Messages.format("The metadata does not wrap {0}.", iface.getName()));
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	private boolean initialized = false;
	private ColumnAttributes[] columnInfo;

	private void loadColumnInfo() {
		if (initialized)
			return;
		// The flag is set before the loop because the getters called below call back into this
		// method. They then return at once and read the rows directly, avoiding endless recursion.
		initialized = true;
		try {
			int count = getColumnCount();
			ColumnAttributes[] info = new ColumnAttributes[count];
			for (int i = 0; i < count; i++) {
				info[i] = new ColumnAttributes(getColumnDisplaySize(i + 1), getColumnType(i + 1), isKey(i + 1));
			}
			this.columnInfo = info;
		} catch (Exception t) {
			// After any failure columnInfo stays null and initialized stays true, so later calls
			// read the rows each time without retrying.
			this.columnInfo = null;
		}
	}

	/**
	 * Immutable snapshot of one column's display size, JDBC type and key flag, as cached by
	 * loadColumnInfo.
	 */
	class ColumnAttributes {
		public final int displaySize;
		public final int columnType;
		public final boolean isKeyColumn;

		public ColumnAttributes(int displaySize, int columnType, boolean keyColumn) {
			this.displaySize = displaySize;
			this.columnType = columnType;
			this.isKeyColumn = keyColumn;
		}

	}
}
