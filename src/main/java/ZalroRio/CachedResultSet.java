/*
 * Exposes rows already held in memory through the JDBC ResultSet interface, reading every cell as
 * a string and converting it on demand. Each typed getter that takes an index looks up the
 * column's name in the metadata and calls the name-based getter. That getter checks that next has
 * moved onto a row, fetches the raw string through getColumnValue and converts it with one of the
 * to* helpers. getColumnValue applies trial masking, resolves aliases and optional internal names,
 * then lets the owner's variables and constants override the cell, and records nullness for
 * wasNull. next moves a forward-only cursor and pulls further pages when the loaded rows run out;
 * scrolling is refused, the older update methods do nothing and the JDBC 4 update methods throw.
 */
package ZalroRio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Forward-only, read-only cursor over the rows, metadata and owner inherited from QueryResult.
 * Those inherited fields must be filled in before any getter is called, because every read goes
 * through rows.get(rowIndex) and casts metaData to ColumnMetaData.
 */
public class CachedResultSet extends QueryResult implements java.sql.ResultSet
{
    //~ Instance fields --------------------------------------------------------

    protected boolean skipColumnMapping = false;
    /**
     * Returned as-is by getStatement; nothing in this class assigns it, so it stays null unless
     * set from outside.
     */
    public java.sql.Statement owningStatement;

    /**
     * Read once in the constructor from the ReportsGMTTime setting and passed as the mode flag to
     * parseDateTime by toDate, toDateWithCalendar and toTimestamp.
     */
    private boolean reportsGmtTime = false;
    /**
     * One parser per result set, reused by parseDateTime for every date and timestamp conversion
     * on this instance.
     */
    private DateFormatter dateParser = new DateFormatter();
    /**
     * Set only by close. While it is false, isClosed reports the owner's state instead.
     */
    private boolean closed = false;
    /**
     * Schema columns fetched from the owner, keyed by lower-cased table name, so getColumnValue
     * asks the owner at most once per table for the life of this result set.
     */
    private Hashtable<String, List<ColumnInfo>> schemaColumnCache = new Hashtable();
    

    /**
     * Counts next calls from -1, so the first call makes it 0 and getRow reports 1. It also
     * increments on calls that return false.
     */
    protected int rowNumber = -1;
    /**
     * Zero means no limit. When positive, next returns false once rowNumber reaches it; with
     * maxRows 2, the first two calls can return true and the third returns false.
     */
    protected int maxRows = 0;

    /**
     * Written by getColumnValue on every read and read back by wasNull and by getObject(int,
     * Class).
     */
    boolean lastValueNull = false;
    
    //~ Constructors -----------------------------------------------------------

    public CachedResultSet() {
        // Runs the QueryResult setup before the GMT flag is read.
        super();
        
        // The setting is read only here, so changing it later does not affect result sets that
        // already exist.
        reportsGmtTime  = Settings.instance.getBoolean("ReportsGMTTime", false);
    }

    //~ Methods ----------------------------------------------------------------

    private int columnIndexOf(String p) {
        // Returns -1 when there is no index map or the name is absent. The lookup lower-cases the
        // name, so the map's keys must be lower-case for any name to match.
        int r = -1;
        if (columnIndexes == null) {
            return r;
        }
        Integer _r = columnIndexes.get(p.toLowerCase());
        r = _r == null ? -1 : _r.intValue();
        return r;
    }

    /**
     * Scrolling is not supported: this returns false and leaves the cursor where it is. The other
     * positioning methods below do the same or do nothing.
     */
    public boolean absolute(int row) throws java.sql.SQLException {
        return false;
    }

    public void afterLast() throws java.sql.SQLException {
    }

    public void beforeFirst() throws java.sql.SQLException {
    }

    /**
     * The update, insert and delete cursor methods are accepted and ignored because the result set
     * is read-only.
     */
    public void cancelRowUpdates() throws java.sql.SQLException {
    }

    public void clearWarnings() throws java.sql.SQLException {
    }

    /**
     * Detaches from the owner first, then drops the cursor, metadata and rows.
     */
    @Override
    public void close() throws java.sql.SQLException {
        if (owner != null) {
            owner.setOpenReader(null);
        }

        // With rowIndex back at -1, every getter fails its must-iterate check. next must not be
        // called after this, because rows is now null.
        rowIndex = -1;
        metaData = null;
        rows = null;
        
        // From here on isClosed returns true no matter what state the owner is in.
        closed = true;
        
        rowNumber = -1;
    }

    public void deleteRow() throws java.sql.SQLException {
    }

    /**
     * Returns -1 for an unknown label instead of throwing; getObject(String, Class) treats any
     * result below 1 as not found.
     */
    public int findColumn(String columnLabel) throws java.sql.SQLException {
        return columnIndexOf(columnLabel);
    }

    public boolean first() throws java.sql.SQLException {
        return false;
    }

    /**
     * Array, stream, LOB, Ref, URL and similar accessors are not supported and always throw
     * ResultSetException.
     */
    public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getArray(int i) is not supported."));
    }

    public java.sql.Array getArray(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getArray(String colName) is not supported."));
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getAsciiStream(int columnIndex) is not supported."));
    }

    public java.io.InputStream getAsciiStream(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getAsciiStream(String columnName) is not supported."));
    }



    /**
     * Maps the index to a name and uses the name path, so index reads get the same masking, alias
     * and formula handling as name reads. The metadata must be a ColumnMetaData or the cast fails.
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex)
                                       throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getBigDecimal(columnName);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel)
                                       throws java.sql.SQLException {
        // rowIndex stays -1 until next succeeds, so reading before the first next throws instead
        // of returning data.
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            // 255 is a marker that tells toBigDecimal not to round. It is kept when the column is
            // not in the index map.
            int scale = 255;
            int index = columnIndexOf(columnLabel);
            if (index > -1) {
                // The column's declared scale drives rounding; a scale of 2 turns "3.14159" into
                // 3.14.
                scale = this.getMetaData().getScale(index);
            }
            return toBigDecimal(getColumnValue(columnLabel), scale);
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    /**
     * Rounds again, HALF_UP, after the column-scale rounding. For a column of scale 2 holding
     * "2.345", the first step gives 2.35 and a requested scale of 1 then gives 2.4.
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale)
                                       throws java.sql.SQLException {
        BigDecimal bd = this.getBigDecimal(columnIndex);
        return bd == null ? null : bd.setScale(scale,
                                                    RoundingMode.HALF_UP);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale)
                                       throws java.sql.SQLException {
        BigDecimal bd = this.getBigDecimal(columnLabel);
        return bd == null ? null : bd.setScale(scale,
                                                        RoundingMode.HALF_UP);
    }

    public java.io.InputStream getBinaryStream(int columnIndex)
                                        throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getBinaryStream(int columnIndex) is not supported."));
    }

    public java.io.InputStream getBinaryStream(String columnLabel)
                                        throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getBinaryStream(String columnName) is not supported."));
    }

    public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getBlob(int i) is not supported."));
    }

    public java.sql.Blob getBlob(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getBlob(String colName) is not supported."));
    }

    /**
     * Same index-to-name delegation as the other typed index getters.
     */
    public boolean getBoolean(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getBoolean(columnName);
    }

    public boolean getBoolean(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            String value = getColumnValue(columnLabel);
            // Null and empty cells both give false. Only a null cell sets wasNull, so callers can
            // tell an empty string from a missing value.
            if ((value == null) || value.equals("")) {
                return false;
            } else {
                // Text that StringUtils cannot read as a boolean falls back to the default of
                // false.
                return StringUtils.toBoolean(value.toString(), false);
            }
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public byte getByte(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getByte(columnName);
    }

    /**
     * Null or empty gives 0; otherwise StringUtils.parseByte is given 0 as its fallback.
     */
    public byte getByte(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            String value = getColumnValue(columnLabel);
            if ((value == null) || value.equals("")) {
                return 0;
            } else {
                return StringUtils.parseByte(value.toString(), (byte) 0);
            }

        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public byte[] getBytes(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getBytes(columnName);
    }

    /**
     * Returns null for a null or empty cell; otherwise each character becomes one byte (see
     * toBytes).
     */
    public byte[] getBytes(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }
        
        try {
            return toBytes(getColumnValue(columnLabel));
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getCharacterStream(int columnIndex) is not supported."));
    }

    public java.io.Reader getCharacterStream(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getCharacterStream(String columnName) is not supported."));
    }

    public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getClob(int i) is not supported."));
    }

    public java.sql.Clob getClob(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getClob(String colName) is not supported."));
    }

    /**
     * Always read-only, which matches the ignored or refused update methods.
     */
    public int getConcurrency() throws java.sql.SQLException {
        return java.sql.ResultSet.CONCUR_READ_ONLY;
    }

    public java.lang.String getCursorName() throws java.sql.SQLException {
        throw new ResultSetException("getCursorName() is not supported.");
    }

    public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getDate(columnName);
    }

    /**
     * Parses through parseDateTime, so the fixed formats are tried before the general parser.
     */
    public java.sql.Date getDate(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toDate(getColumnValue(columnLabel));
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public java.sql.Date getDate(int columnIndex, Calendar cal)
                          throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getDate(columnName, cal);
    }

    /**
     * The calendar is filled with the parsed instant and read back (see toDateWithCalendar).
     */
    public java.sql.Date getDate(String columnLabel, Calendar cal)
                          throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toDateWithCalendar(getColumnValue(columnLabel), cal);
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public double getDouble(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getDouble(columnName);
    }

    public double getDouble(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            int scale = 255;
            int index = columnIndexOf(columnLabel);
            if (index > -1) {
                scale = this.getMetaData().getScale(index);
            }
            return toDouble(getColumnValue(columnLabel), scale);
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    /**
     * Fetch direction and size cannot be read, while their setters are silently ignored.
     */
    public int getFetchDirection() throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getFetchDirection() is not supported."));
    }

    public int getFetchSize() throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getFetchSize() is not supported."));
    }

    public float getFloat(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getFloat(columnName);
    }

    /**
     * toFloat always rounds with the scale it is given, including the 255 default.
     */
    public float getFloat(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            int scale = 255;
            int index = columnIndexOf(columnLabel);
            if (index > -1) {
                scale = this.getMetaData().getScale(index);
            }
            return toFloat(getColumnValue(columnLabel), scale);
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public int getInt(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getInt(columnName);
    }

    /**
     * A null or empty cell gives 0, which wasNull can tell apart from a real 0.
     */
    public int getInt(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toInt(getColumnValue(columnLabel));
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public long getLong(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getLong(columnName);
    }

    /**
     * Int-sized values take the Integer.parseInt route in toLong; larger ones fall back to
     * StringUtils.parseLong.
     */
    public long getLong(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toLong(getColumnValue(columnLabel));
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    /**
     * Returns the inherited metadata cast to ColumnMetaData; getColumnValue casts it further to
     * ColumnResultBuilder to reach the query.
     */
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return (ColumnMetaData) metaData;
    }

    /**
     * National-character reads are the same as plain string reads, because every cell is already a
     * Java String.
     */
    public String getNString(int columnIndex) throws java.sql.SQLException {
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws java.sql.SQLException {
        return getString(columnLabel);
    }

    /**
     * Reads by index and then converts according to the column's SQL type.
     */
    public Object getObject(int columnIndex) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        // Returns null without touching the cell when metadata or rows are missing or the current
        // row slot holds null.
        if ((this.metaData == null) || (this.rows == null) ||
                (this.rows.get(this.rowIndex) == null)) {
            return null;
        }

        ColumnMetaData meta = (ColumnMetaData) this.metaData;
        String s = null;
        // The index goes through the column name so that getColumnValue applies the same masking
        // and overrides as name-based reads.
        s = meta.getColumnName(columnIndex);

        String v = null;

        try {
            v = this.getColumnValue(s);
        } catch (SqlException sql) {
            throw new ResultSetException(sql.getMessage());
        }

        // getObjectByType uses the raw value only to detect null; for typed columns it reads the
        // cell again through the typed getter.
        return getObjectByType(v, columnIndex);
    }

    /**
     * Reads by label. A label not in the index map still returns whatever getColumnValue produces,
     * such as a variable or constant value.
     */
    public Object getObject(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        Object v = null;
        int index = this.columnIndexOf(columnLabel);
        
        String value = null;
        try
        {
            // The value is read before the index is checked, so resolution errors surface even for
            // labels with no index entry.
            value = this.getColumnValue(columnLabel);
        }
        catch (SqlException ex)
        {
            throw new ResultSetException(ex.getMessage());
        }
        
        // With no index the raw string is returned unconverted.
        if (index == -1) {
            // Column not found: return the raw value
            v = value;
        } else {
            // A known column goes through getObject(int), which reads the cell again and converts
            // it by type.
            v = this.getObject(index);
        }

        return v;
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getObject(int i, Map<String, Class<?> map) is not supported."));
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getObject(String colName, Map<String, Class<?> map) is not supported."));
    }

    public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getRef(int i) is not supported."));
    }

    public java.sql.Ref getRef(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getRef(String colName) is not supported."));
    }

    /**
     * One-based row number: 0 before the first next, 1 after it. Because rowNumber also increments
     * on failed calls, the count keeps rising past the end.
     */
    public int getRow() throws java.sql.SQLException {
        return rowNumber + 1;
    }

    public short getShort(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getShort(columnName);
    }

    /**
     * Null or empty gives 0 through toShort.
     */
    public short getShort(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toShort(getColumnValue(columnLabel));
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public java.sql.Statement getStatement() throws java.sql.SQLException {
        return owningStatement;
    }

    public String getString(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getString(columnName);
    }

    /**
     * No conversion: an absent cell comes back as null with wasNull true, while masked, formula
     * and constant results come back as their text.
     */
    public String getString(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            String val = getColumnValue(columnLabel);
           
            return val;
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    /**
     * Turns a label into the current row's string in stages. First comes trial masking, then alias
     * translation and mapping resolution, then optional internal-name substitution and the cell
     * lookup. Finally owner variables (formulas) and owner constants, which take precedence over
     * the cell.
     */
    private String getColumnValue(String columnName) throws SqlException
    {
        /*
         * In trial mode, non-key VARCHAR columns of records past the trial
         * limit are masked.
         */
        SqlSelect select = null;
        
        // Reset on every call so wasNull reflects only the latest read. The early returns for
        // masked, formula and constant values leave it false.
        this.lastValueNull = false;
        
        boolean columnRequiresPrivacy  = false;
        boolean isKeyColumn = false;
        
        int columnType = java.sql.Types.VARCHAR;
        int columnDisplaySize =  0;
        try
        {
            // If the metadata is not a ColumnResultBuilder, the exception is swallowed below and
            // select stays null.
            select = ((ColumnResultBuilder) this.getMetaData()).table;
            int z = columnIndexOf(columnName);
            if (z > -1)
            {
                columnType = this.getMetaData().getColumnType(z);
                columnDisplaySize = this.getMetaData().getColumnDisplaySize(z);
                isKeyColumn = ((ColumnMetaData) this.getMetaData()).isKey(z);

                if (this.owner!=null)
                {
                    // Masking needs every condition: owner in trial mode, position past
                    // trialLimit, a non-key VARCHAR column, and a display size at least the
                    // marker's 17 characters. A size-20 column is masked and a size-10 column is
                    // not, so the marker always fits the column width.
                    if (this.owner.isTrial)
                        if (this.position > this.owner.trialLimit)
                            if (!isKeyColumn)
                                if (columnType == java.sql.Types.VARCHAR)
                                   if (columnDisplaySize >= "N/A-Trial Version".length())
                                       columnRequiresPrivacy = true;
                }
            }
        }
        catch (Exception ignore)
        {
        }
        
        // Any failure in the metadata step above leaves masking off, and the read carries on
        // normally.
        if (columnRequiresPrivacy)
            return "N/A-Trial Version";
        
        // Keeps the caller's label (null becomes empty) for skipColumnMapping and for the variable
        // and constant lookups, which use the unresolved name.
        String originalName = columnName == null ? "" : columnName;
        columnName = resolveName(columnName);
        // With mapping skipped, the caller's label replaces whatever resolveName produced.
        if (this.skipColumnMapping) {
            columnName = originalName;
        }

        int idx = -1;
        // For a qualified name, the alias before the first dot is replaced by its translation,
        // compared case-insensitively. With o translated to Orders, "o.Total" becomes
        // "Orders.Total", and an alias with no translation is left as it is. select comes from the
        // metadata step above.
        if ((idx = columnName.indexOf('.')) > -1) {
            String oldAlias = columnName.substring(0, idx);
            String fieldName = columnName.substring(idx + 1);

            // replace the table alias with its translation
            for (Map.Entry<String, String> entry : select.translations.entrySet()) {
                String alias = entry.getKey();
                if (alias.equalsIgnoreCase(oldAlias)) {
                    columnName = entry.getValue() + "." + fieldName;
                    break;
                }
            }
        }

        String s = null;
        String formattedColumnName = null;
        // The row at the cursor; next must have succeeded for rowIndex to be valid.
        ColumnInfo currentRow = this.rows.get(this.rowIndex);
        
        int _usePrivacy = 0;
        
        if (_usePrivacy != 0)
            if (select != null)
                if (!select.defaultTable.startsWith("sys_"))
                    columnName = originalName;

        // Internal-name substitution needs an owner, a query with a default table, and the
        // UseInternalName setting enabled.
        if (owner!=null)
        {
           
            if (!(select == null) && !StringUtils.isNullOrEmpty(select.defaultTable) && Settings.instance.isEnabled("UseInternalName"))
            {
                String tableName = select.defaultTable;
                try
                {
                    List<ColumnInfo> columns;
                   
                    // Only the first read for a table asks the owner for its schema; later reads
                    // of any column in that table reuse the cached list.
                    if (!schemaColumnCache.containsKey(tableName.toLowerCase()))
                    {
                        columns = owner.getSchemaForType(tableName, SchemaType.Kind.SYS_SCRIPT_SCHEMA);
                        schemaColumnCache.put(tableName.toLowerCase(), columns); 
                    }
                    else
                        columns = schemaColumnCache.get(tableName.toLowerCase()); 
                    
                    // The first schema column whose external name matches case-insensitively and
                    // has a non-empty InternalColumnName supplies the name to read. A match with
                    // an empty internal name is skipped and the search goes on. Errors here are
                    // ignored and the name is left as resolved.
                    for (ColumnInfo column : columns)
                    {
                        String externalColumnName = MetadataRows.getColumnName(column);
                        if (columnName.toLowerCase().equals(externalColumnName.toLowerCase()))
                        {
                            String internalColumnName = column.getValue("InternalColumnName");

                            if (internalColumnName != null && internalColumnName.length()>0)
                            {
                                columnName = internalColumnName;
                                break;
                            }

                           

                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }     
            
            
        }

        // Non-indexed rows are looked up by the normalized name. Indexed rows map the lower-cased
        // name to a position in the value vector, and a position past the row's field count leaves
        // the value null. A missing current row gives the empty string, not null.
        if (currentRow != null) {
            if (!currentRow.isIndexed()) {
                formattedColumnName = StringUtils.normalizeName(columnName, true);
                s =currentRow.getValue(formattedColumnName);
            } else {
                Vector<String> fields = currentRow.getValues();

                Object o = currentRow.getColumnIndexes().get(columnName.toLowerCase());
                if (o != null) {
                    int colIdx = (Integer) o;

                    if (fields.size() > colIdx) {
                        s = (String) fields.get(colIdx);
                    }
                }
            }
        } else {
            // no current row
            s = "";
        }

        FormulaRef formulaRef = null;
        
        if (this.owner  != null)
        {
            // Variables are looked up by the caller's original label, not the resolved or
            // translated name.
            formulaRef = owner.getVariable(originalName);
        }

        
        // Unless mapping is skipped, a variable bound to this label is evaluated against the
        // current row and its result is returned in place of the cell.
        if (!this.skipColumnMapping && formulaRef !=null && (_usePrivacy==0 || formulaRef.getFormula().functionName.equals("SCOPE_IDENTITY")))
        {
            String rv = formulaRef.evaluate(currentRow);
            return rv;
        }
        
        Token cval = null;
        
        if (!(_usePrivacy != 0))
        {
            if (this.owner!=null)
            {
                // A constant registered under the original label wins over the cell and returns
                // its text.
                cval = this.owner.getConstant(originalName);
                if (cval != null)
                {
                    return cval.text;
                }
                
            }
            
            
        }

        // Only an absent cell gets here as null; it is recorded for wasNull.
        if (s == null)
            this.lastValueNull = true;
       
        return s;
    }

    public java.sql.Time getTime(int columnIndex) throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getTime(columnName);
    }

    /**
     * Uses toTime, which drops anything up to a 'T' before parsing.
     */
    public java.sql.Time getTime(String columnLabel) throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toTime(getColumnValue(columnLabel));
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public java.sql.Time getTime(int columnIndex, Calendar cal)
                          throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getTime(columnName, cal);
    }

    /**
     * Unlike toTime, the calendar variant passes the whole string to Time.valueOf.
     */
    public java.sql.Time getTime(String columnLabel, Calendar cal)
                          throws java.sql.SQLException {
        if (rowIndex == -1) {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        try {
            return toTimeWithCalendar(getColumnValue(columnLabel), cal);
        } catch (Exception e) {
            throw new ResultSetException(e.getMessage());
        }
    }

    public java.sql.Timestamp getTimestamp(int columnIndex)
                                    throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getTimestamp(columnName);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel)
                                    throws java.sql.SQLException
    {
        if (rowIndex == -1)
        {
            throw new ResultSetException(Messages.format("You must iterate through the result set and check for the next row before reading from it."));
        }

        String o = null;
        
        try
        {
            // A null or empty cell returns null through toTimestamp.
            o = getColumnValue(columnLabel);
            return toTimestamp(o);
            
        }
        catch (Exception ignore)
        {   
        } 

        // Any failure is replaced by a generic message and the original cause is lost. If the read
        // itself failed, o is still null and the message reads "Cannot parse null".
        throw new ResultSetException("Cannot parse " +  o);
    }

    /**
     * The mode flag is fixed to false here, where the conversion helpers pass reportsGmtTime
     * instead.
     */
    private DateFormatter getDateTimeValue(String s) throws SqlException
    {
        return parseDateTime(s, false);
    }
        
    
    /**
     * Tries two fixed patterns in order, date-time first and then date-only, and returns the first
     * result that parses without an exception. Only if neither succeeds is the general parseAny
     * used.
     */
    private DateFormatter parseDateTime(String s, boolean useMode) throws SqlException
    {
        DateFormatter rv = null;
        String[] formats = new String[0];
       
        
        // Splitting on ";" gives the two patterns, tried in the order they are written.
        if (!StringUtils.isNullOrEmpty("yyyy-MM-dd HH:mm:ss;yyyy-MM-dd"))
        {
           formats =  StringUtils.split("yyyy-MM-dd HH:mm:ss;yyyy-MM-dd", true, ";");
        }
        
        for (String df : formats)
        {
            try
            {
                // useMode passes the caller's flag through, normally reportsGmtTime, to the
                // pattern parser.
                rv = this.dateParser.parseWithFormat(s, df, useMode);
                break;
                
            }
            catch(Exception ex)
            {
                // try the next format
            }
        }
        
        // A failure from parseAny is not caught, so it propagates to the calling getter, where it
        // is wrapped.
        if (rv == null)
            rv = this.dateParser.parseAny(s);
        
        
        return rv;
    }

    /**
     * Holdability is not reported; this always throws.
     */
    public int getHoldability() throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("Feature is not supported."));
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal)
                                    throws java.sql.SQLException {
        String columnName = ((ColumnMetaData) this.metaData).getColumnName(columnIndex);
        return getTimestamp(columnName, cal);
    }

    /**
     * Wraps every failure as "Cannot parse" with the raw value, as the no-calendar form does.
     */
    public java.sql.Timestamp getTimestamp(String columnLabel, Calendar cal)
                                    throws java.sql.SQLException {
        

        String o = null;

        try {
            o =  getColumnValue(columnLabel);
            // Parses with StringUtils.parseDate rather than parseDateTime, so the fixed patterns
            // and the GMT flag do not apply here.
            return toTimestampWithCalendar(o, cal);
        } catch (Exception e) {
        }

        throw new ResultSetException("Cannot parse " + o);
        
    }

    /**
     * Forward-only, matching next as the only method that moves the cursor.
     */
    public int getType() throws java.sql.SQLException {
        return java.sql.ResultSet.TYPE_FORWARD_ONLY;
    }

    public java.net.URL getURL(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getURL(int columnIndex) is not supported."));
    }

    public java.net.URL getURL(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getURL(String columnName) is not supported."));
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getUnicodeStream(int columnIndex) is not supported."));
    }

    @SuppressWarnings("deprecation")
    public java.io.InputStream getUnicodeStream(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format(
                "getUnicodeStream(String columnName) is not supported."));
    }

    /**
     * Returns a new empty warning on every call, never null, and nothing is ever stored because
     * clearWarnings does nothing.
     */
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return new java.sql.SQLWarning();
    }

    public void insertRow() throws java.sql.SQLException {
    }

    public boolean isAfterLast() throws java.sql.SQLException {
        return false;
    }

    public boolean isBeforeFirst() throws java.sql.SQLException {
        return false;
    }

    /**
     * Until close is called, the answer follows the owner: the set counts as closed once the owner
     * is no longer open. Without an owner, only the flag counts.
     */
    public boolean isClosed() throws java.sql.SQLException {
        if (owner != null && !closed) {
            return !owner.isOpen();
        }
        
        return closed;
    }

    public boolean isFirst() throws java.sql.SQLException {
        return false;
    }

    public boolean isLast() throws java.sql.SQLException {
        return false;
    }

    public boolean last() throws java.sql.SQLException {
        return false;
    }

    public void moveToCurrentRow() throws java.sql.SQLException {
    }

    public void moveToInsertRow() throws java.sql.SQLException {
    }

    public boolean next() throws java.sql.SQLException {
    // Incremented before the limit check, so rowNumber grows on every call, including ones that
    // return false.
    rowNumber++;
        
        if (this.maxRows > 0 && rowNumber >= this.maxRows)
            return false;
            
        
        // Moves within the loaded rows while any remain. Otherwise it asks loadNextPage for more,
        // and on success moves to rowIndex + 1 as if the next row were now loaded.
        if (rowIndex < (rows.size() - 1) || loadNextPage()) {
            rowIndex++;
            // position counts rows delivered and is what trial masking compares against the
            // owner's trialLimit.
            position++;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the QueryResult iteration method through next so that maxRows and paging apply to
     * both.
     */
    @Override
    public boolean moveNext() throws Exception {
        return this.next();
    }
    
    public boolean previous() throws java.sql.SQLException {
        return false;
    }

    public void refreshRow() throws java.sql.SQLException {
    }

    public boolean relative(int rows) throws java.sql.SQLException {
        return false;
    }

    public boolean rowDeleted() throws java.sql.SQLException {
        return false;
    }

    public boolean rowInserted() throws java.sql.SQLException {
        return false;
    }

    public boolean rowUpdated() throws java.sql.SQLException {
        return false;
    }

    /**
     * Fetch hints are accepted and ignored, since rows come from memory and paging.
     */
    public void setFetchDirection(int direction) throws java.sql.SQLException {
    }

    public void setFetchSize(int rows) throws java.sql.SQLException {
    }

    /**
     * The older update methods quietly do nothing, while the JDBC 4 update methods further down
     * throw readOnly errors.
     */
    public void updateArray(int columnIndex, java.sql.Array x) throws java.sql.SQLException {
    }

    public void updateArray(String columnLabel, java.sql.Array x) throws java.sql.SQLException {
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x,
                                  int length) throws java.sql.SQLException {
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x,
                                  int length) throws java.sql.SQLException {
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws java.sql.SQLException {
    }

    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws java.sql.SQLException {
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x,
                                   int length) throws java.sql.SQLException {
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x,
                                   int length) throws java.sql.SQLException {
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws java.sql.SQLException {
    }

    public void updateBlob(String columnLabel, java.sql.Blob x) throws java.sql.SQLException {
    }

    public void updateBoolean(int columnIndex, boolean x) throws java.sql.SQLException {
    }

    public void updateBoolean(String columnLabel, boolean x) throws java.sql.SQLException {
    }

    public void updateByte(int columnIndex, byte x) throws java.sql.SQLException {
    }

    public void updateByte(String columnLabel, byte x) throws java.sql.SQLException {
    }

    public void updateBytes(int columnIndex, byte[] x) throws java.sql.SQLException {
    }

    public void updateBytes(String columnLabel, byte[] x) throws java.sql.SQLException {
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x,
                                      int length) throws java.sql.SQLException {
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader,
                                      int length) throws java.sql.SQLException {
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws java.sql.SQLException {
    }

    public void updateClob(String columnLabel, java.sql.Clob x) throws java.sql.SQLException {
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws java.sql.SQLException {
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws java.sql.SQLException {
    }

    public void updateDouble(int columnIndex, double x) throws java.sql.SQLException {
    }

    public void updateDouble(String columnLabel, double x) throws java.sql.SQLException {
    }

    public void updateFloat(int columnIndex, float x) throws java.sql.SQLException {
    }

    public void updateFloat(String columnLabel, float x) throws java.sql.SQLException {
    }

    public void updateInt(int columnIndex, int x) throws java.sql.SQLException {
    }

    public void updateInt(String columnLabel, int x) throws java.sql.SQLException {
    }

    public void updateLong(int columnIndex, long x) throws java.sql.SQLException {
    }

    public void updateLong(String columnLabel, long x) throws java.sql.SQLException {
    }

    public void updateNull(int columnIndex) throws java.sql.SQLException {
    }

    public void updateNull(String columnLabel) throws java.sql.SQLException {
    }

    public void updateObject(int columnIndex, Object x) throws java.sql.SQLException {
    }

    public void updateObject(String columnLabel, Object x) throws java.sql.SQLException {
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws java.sql.SQLException {
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws java.sql.SQLException {
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws java.sql.SQLException {
    }

    public void updateRef(String columnLabel, java.sql.Ref x) throws java.sql.SQLException {
    }

    public void updateRow() throws java.sql.SQLException {
    }

    public void updateShort(int columnIndex, short x) throws java.sql.SQLException {
    }

    public void updateShort(String columnLabel, short x) throws java.sql.SQLException {
    }

    public void updateString(int columnIndex, String x) throws java.sql.SQLException {
    }

    public void updateString(String columnLabel, String x) throws java.sql.SQLException {
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws java.sql.SQLException {
    }

    public void updateTime(String columnLabel, java.sql.Time x) throws java.sql.SQLException {
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws java.sql.SQLException {
    }

    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws java.sql.SQLException {
    }

    public boolean wasNull() throws java.sql.SQLException
    {
        // Reflects only the most recent getColumnValue call, so it must be checked right after the
        // getter it refers to.
        return this.lastValueNull;
    }
    
    /**
     * Creates a result set sharing this one's rows, metadata and owner.
     */
    protected ResultSet copyResultSet() {
        // The new instance points at the same rows list and metadata object, and its cursor state
        // is its own. skipColumnMapping, maxRows, owningStatement and the schema cache are not
        // carried over, and the GMT setting is read again.
        CachedResultSet n = new CachedResultSet();

        n.rows = this.rows;
        n.metaData = this.metaData;
        n.owner = this.owner;

        return n;
    }

    protected BigDecimal toBigDecimal(Object obj, int precision)
                               throws Exception {
                               
           
        // Null and empty both give null rather than zero.
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            // Text that cannot be parsed becomes BigDecimal.ZERO, the fallback passed in.
            BigDecimal bd = StringUtils.parseBigDecimal(obj.toString(), BigDecimal.ZERO);
            // 255 skips rounding. Otherwise HALF_UP applies to the exact decimal text, so "1.005"
            // at precision 2 gives 1.01.
            if (precision != 255) {
                bd = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
            }

            return bd;
            
        }
    }

    /**
     * Gives null for null or empty; otherwise one byte per character with no charset encoding.
     */
    protected byte[] toBytes(Object obj) throws Exception {
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            String	o = obj.toString();
            byte a[] = new byte[o.length()];

            for (int x = 0; x < a.length; x++) {
                // The cast keeps the low 8 bits of each char: 'A' (65) gives 65, and U+0141 gives
                // 0x41.
                a[x] = (byte) o.charAt(x);
            }
            
            return a;
        }
    }

    /**
     * Null and empty give null; otherwise the parsed instant is kept to the millisecond, time of
     * day included.
     */
    protected Date toDate(Object obj) throws Exception {
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            String s = obj.toString();
            
            DateFormatter df = this.parseDateTime(s, reportsGmtTime);
            
            return new Date(df.toDate().getTime());
        }
    }

    /**
     * The calendar is mutated to hold the parsed instant. Reading it straight back returns the
     * same milliseconds, so the calendar's zone does not shift the result.
     */
    protected Date toDateWithCalendar(Object obj, Calendar cal)
                               throws Exception {
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            cal.setTimeInMillis(this.parseDateTime(obj.toString(), reportsGmtTime).toDate().getTime());

            return new java.sql.Date(cal.getTime().getTime());
        }
    }

    protected double toDouble(Object obj, int precision)
                       throws Exception {
        // Null and empty give 0, which wasNull tells apart from a stored zero.
        if ((obj == null) || obj.equals("")) {
            return 0;
        } else {

           
            // Text that cannot be parsed becomes 0.0.
            Double d  = StringUtils.parseDouble(obj.toString(), 0.0);
           
            if (precision == 255) {
                return d.doubleValue();
            } else {
                // Rounding goes through Double.toString, so the decimal text is what gets rounded:
                // 2.675 at precision 2 gives 2.68, because the text "2.675" is rounded HALF_UP
                // rather than the binary value.
                return new BigDecimal(Double.toString(d)).setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
            }           
        }
    }

    protected float toFloat(Object obj, int precision) throws Exception {
        if ((obj == null) || obj.equals("")) {
            return 0;
        } else {
            // Parses with a 0 fallback. The value is always passed to setScale, and with the 255
            // default that only pads zeros and leaves the number unchanged.
            float d = StringUtils.parseFloat(obj.toString(), (float)0);
            
            return new BigDecimal(Float.toString(d)).setScale(precision, BigDecimal.ROUND_HALF_UP).floatValue();
           
            
        }
    }

    /**
     * Null and empty give 0.
     */
    protected int toInt(Object obj) throws Exception {
        if ((obj == null) || obj.equals("")) {
            return 0;
        } else {
            String	o = obj.toString();

            try
            {
                // Plain decimal integers take this route; anything Integer.parseInt rejects is
                // handed to StringUtils.toInt with 0 as the fallback.
                return Integer.parseInt(o);
            }
            catch (Exception ex)
            {
                return StringUtils.toInt(o, 0);
            }
            
        }
    }

    /**
     * Null and empty give 0.
     */
    protected long toLong(Object obj) throws Exception {
        if ((obj == null) || obj.equals("")) {
            return 0;
        } else {
            String	o = obj.toString();

            try
            {
                // Values within int range parse here. Larger ones, such as 3000000000, make
                // Integer.parseInt throw and are read by StringUtils.parseLong.
                return Integer.parseInt(o);
            }
            catch (Exception ex)
            {
                return StringUtils.parseLong(obj.toString(), 0L);
            }
            
        }
    }

    /**
     * Converts a column value to the Java type matching the column's SQL type.
     *
     * @param obj the raw column value
     * @param idx the column index
     *
     * @return the converted value, or null for a null value
     */
    protected Object getObjectByType(Object obj, int idx)
                              throws java.sql.SQLException
    {
        // A null raw value gives null at once, without calling any typed getter.
        if (obj == null) {
            return null;
        }

        Object o = obj;
        
        // Each listed SQL type reads the cell again through its typed getter, with primitive
        // results boxed, and the NULL type gives null. Unlisted types, such as VARCHAR or REAL,
        // return the raw string unchanged.
        switch (((ColumnMetaData) metaData).getColumnType(idx)) {
        case java.sql.Types.TINYINT:
            o = this.getByte(idx);

            break;

        case java.sql.Types.BIGINT:
            o = this.getLong(idx);

            break;

        case java.sql.Types.NULL:
            o = null;

            break; 

        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
            o = this.getBigDecimal(idx);

            break;

        case java.sql.Types.DOUBLE:
            o = this.getDouble(idx);

            break;

        case java.sql.Types.INTEGER:
            o = this.getInt(idx);

            break;

        case java.sql.Types.SMALLINT:
            o = this.getShort(idx);

            break;

        case java.sql.Types.FLOAT:
            o = this.getFloat(idx);

            break;

        case java.sql.Types.BOOLEAN:
            o = this.getBoolean(idx);

            break;

        case java.sql.Types.DATE:
            o = getDate(idx);

            break;

        case java.sql.Types.TIME:
            o = getTime(idx);

            break;

        case java.sql.Types.TIMESTAMP:
            o = getTimestamp(idx);

            break;
        }
        
        return o;
    }

    protected short toShort(Object obj) throws Exception {
        // Null and empty give 0; otherwise StringUtils.parseShort is given 0 as its fallback.
        if ((obj == null) || obj.equals("")) {
            return 0;
        } else {
            return StringUtils.parseShort(obj.toString(), (short) 0);
        }
    }

    protected java.sql.Time toTime(Object obj) throws Exception {
        // Null and empty give null.
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            String value = obj.toString();

            // the time follows a 'T' separator, if there is one
            int i = -1;

            // Keeps only what follows the first 'T', so "…T10:15:30" becomes "10:15:30".
            // Time.valueOf then needs hh:mm:ss and throws IllegalArgumentException otherwise.
            if ((i = value.indexOf('T')) > -1) {
                value = value.substring(i + 1);
            }

            return Time.valueOf(value);
        }
    }

    protected java.sql.Time toTimeWithCalendar(Object obj, Calendar cal)
                                        throws Exception {
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            // The calendar is mutated with the parsed time and read back, which leaves the
            // milliseconds unchanged.
            cal.setTimeInMillis(Time.valueOf(obj.toString()).getTime());

            return new java.sql.Time(cal.getTime().getTime());
        }
    }

    protected java.sql.Timestamp toTimestamp(Object obj)
            throws Exception {
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
            boolean isTrial = false;
            
            // Trial mode is asked of the owner for each conversion; with no owner the full value
            // is used.
            if (this.owner != null)
                isTrial = owner.isTrialMode();
            
            String s = obj.toString();
            
            DateFormatter df = this.parseDateTime(s, reportsGmtTime);
            
            Date dp;
            
            if (isTrial)
            {
                // In trial mode the truncated() form of the parsed value supplies the instant.
                dp = new Date(df.truncated().toDate().getTime());
            }
            else
            {   
                dp = new Date(df.toDate().getTime()); 
            }
                
            // java.sql.Date keeps the full milliseconds, so the Timestamp gets the parsed instant,
            // time of day included.
            long ms = dp.getTime();
            java.sql.Timestamp ts = new java.sql.Timestamp(ms);
                          
            return ts;
            
        }
    }

       
    
    protected Timestamp toTimestampWithCalendar(Object obj, Calendar cal)
                                         throws Exception {
        if ((obj == null) || obj.equals("")) {
            return null;
        } else {
           // Uses StringUtils.parseDate, not the pattern list or the GMT flag, and mutates the
           // calendar before reading it back.
           cal.setTimeInMillis(StringUtils.parseDate(obj.toString()).getTime());

            return new Timestamp(cal.getTime().getTime());
        }
    }
   

    //~ JDBC 4 members ---------------------------------------------------------

    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        // Only unwraps to a type this object already is, such as ResultSet or CachedResultSet; any
        // other interface throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new ResultSetException(Messages.format("The result set does not wrap {0}.", iface.getName()));
    }

    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
        // Uses the same test as unwrap, so the two always agree.
        return iface.isInstance(this);
    }

    /**
     * The value converted to the type: String, the boxed number and boolean types, BigDecimal,
     * byte[], the java.sql date types, or Object (getObject). Null when the value is null.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws java.sql.SQLException {
        // Each supported class calls its matching getter, with primitive results boxed. A class
        // not listed throws before any cell is read.
        Object v;
        if (type == String.class) {
            v = getString(columnIndex);
        } else if (type == Integer.class) {
            v = getInt(columnIndex);
        } else if (type == Long.class) {
            v = getLong(columnIndex);
        } else if (type == Short.class) {
            v = getShort(columnIndex);
        } else if (type == Byte.class) {
            v = getByte(columnIndex);
        } else if (type == Double.class) {
            v = getDouble(columnIndex);
        } else if (type == Float.class) {
            v = getFloat(columnIndex);
        } else if (type == Boolean.class) {
            v = getBoolean(columnIndex);
        } else if (type == BigDecimal.class) {
            v = getBigDecimal(columnIndex);
        } else if (type == byte[].class) {
            v = getBytes(columnIndex);
        } else if (type == java.sql.Date.class) {
            v = getDate(columnIndex);
        } else if (type == java.sql.Time.class) {
            v = getTime(columnIndex);
        } else if (type == java.sql.Timestamp.class) {
            v = getTimestamp(columnIndex);
        } else if (type == Object.class) {
            v = getObject(columnIndex);
        } else {
            throw new ResultSetException(Messages.format("getObject(int columnIndex, Class<T> type) is not supported for {0}.", type.getName()));
        }
        // A null cell makes primitive getters return 0 or false, so lastValueNull from the last
        // read turns those back into null. Masked, formula and constant values are never treated
        // as null.
        return this.lastValueNull ? null : type.cast(v);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws java.sql.SQLException {
        // The position comes from the inherited index map and is then resolved back to a name
        // through the metadata by the index-based form.
        int index = findColumn(columnLabel);
        // findColumn returns -1 for unknown labels, so this check catches them and also refuses a
        // position of 0.
        if (index < 1) {
            throw new ResultSetException(Messages.format("Column {0} not found.", columnLabel));
        }
        return getObject(index, type);
    }

    public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getRowId(int columnIndex) is not supported."));
    }

    public java.sql.RowId getRowId(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getRowId(String columnLabel) is not supported."));
    }

    public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getNClob(int columnIndex) is not supported."));
    }

    public java.sql.NClob getNClob(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getNClob(String columnLabel) is not supported."));
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getSQLXML(int columnIndex) is not supported."));
    }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getSQLXML(String columnLabel) is not supported."));
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getNCharacterStream(int columnIndex) is not supported."));
    }

    public java.io.Reader getNCharacterStream(String columnLabel) throws java.sql.SQLException {
        throw new ResultSetException(Messages.format("getNCharacterStream(String columnLabel) is not supported."));
    }

    // The result set is read-only (CONCUR_READ_ONLY): the JDBC 4 update methods are refused.

    private static java.sql.SQLException readOnly(String method) {
        // Returns the exception instead of throwing it, so the update methods can write throw
        // readOnly(...) and the compiler sees that each one always throws.
        return new ResultSetException(Messages.format("{0} is not supported: the result set is read-only.", method));
    }

    /**
     * Every JDBC 4 update method below throws at once, since the cursor is CONCUR_READ_ONLY.
     */
    public void updateRowId(int columnIndex, java.sql.RowId x) throws java.sql.SQLException {
        throw readOnly("updateRowId");
    }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws java.sql.SQLException {
        throw readOnly("updateRowId");
    }

    public void updateNString(int columnIndex, String nString) throws java.sql.SQLException {
        throw readOnly("updateNString");
    }

    public void updateNString(String columnLabel, String nString) throws java.sql.SQLException {
        throw readOnly("updateNString");
    }

    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws java.sql.SQLException {
        throw readOnly("updateNClob");
    }

    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws java.sql.SQLException {
        throw readOnly("updateNClob");
    }

    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw readOnly("updateNClob");
    }

    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw readOnly("updateNClob");
    }

    public void updateNClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw readOnly("updateNClob");
    }

    public void updateNClob(String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw readOnly("updateNClob");
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        throw readOnly("updateSQLXML");
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        throw readOnly("updateSQLXML");
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException {
        throw readOnly("updateNCharacterStream");
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw readOnly("updateNCharacterStream");
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException {
        throw readOnly("updateNCharacterStream");
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw readOnly("updateNCharacterStream");
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
        throw readOnly("updateAsciiStream");
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException {
        throw readOnly("updateAsciiStream");
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException {
        throw readOnly("updateAsciiStream");
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws java.sql.SQLException {
        throw readOnly("updateAsciiStream");
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
        throw readOnly("updateBinaryStream");
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException {
        throw readOnly("updateBinaryStream");
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException {
        throw readOnly("updateBinaryStream");
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws java.sql.SQLException {
        throw readOnly("updateBinaryStream");
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException {
        throw readOnly("updateCharacterStream");
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw readOnly("updateCharacterStream");
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException {
        throw readOnly("updateCharacterStream");
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw readOnly("updateCharacterStream");
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        throw readOnly("updateBlob");
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        throw readOnly("updateBlob");
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws java.sql.SQLException {
        throw readOnly("updateBlob");
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws java.sql.SQLException {
        throw readOnly("updateBlob");
    }

    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw readOnly("updateClob");
    }

    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        throw readOnly("updateClob");
    }

    public void updateClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        throw readOnly("updateClob");
    }

    public void updateClob(String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        throw readOnly("updateClob");
    }
}
