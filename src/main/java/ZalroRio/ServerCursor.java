/*
 * Implements a server-side cursor over a query text: the constructor reads the cursor name and
 * option values, and open() runs the query once to send column descriptors (plus an extra ROWSTAT
 * column), table info and key info, then a status block carrying the cursor id. fetch() and
 * fetchRows() re-run the query with an offset and limit and stream rows. Each streamed row is
 * recorded as a CursorRow in cursorStates under its position, with currentKey tracking the last
 * one. modifyRow() builds INSERT or UPDATE statements, using the recorded row to form the UPDATE's
 * WHERE clause. Every response is assembled in a PacketBuffer and pushed with flushFlag.
 */
package ZalroRio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ServerCursor extends DataStreamProcessor
{
    /**
     * Session the cursor talks through: it supplies the handle, per-catalog MetadataConnections
     * and the output for every flush.
     */
    private PacketChannel connection;
    private int cursorId;
    private String cursorName;
    private int scrollOptions;
    private int concurrency;
    private int fetchSize;
    /**
     * Taken from connection.getAddress() once, in the constructor, and passed to every PacketUtil
     * write for this cursor.
     */
    private long handle;
    /**
     * Position of the most recently fetched row, or -1 before any fetch; it is the key used by
     * putCursorState and getCursorState.
     */
    private int currentKey = -1;
    /**
     * Maps a row position to the CursorRow captured for it. Entries are only replaced, never
     * cleared here, so the map grows with each distinct position fetched.
     */
    private Hashtable<Integer, CursorRow> cursorStates = new Hashtable();

    /**
     * Shared by every ServerCursor instance through nextCursorId.
     */
    private static int cursorCounter = 0;

    /**
     * Of these, modifyRow only accepts OP_INSERT (4) and OP_FETCH | OP_UPDATE (33).
     */
    private static int OP_FETCH = 1, OP_SCROLL = 2, OP_INSERT = 4, OP_DELETE = 8,
            OP_CLOSE = 16, OP_UPDATE = 32, OP_OPTIONS = 64;

    /**
     * Only FETCH_FIRST is honoured, by fetch().
     */
    private static int FETCH_FIRST = 1, FETCH_PRIOR = 2, FETCH_NEXT = 3,
            FETCH_LAST = 4, FETCH_ABSOLUTE = 5, FETCH_RELATIVE = 6;

    private static int SCROLL_FLAG_1 = 1, SCROLL_FLAG_2 = 2, SCROLL_FLAG_4 = 4, SCROLL_FLAG_8 = 8;

    private static int CONCUR_FLAG_1 = 1, CONCUR_FLAG_2 = 2, CONCUR_FLAG_4 = 4;

    private static final int MAX_INT_VALUE = 2147483647;

    /**
     * Accepts at most five arguments. args[1] must hold the query text used as cursor name, and
     * args[2..4] are optional scroll options, concurrency and fetch size; a null value or an
     * absent argument leaves the field at 0. args[0] is not read.
     */
    public ServerCursor(PacketChannel connection, RestrictionValue[] args) throws MetadataException
    {
        this.connection = connection;
        if (args.length > 5)
            throw new MetadataException(16, "Parameters are invalid.");

        // Any failure here, such as fewer than two arguments or a value that is not an Integer, is
        // rethrown as a code 16 MetadataException carrying the stack trace.
        try
        {
            handle = this.connection.getAddress();
            cursorId = nextCursorId();
            cursorName = (String)args[1].value;

            if (args.length > 2)
            {
                scrollOptions = args[2].value == null ? 0 : ((Integer)args[2].value).intValue();
            }

            if (args.length > 3)
            {
                concurrency = args[3].value == null ? 0 : ((Integer)args[3].value).intValue();
            }

            if (args.length > 4)
            {
                fetchSize = args[4].value == null ? 0 : ((Integer)args[4].value).intValue();
            }

            currentKey = -1;
        }
        catch (Exception e)
        {
            throw new MetadataException(16, StringUtils.getStackTrace(e));
        }
    }

    /**
     * Must run before the fetch methods are useful to the client. It sends descriptors, table info
     * and key info into one writer in that order, followed by a status block with the cursor
     * parameters.
     */
    public void open() throws MetadataException
    {
        try
        {
            ParsedQuery query = ParsedQuery.parse(this.cursorName);
            ConnectionInfo ci = query.getInfo();
            MetadataConnection conn = this.connection.getConnection(ci.catalog);
            // Only the column metadata of this rowset is used here; no rows are read during open.
            ResultRowset rowset = buildQuery(this.connection, query, 2, conn, null);
            PacketBuffer writer = new PacketBuffer();
            sendColumnsWithRowStat(this.connection, rowset, writer);

            sendTableInfo(this.connection, ci, writer);

            sendColumnKeyInfo(this.connection, rowset, writer);

            // Status block: a start record, an int 0, int-typed parameters 0, optionally 2, 3 and
            // 4, then an end record and the final flush.
            PacketUtil.writeStart(writer, this.handle, (short) 17, (short) 193, 0L);

            PacketUtil.writeInt(writer, 0);

            DataType type = DataType.forType((short) 4);

            PacketUtil.writeParam(writer, this.handle, (short) 0, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(this.cursorId));
            // Bit 0x20000 takes precedence over 0x10000: with scrollOptions 0x30000, parameter 2
            // is 2. With neither bit set, parameter 2 is not written at all.
            if ((this.scrollOptions & 0x20000) > 0)
                PacketUtil.writeParam(writer, this.handle, (short) 2, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(2));
            else if ((this.scrollOptions & 0x10000) > 0) {
                PacketUtil.writeParam(writer, this.handle, (short) 2, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(1));
            }

            PacketUtil.writeParam(writer, this.handle, (short) 3, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(4));
            // Same value as MAX_INT_VALUE.
            PacketUtil.writeParam(writer, this.handle, (short) 4, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(2147483647));

            PacketUtil.writeEnd(writer, this.handle, (short) 0, (short) 224, 0L);
            flushFlag(this.connection, (short) 4, writer, true);
            return;
        } catch (Exception e) {
            // Errors from open are reported with code 0, unlike the constructor's 16.
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    /**
     * Writes only an int 0 and the end record; cursorStates and currentKey are left as they are.
     */
    public void close() throws MetadataException {
        try {
            PacketBuffer writer = new PacketBuffer();
            PacketUtil.writeInt(writer, 0);
            PacketUtil.writeEnd(writer, this.handle, (short) 0, (short) 224, 0L);
            flushFlag(this.connection, (short) 4, writer, true);
            return;
        } catch (Exception e) {
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    public void fetch(RestrictionValue[] args) throws MetadataException {
        // A missing or non-Integer args[1] is swallowed, and the default FETCH_FIRST is used.
        int fetchType = FETCH_FIRST;
        try
        {
            fetchType = ((Integer)args[1].value).intValue();
        }
        catch (Exception e) {
        }
        // Any other fetch type ends in the code 16 exception below.
        if (FETCH_FIRST == fetchType) {
            PacketBuffer writer = new PacketBuffer();
            PacketUtil.writeInt(writer, 0);
            PacketUtil.writeEnd(writer, this.handle, (short) 129, (short) 224, 0L);
            try
            {
                ParsedQuery query = ParsedQuery.parse(this.cursorName);
                if (!(query.getQuery() instanceof SelectStatement))
                {
                    throw new MetadataException(0, "Not support TDS Exception");
                }
                // Position 1 and size 1 become offset 0 and limit 1 in fetchRange, so this sends
                // only the first row.
                fetchRange(query, 1, 1, true);
                return;
            }
            catch (Exception e)
            {
                throw new MetadataException(0, StringUtils.getStackTrace(e));
            }
        }

        throw new MetadataException(16, "Parameters are invalid.");
    }

    /**
     * args[1..3] give fetch type, position and size, each defaulting to 0 when null. flush is
     * passed on to sendRows, which rejects false.
     */
    public void fetchRows(RestrictionValue[] args, boolean flush) throws MetadataException
    {
        try
        {
            int fetchType = args[1].value == null ? 0 : ((Integer)args[1].value).intValue();
            int position = args[2].value == null ? 0 : ((Integer)args[2].value).intValue();
            int size = args[3].value == null ? 0 : ((Integer)args[3].value).intValue();
            ParsedQuery query = ParsedQuery.parse(this.cursorName);
            // True whenever bit 0x10 is set: for fetchType 0x12, 0x12 & 0x10 is 16, which is
            // greater than 1, so rows are fetched.
            if ((fetchType & 0x10) > 1)
            {
                if (!(query.getQuery() instanceof SelectStatement))
                {
                    throw new MetadataException(0, "Not support TDS Exception");
                }
                fetchRange(query, position, size, flush);
            }
            else
            {
                // With bit 0x100 set and 0x10 clear, no rows are sent; the position and size are
                // only echoed back as parameters 0 and 1 of a status block.
                if ((fetchType & 0x100) > 0)
                {
                    DataType type = DataType.forType((short) 4);
                    PacketBuffer writer = new PacketBuffer();
                    PacketUtil.writeStart(writer, this.handle, (short) 17, (short) 193, 0L);
                    PacketUtil.writeInt(writer, 0);

                    PacketUtil.writeParam(writer, this.handle, (short) 0, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(position));
                    PacketUtil.writeParam(writer, this.handle, (short) 1, null, (byte) 1, 0, (short) 0, type, Integer.valueOf(size));

                    PacketUtil.writeEnd(writer, this.handle, (short) 0, (short) 224, 0L);
                    flushFlag(this.connection, (short) 4, writer, true);
                }
                else {
                    throw new MetadataException(0, "Not support TDS Exception");
                }
            }
        } catch (Exception e) {
            // MetadataExceptions thrown above are also caught and rewrapped here with code 0 and
            // their stack trace.
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    /**
     * args[1] is the operation, args[2] a position relative to the current row and args[3] a table
     * name resolved through findConnection. Each argument from index 4 on is a column value whose
     * name carries one leading character before the column name.
     */
    public void modifyRow(RestrictionValue[] args)
            throws MetadataException
    {
        try
        {
            PacketBuffer writer = new PacketBuffer();
            int cursorOperation = ((Integer)args[1].value).intValue();
            int position = ((Integer)args[2].value).intValue();
            ConnectionInfo ci = ParsedQuery.findConnection((String)args[3].value);

            MetadataConnection conn = this.connection.getConnection(ci.catalog);
            // Example: args[4] named "@a" and args[5] named "@b" give "INSERT INTO t (a,b) VALUES
            // (@a,@b)" with parameters a and b in that order.
            if (cursorOperation == OP_INSERT)
            {
                if (args.length < 5)
                    throw new MetadataException(0, "Invalid parameters of cursor operation insert.");

                List list = new ArrayList();
                StringBuffer args2 = new StringBuffer();
                StringBuffer stmt = new StringBuffer();
                stmt.append("INSERT INTO ").append(ci.table).append(" (");
                for (int i = 4; i < args.length; i++)
                {
                    String name = columnName(args[i]);
                    Object value = args[i].value;
                    list.add(new Parameter(name, value));
                    stmt.append(name);
                    if (i < args.length - 1)
                        stmt.append(",");
                    args2.append("@").append(name);
                    if (i < args.length - 1)
                        args2.append(",");
                }
                stmt.append(") VALUES (").append(args2.toString()).append(")");
                NameUtils util = NameUtils.parse(stmt.toString());
                // Single-element array used as an out value; executeStatement stores the row count
                // in it, and it becomes the last argument of the status start record.
                int[] status = new int[1];
                executeStatement(util, conn, list, status);

                PacketUtil.writeStart(writer, this.handle, (short) 17, (short) 195, status[0]);
            }
            else if (cursorOperation == (OP_FETCH | OP_UPDATE))
            {
                if (args.length < 5)
                    throw new MetadataException(0, "Invalid parameters of cursor operation update.");

                // Looks up the row recorded under currentKey, i.e. the last row fetched.
                CursorRow keyValue = getCursorState();
                if (null == keyValue)
                {
                    // Loads one row into cursorStates when none is recorded. With currentKey 5 and
                    // position 2, offset 6 is fetched, stored under key 6 and currentKey becomes
                    // 6, so the lookup below finds it.
                    fetchCursor(this.connection, getCurrentKey() + position - 1, 1);

                    keyValue = getCursorState();
                }

                // Still null when the re-run query returned no row at that offset.
                if (null == keyValue)
                {
                    throw new MetadataException(0, "Invalid cursor state.");
                }

                List list = new ArrayList();
                StringBuffer stmt = new StringBuffer();
                // Example: columns a and b give "UPDATE t SET a=@a,b=@b WHERE " followed by the
                // recorded row's condition.
                stmt.append("UPDATE ").append(ci.table).append(" SET ");
                for (int i = 4; i < args.length; i++)
                {
                    String name = columnName(args[i]);
                    Object value = args[i].value;
                    list.add(new Parameter(name, value));
                    stmt.append(name);
                    stmt.append("=@").append(name);
                    if (i < args.length - 1)
                        stmt.append(",");
                }
                stmt.append(" WHERE ");
                stmt.append(keyValue.getWhere());
                // The key parameters follow the SET parameters, so the condition's names must not
                // clash with the updated column names.
                list.addAll(keyValue.getParameters());
                NameUtils util = NameUtils.parse(stmt.toString());
                int[] rowCnt = new int[1];
                executeStatement(util, conn, list, rowCnt);

                PacketUtil.writeStart(writer, this.handle, (short) 17, (short) 195, rowCnt[0]);
            }
            else
            {
                // Every other operation code, OP_DELETE and a plain OP_UPDATE included, is
                // rejected.
                throw new MetadataException(0, "Unsupported cursor command.");
            }
            // Shared trailer for both branches: the start record written above, then an int 0, the
            // end record and a flush.
            PacketUtil.writeInt(writer, 0);
            PacketUtil.writeEnd(writer, this.handle, (short) 0, (short) 224, 0L);
            flushFlag(this.connection, (short) 4, writer, true);
        } catch (Exception e) {
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    @Override
    public void execute(PacketChannel session, ParsedQuery query, Object[] args) throws MetadataException
    {
    }

    // The column name is also used as the parameter name "@name", so it must be a plain identifier.
    private static String columnName(RestrictionValue arg) throws MetadataException
    {
        // Drops the first character of the argument name, so "@qty" gives "qty". A null name or a
        // one-character name yields "" and is rejected; "@a b" is rejected because of the space.
        String name = arg.name == null ? "" : arg.name.substring(1);
        if (name.isEmpty())
            throw new MetadataException(0, "Invalid column name.");
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '@')
                throw new MetadataException(0, "Invalid column name.");
        }
        return name;
    }

    public int getCursorId() {
        return this.cursorId;
    }

    /**
     * Positions are 1-based: position 11 with size 10 gives offset 10 and limit 10. Zero or
     * negative positions are used as the offset unchanged.
     */
    private void fetchRange(ParsedQuery query, int position, int size, boolean flush)
            throws Exception
    {
        int adjust = position > 0 ? position - 1 : position;
        ParsedQuery adjustQuery = ParsedQuery.parse(buildCursorSql(query.getQuery(), size, adjust));

        ConnectionInfo ci = query.getInfo();
        MetadataConnection conn = this.connection.getConnection(ci.catalog);
        ResultRowset rowset = buildQuery(this.connection, adjustQuery, 0, conn, null);
        PacketBuffer writer = new PacketBuffer();

        // The original position, not the offset, is the key of the first row, so rows sent from
        // position 11 are stored under 11, 12, and so on.
        int cnt = sendRows(this.connection, rowset, writer, position, flush);

        // The number of rows sent becomes the last argument of the status start record.
        PacketUtil.writeStart(writer, this.handle, (short) 17, (short) 193, cnt);

        PacketUtil.writeInt(writer, 0);

        PacketUtil.writeEnd(writer, this.handle, (short) 0, (short) 224, 0L);

        flushFlag(this.connection, (short) 4, writer, true);
    }

    /**
     * Sends the rowset's columns with one extra ROWSTAT descriptor appended; three columns produce
     * four descriptors, with ROWSTAT at index 3.
     */
    private void sendColumnsWithRowStat(PacketChannel session, Rowset rowset, PacketBuffer writer) throws IOException, MetadataException
    {
        ColumnMeta[] dstCols = rowset.getColumns();
        int oldLen = dstCols.length;
        ColumnMeta[] newColMeta = new ColumnMeta[oldLen + 1];
        for (int i = 0; i < oldLen; i++)
        {
            newColMeta[i] = dstCols[i];
        }

        ColumnMeta rowStatMeta = new ColumnMeta();
        rowStatMeta.name = "ROWSTAT";
        rowStatMeta.type = DataType.ROWSTAT.TYPE;
        rowStatMeta.length = (int) DataType.ROWSTAT.LENGTH;
        rowStatMeta.nullable = false;
        rowStatMeta.scale = DataType.ROWSTAT.SCALE;
        rowStatMeta.precision = DataType.ROWSTAT.PRECISION;

        newColMeta[oldLen] = rowStatMeta;
        writeDescriptors(session, rowset.getConnectionInfo(), newColMeta, writer);
    }

    /**
     * Only flush == true is supported; otherwise the method throws without writing. The per-column
     * type, length, scale and precision come from the inherited columnTypes, columnLengths,
     * columnScales and columnPrecisions arrays, indexed like rowset.getColumns().
     */
    private int sendRows(PacketChannel session, Rowset rowset, PacketBuffer writer, int currentKey, boolean flush) throws IOException, MetadataException
    {
        long handle = session.getAddress();
        ColumnSource source = session.getColumnSource();
        int cnt = 0;
        ColumnMeta[] columns = rowset.getColumns();
        int cntColumn = columns.length;
        CursorRow rowSource = null;
        if (flush)
        {
            // Row header: byte -127 and unsigned short 65535 come before the first row.
            writer.writeByte(-127);
            writer.writeUShort(65535);
            try
            {
                while (rowset.next())
                {
                    writer.writeByte(-47);

                    Object[] values = new Object[cntColumn];
                    // The key is set before the CursorRow is built, so putCursorState files this
                    // row under currentKey + cnt.
                    setCurrentKey(currentKey + cnt);
                    rowSource = createRowSource(rowset, columns);
                    putCursorState(rowSource);
                    for (int i = 0; i < cntColumn; i++)
                    {
                        Object value = rowset.getValue(i);
                        values[i] = value;
                        boolean isLargeObject = false;
                        // Types 99, 35 and 34 are not written as values; the short 65535 goes in
                        // their place.
                        if (this.columnTypes[i] == 99)
                            isLargeObject = true;
                        else if (this.columnTypes[i] == 35)
                            isLargeObject = true;
                        else if (this.columnTypes[i] == 34)
                            isLargeObject = true;
                        if (isLargeObject)
                        {
                            writer.writeShort(65535);
                        }
                        else PacketUtil.writeValue(writer, handle, this.columnTypes[i], source, this.columnLengths[i], (short) this.columnScales[i], (short) this.columnPrecisions[i], value);
                    }

                    // Each row ends with a ROWSTAT value of 1, which matches the extra descriptor
                    // sent by open.
                    PacketUtil.writeValue(writer, handle, DataType.ROWSTAT.TYPE, source, (int) DataType.ROWSTAT.LENGTH, DataType.ROWSTAT.SCALE, DataType.ROWSTAT.PRECISION, Integer.valueOf(1));
                    cnt++;
                    // Flushed once per row, so large results are not held in one buffer.
                    flushStatus(session, (short) 4, writer, 0);
                }

                return cnt;
            } catch (Exception e) {
                // Failures while streaming rows are reported with code 16 and formatted exception
                // text.
                throw new MetadataException(16, ExceptionText.format(e));
            }

        }

        throw new MetadataException(0, "Unsupported fetch command");
    }

    /**
     * Writes catalog, schema and table in that order, then flushes without the final flag.
     */
    private void sendTableInfo(PacketChannel session, ConnectionInfo ci, PacketBuffer writer)
            throws MetadataException
    {
        String[] infos = new String[3];
        infos[0] = ci.catalog;
        infos[1] = ci.schema;
        infos[2] = ci.table;
        PacketUtil.writeTableInfo(writer, this.connection.getAddress(), infos);
        flushFlag(session, (short) 4, writer, false);
    }

    // Writes one descriptor per column (8 marks a non-nullable column) plus one for the ROWSTAT column.
    private void sendColumnKeyInfo(PacketChannel session, Rowset rowset, PacketBuffer writer) throws MetadataException
    {
        try {
            ColumnMeta[] dstCols = rowset.getColumns();
            int cntColumn = dstCols.length;
            // The key info is prefixed by byte -91 and an unsigned short length. The descriptors
            // go into a separate buffer first so that length is known before it is written.
            writer.writeByte(-91);

            PacketBuffer descriptors = new PacketBuffer();
            for (int i = 0; i < cntColumn; i++)
            {
                int nullable = dstCols[i].nullable ? 8 : 0;
                // Column numbers are 1-based; ROWSTAT takes cntColumn + 1 with the fixed values 0
                // and 20.
                int column = i + 1;
                PacketUtil.writeColumnDescriptor(descriptors, (byte)column, (byte)1, (byte)nullable);
            }

            int column = cntColumn + 1;
            PacketUtil.writeColumnDescriptor(descriptors, (byte)column, (byte)0, (byte)20);

            byte[] data = descriptors.toByteArray();

            writer.writeUShort(data.length);
            writer.writeBytes(data);
            flushFlag(session, (short) 4, writer, false);
        } catch (Exception e) {
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    /**
     * The position parameter is used directly as the offset, and size as the limit, on a copy of
     * the select statement, whose SQL text is returned.
     */
    private String buildCursorSql(SelectStatement query, int size, int position)
            throws MetadataException
    {
        try
        {
            SelectStatement fetchQuery = (SelectStatement)query.copy();
            fetchQuery.offset = position;
            fetchQuery.limit = size;
            return fetchQuery.toSql();
        } catch (Exception e) {
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    /**
     * Loads rows into cursorStates without sending anything to the client. Keys start at the
     * offset itself, and currentKey ends on the last row loaded.
     */
    private void fetchCursor(PacketChannel session, int position, int size)
            throws MetadataException
    {
        try
        {
            ParsedQuery query = ParsedQuery.parse(this.cursorName);
            if (!(query.getQuery() instanceof SelectStatement))
            {
                throw new MetadataException(0, "Not support TDS Exception");
            }
            ParsedQuery adjustQuery = ParsedQuery.parse(buildCursorSql(query.getQuery(), size, position));

            ConnectionInfo ci = query.getInfo();
            MetadataConnection conn = session.getConnection(ci.catalog);
            ResultRowset rowset = buildQuery(this.connection, adjustQuery, 0, conn, null);

            int cnt = 0;

            ColumnMeta[] columns = rowset.getColumns();
            while (rowset.next())
            {
                setCurrentKey(position + cnt);
                CursorRow rowSource = createRowSource(rowset, columns);
                putCursorState(rowSource);
                cnt++;
            }
        } catch (Exception e) {
            throw new MetadataException(0, StringUtils.getStackTrace(e));
        }
    }

    /**
     * Increments and wraps at 16777215: from 16777214 the counter reaches 16777215, is reset, and
     * 0 is returned. Ids therefore run from 1 to 16777214, then 0, then 1 again.
     */
    private static int nextCursorId()
    {
        cursorCounter += 1;
        if (cursorCounter == 16777215)
        {
            cursorCounter = 0;
        }
        return cursorCounter;
    }

    /**
     * Runs the statement through a StatementBuilder in mode 1 and a CacheQueryExecutor with
     * command type 0, adding parameters in list order. A null list adds none. The first
     * affected-row count is copied into rowCnt[0] unless rowCnt is null or empty. Failures use
     * code 15.
     */
    private void executeStatement(NameUtils name, MetadataConnection conn, List<Parameter> list, int[] rowCnt) throws MetadataException
    {
        try
        {
            StatementBuilder cache = new StatementBuilder();

            cache.setConnection(conn);
            cache.setMode(1);
            cache.setStatement(name);

            CacheQueryExecutor executor = new CacheQueryExecutor(conn);

            executor.cache = cache;
            executor.commandType = 0;
            executor.mode = cache.getMode();

            if (list != null) {
                for (Parameter param : list) {
                    executor.getParameters().add(param);
                }
            }
            executor.execute(name);
            if ((rowCnt != null) && (rowCnt.length > 0))
            {
                rowCnt[0] = executor.rowCount[0];
            }
        } catch (Exception e) {
            throw new MetadataException(15, ExceptionText.format(e));
        }
    }

    /**
     * Removing first and then putting under the same key simply replaces any earlier row at this
     * position.
     */
    private void putCursorState(CursorRow row)
    {
        if (this.cursorStates.containsKey(this.currentKey))
            this.cursorStates.remove(Integer.valueOf(this.currentKey));
        this.cursorStates.put(Integer.valueOf(this.currentKey), row);
    }

    /**
     * Returns null when no row has been recorded at currentKey, including the initial -1.
     */
    private CursorRow getCursorState()
    {
        if (this.cursorStates.containsKey(this.currentKey)) {
            return (CursorRow)this.cursorStates.get(Integer.valueOf(this.currentKey));
        }
        return null;
    }

    private int getCurrentKey()
    {
        return this.currentKey;
    }

    private void setCurrentKey(int currentKey) {
        this.currentKey = currentKey;
    }

    /**
     * Both callers invoke this right after rowset.next(), so the rowset is positioned on the row
     * being captured.
     */
    private CursorRow createRowSource(Rowset rowset, ColumnMeta[] columns) throws MetadataException
    {
        return new RowCursor(rowset, columns);
    }

    public static final int OPT_FLAG_1 = 1;
    public static final int OPT_FLAG_2 = 2;
    public static final int OPT_FLAG_4 = 4;
    public static final int OPT_FLAG_8 = 8;
    public static final int OPT_FLAG_16 = 16;
    public static final int OPT_FLAG_32 = 32;
    public static final int OPT_FLAG_128 = 128;
    public static final int OPT_FLAG_256 = 256;
    public static final int OPT_FLAG_512 = 512;
    public static final int OPT_FLAG_1024 = 1024;
    public static final int RESULT_FLAG_1 = 1;
    public static final int RESULT_FLAG_2 = 2;
    public static final int RESULT_FLAG_4 = 4;
    public static final int RESULT_FLAG_8 = 8;
    public static final int RESULT_FLAG_16 = 16;
    public static final int RESULT_FLAG_4096 = 4096;
    public static final int RESULT_FLAG_8192 = 8192;
    public static final int RESULT_FLAG_16384 = 16384;
    public static final int RESULT_FLAG_32768 = 32768;
    public static final int RESULT_FLAG_65536 = 65536;
    public static final int RESULT_FLAG_131072 = 131072;
    public static final int RESULT_FLAG_262144 = 262144;
    public static final int RESULT_FLAG_524288 = 524288;
    public static final int RESULT_FLAG_1048576 = 1048576;
}
