package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL Server side: TDS tokens written by PacketUtil and the result writers (DataStreamProcessor,
 * ServerCursor, the schema rowsets), read back by a small MS-TDS reader; the driver's script
 * operations called from a user script.
 */
class TdsStreamingTest {

  @Test
  void columnMetadataRowAndDoneDecode() throws Exception {
    PacketBuffer b = new PacketBuffer();
    long v = PacketUtil.TDS_7_4;
    ColumnSource cs = ColumnSource.DEFAULT;
    b.writeByte(PacketUtil.COLMETADATA);
    b.writeCount(6);
    PacketUtil.writeColumn(b, v, null, "id", 0, DataType.INTN, (short) 4, (byte) 0, (byte) 0, (short) 1, cs);
    PacketUtil.writeColumn(b, v, null, "name", 0, DataType.NVARCHAR, (short) 200, (byte) 0, (byte) 0, (short) 0x10, cs);
    PacketUtil.writeColumn(b, v, null, "price", 0, DataType.DECIMALN, (short) 17, (byte) 2, (byte) 12, (short) 0x10, cs);
    PacketUtil.writeColumn(b, v, null, "updated", 0, DataType.DATETIMN, (short) 8, (byte) 0, (byte) 0, (short) 0x14, cs);
    PacketUtil.writeColumn(b, v, null, "body", 0, DataType.NVARCHAR, (short) DataType.MAX_LENGTH, (byte) 0, (byte) 0, (short) 0x10, cs);
    PacketUtil.writeColumn(b, v, null, "born", 0, DataType.DATEN, (short) 3, (byte) 0, (byte) 0, (short) 0x10, cs);
    Object[][] rows = {
        {7, "Ünïcode", "-12.5", "2024-02-29 13:45:30.5", "x".repeat(5000), LocalDate.of(1, 1, 2)},
        {8, null, null, null, null, null}};
    int[][] types = {{DataType.INTN, 4}, {DataType.NVARCHAR, 200}, {DataType.DECIMALN, 17}, {DataType.DATETIMN, 8},
        {DataType.NVARCHAR, DataType.MAX_LENGTH}, {DataType.DATEN, 3}};
    for (Object[] row : rows) {
      b.writeByte(PacketUtil.ROW);
      for (int i = 0; i < row.length; i++) {
        PacketUtil.writeValue(b, v, (byte) types[i][0], cs, types[i][1], (short) (i == 2 ? 2 : 0), (short) (i == 2 ? 12 : 0), row[i]);
      }
    }
    PacketUtil.writeHeader(b, v, (short) 0x10, (short) 0xC1, 2);

    TdsReader r = new TdsReader();
    List<Object[]> tokens = r.read(b.contents());
    assertEquals(4, tokens.size());
    assertEquals(0x81, tokens.get(0)[0]);
    Col price = r.columns.get(2);
    assertEquals("price", price.name);
    assertEquals(12, price.precision);
    assertEquals(2, price.scale);
    assertEquals(0x4000 | 0x0004, r.columns.get(0).flags, "key, updatable, not nullable");
    assertEquals(0x0001, r.columns.get(3).flags, "nullable, read-only");
    assertEquals("0904d00034", hex(r.columns.get(1).collation), "SQL_Latin1_General_CP1_CI_AS");
    assertArrayEquals(new Object[] {7L, "Ünïcode", new BigDecimal("-12.50"), LocalDateTime.of(2024, 2, 29, 13, 45, 30, 500_000_000),
        "x".repeat(5000), LocalDate.of(1, 1, 2)}, (Object[]) tokens.get(1)[1]);
    assertArrayEquals(new Object[] {8L, null, null, null, null, null}, (Object[]) tokens.get(2)[1]);
    assertArrayEquals(new long[] {0xFD, 0x10, 0xC1, 2}, (long[]) tokens.get(3)[1]);

    // TDS 7.1 has 4-byte row counts and 2-byte user types
    PacketBuffer old = new PacketBuffer();
    PacketUtil.writeHeader(old, PacketUtil.TDS_7_1, (short) 0, (short) 0xC1, 3);
    assertEquals(9, old.contents().length);
  }

  @Test
  void decimalValueBeyondALongKeepsItsDigits() throws Exception {
    PacketBuffer b = new PacketBuffer();
    long v = PacketUtil.TDS_7_4;
    b.writeByte(PacketUtil.COLMETADATA);
    b.writeCount(1);
    PacketUtil.writeColumn(b, v, null, "total", 0, DataType.DECIMALN, (short) 17, (byte) 0, (byte) 38, (short) 0x10, ColumnSource.DEFAULT);
    b.writeByte(PacketUtil.ROW);
    PacketUtil.writeValue(b, v, (byte) DataType.DECIMALN, ColumnSource.DEFAULT, 17, (short) 0, (short) 38,
        new java.math.BigInteger("123456789012345678901234567890"));
    List<Object[]> tokens = new TdsReader().read(b.contents());
    assertArrayEquals(new Object[] {new BigDecimal("123456789012345678901234567890")}, (Object[]) tokens.get(1)[1]);
  }

  @Test
  void headeredBufferReadsBackItsFieldsAfterTheHeader() {
    HeaderedPacketBuffer out = new HeaderedPacketBuffer();
    out.writeBytesField("abc".getBytes(StandardCharsets.US_ASCII));
    out.writeIntBytes(0x01020304, new byte[] {9, 8});
    byte[] bytes = out.toByteArray();
    assertEquals(16 + 4 + 10, bytes.length, "16-byte header, 1-byte length field");
    HeaderedPacketBuffer in = new HeaderedPacketBuffer(bytes);
    assertEquals("abc", new String(in.readBytesField(), StandardCharsets.US_ASCII));
    assertEquals(bytes.length - 16, in.getMaxSize());
    in.skipBytes(8);
    assertArrayEquals(new byte[] {9, 8}, in.readBytes(2));
    assertFalse(in.hasRemaining());
    assertThrows(DecodeException.class, () -> in.skipBytes(1));
  }

  // ---- the jobs over a MetadataConnection on the Magento stand-in ----

  private static StandIn standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = new StandIn();
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    standIn.close();
  }

  private static MetadataConnection connect(String... properties) throws Exception {
    return standIn.connect(properties);
  }

  /** What a TDS session runs for a SQL batch: the request's rows as one result (no TDS listener exists). */
  static class SqlBatch extends DataStreamProcessor {
    @Override
    public void execute(PacketChannel channel, ParsedQuery request, Object[] inputs) {
      sendCommand(channel, buildQuery(channel, request, 0, channel.getConnection(request.getInfo().catalog), null), (short) 0xC1, true);
    }
  }

  private static RestrictionValue[] args(Object... values) {
    RestrictionValue[] args = new RestrictionValue[values.length];
    for (int i = 0; i < values.length; i++) {
      args[i] = new RestrictionValue(null, values[i]);
    }
    return args;
  }

  private static int count(List<Object[]> tokens, int token) {
    return (int) tokens.stream().filter(t -> (Integer) t[0] == token).count();
  }

  @Test
  void productsStreamAsTdsRowsAndACursorFetchesThemInTwoBatches() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PacketChannel channel = new PacketChannel(out);
    channel.setPacketSize(512);
    channel.addConnection("Magento", connect());
    new SqlBatch().execute(channel, ParsedQuery.parse("SELECT * FROM Products"), null);
    TdsReader reader = new TdsReader();
    List<Object[]> tokens = reader.read(TdsReader.payload(out.toByteArray(), 512));
    assertEquals(0x81, tokens.get(0)[0]);
    assertEquals(64, reader.columns.size());
    assertEquals("EntityId", reader.columns.get(0).name);
    assertEquals("Sku", reader.columns.get(3).name);
    assertEquals(120, count(tokens, 0xD1), "one ROW per product");
    assertArrayEquals(new long[] {0xFD, 0x10, 0xC1, 120}, (long[]) tokens.get(tokens.size() - 1)[1]);
    Object[] first = (Object[]) tokens.get(1)[1];
    assertEquals("1", first[0]);
    assertEquals("mtk004bs", first[3]);

    // sp_cursoropen: the columns and ROWSTAT, the table, the output parameters
    out.reset();
    ServerCursor cursor = new ServerCursor(channel, args(null, "SELECT * FROM Products", 0x10001, 1, 0));
    cursor.open();
    List<Object[]> opened = reader.read(TdsReader.payload(out.toByteArray(), 512));
    assertEquals(65, reader.columns.size());
    assertEquals("ROWSTAT", reader.columns.get(64).name);
    assertEquals(List.of("dbo", "Products"), opened.get(1)[1]);
    assertEquals(0xA5, opened.get(2)[0]);
    assertArrayEquals(new Object[] {0, (long) cursor.getCursorId()}, (Object[]) opened.get(5)[1]);
    assertArrayEquals(new long[] {0xFE, 0, 0xE0, 0}, (long[]) opened.get(opened.size() - 1)[1]);

    // sp_cursorfetch ABSOLUTE twice: rows 1-3, then rows 4-6, each re-run with OFFSET/LIMIT
    for (int batch = 0; batch < 2; batch++) {
      out.reset();
      cursor.fetchRows(args(cursor.getCursorId(), 0x10, 1 + 3 * batch, 3), true);
      List<Object[]> fetched = reader.read(TdsReader.payload(out.toByteArray(), 512));
      assertEquals(3, count(fetched, 0xD1));
      for (int i = 0; i < 3; i++) {
        Object[] row = (Object[]) fetched.get(1 + i)[1];
        assertArrayEquals((Object[]) tokens.get(1 + 3 * batch + i)[1], Arrays.copyOf(row, 64));
        assertEquals(1L, row[64], "ROWSTAT: fetched");
      }
      assertArrayEquals(new long[] {0xFF, 0x11, 0xC1, 3}, (long[]) fetched.get(4)[1]);
    }
  }

  @Test
  void tablesAndColumnsRowsetsRestrictedToATable() throws Exception {
    MetadataConnection connection = connect();
    ConnectionInfo info = new ConnectionInfo("Magento", "dbo", null);
    Rowset tables = MetadataRowsets.getTablesByCatalog(connection,
        new RestrictionValue[] {new RestrictionValue("@table_name", "Products")}, null, info);
    assertTrue(tables.next());
    assertEquals("TABLE_NAME", tables.getColumns()[2].name);
    assertEquals(List.of("Magento", "Products", "TABLE"), List.of(tables.getValue(0), tables.getValue(2), tables.getValue(3)));
    assertFalse(tables.next());

    Rowset columns = MetadataRowsets.getColumns100(connection, ColumnSource.DEFAULT,
        new RestrictionValue[] {new RestrictionValue("@table_name", "Products")}, info);
    assertEquals(42, columns.getColumns().length);
    assertTrue(columns.next());
    assertEquals(List.of("Products", "EntityId", "1", 130, 255, 510, "SQL_Latin1_General_CP1_CI_AS"),
        Arrays.asList(columns.getValue(2), columns.getValue(3), columns.getValue(6), columns.getValue(11),
            columns.getValue(13), columns.getValue(14), columns.getValue(23)));
    assertTrue(columns.next());
    assertEquals(List.of("AttributeSetId", 3, 10), List.of(columns.getValue(3), columns.getValue(11), columns.getValue(15)));
    int rows = 2;
    while (columns.next()) {
      rows++;
    }
    assertEquals(64, rows);
    MetadataException missing = assertThrows(MetadataException.class, () -> MetadataRowsets.getColumns100(connection,
        ColumnSource.DEFAULT, new RestrictionValue[0], info));
    assertTrue(missing.getMessage().contains("@table_name"), missing.getMessage());

    // a rowset goes to the client as a result like any other
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new SqlBatch().sendCommand(new PacketChannel(out), MetadataRowsets.getColumns100(connection, ColumnSource.DEFAULT,
        new RestrictionValue[] {new RestrictionValue(null, "Products")}, info), (short) 0xC1, true);
    List<Object[]> tokens = new TdsReader().read(TdsReader.payload(out.toByteArray(), 4096));
    assertEquals(64, count(tokens, 0xD1));
  }

  @Test
  void providerTypesRestrictedByPosition() throws Exception {
    // sp_provider_types_rowset 135: the data type given by position, as the other rowsets take it
    Rowset types = MetadataRowsets.getProviderTypes(new RestrictionValue[] {new RestrictionValue(null, "135")});
    List<Object> names = new ArrayList<>();
    while (types.next()) {
      names.add(types.getValue(0));
    }
    assertEquals(List.of("date", "smalldatetime", "datetime2", "datetime"), names);
  }

  @Test
  void ntextTableNameForTds71AndNoForeignKeysOfOrders() throws Exception {
    PacketBuffer b = new PacketBuffer();
    PacketUtil.writeColumn(b, PacketUtil.TDS_7_1, new String[] {"dbo", "Orders"}, "Body", 0, DataType.NTEXT, (short) -1,
        (byte) 0, (byte) 0, (short) 0x10, ColumnSource.DEFAULT);
    // MS-TDS 7.1: UserType USHORT, Flags, 0x63 with LONGLEN and collation, TableName US_VARCHAR, ColName B_VARCHAR
    assertEquals("0000" + "0500" + "63ffffff7f0904d00034" + "0a00" + hex("dbo.Orders".getBytes(StandardCharsets.UTF_16LE))
        + "04" + hex("Body".getBytes(StandardCharsets.UTF_16LE)), hex(b.contents()));

    Rowset keys = MetadataRowsets.getForeignKeysFiltered(connect(),
        new RestrictionValue[] {new RestrictionValue("@foreignkey_tab_name", "Orders")}, new ConnectionInfo("Magento", "dbo", null));
    assertEquals(18, keys.getColumns().length);
    assertFalse(keys.next());
  }

  private static final String RSB = "<rsb:script xmlns:rsb='http://www.rssbus.com/ns/rsbscript/2'>";

  private static List<String> exec(MetadataConnection connection, String procedure, String... columns) throws Exception {
    NameUtils command = NameUtils.parse("EXEC " + procedure);
    StatementBuilder builder = new StatementBuilder();
    builder.setConnection(connection);
    builder.setMode(1);
    builder.setStatement(command);
    CacheQueryExecutor executor = new CacheQueryExecutor(connection);
    executor.cache = builder;
    executor.mode = builder.getMode();
    CachedResultSet rs = (CachedResultSet) executor.execute(command);
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (String column : columns) {
        row.append(row.length() > 0 ? "|" : "").append(rs.getString(column));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  void userScriptInLocationCallsEachHelperOperation(@TempDir Path location) throws Exception {
    String info = "<rsb:info title='x'><output name='*'/></rsb:info>";
    Files.writeString(location.resolve("QueryProducts.rsb"), RSB + info
        + "<rsb:set attr='query' value='SELECT EntityId, Sku FROM Products WHERE EntityId = @id'/>"
        + "<rsb:set attr='paramname#' value='id'/><rsb:set attr='paramvalue#' value='3'/>"
        + "<rsb:call op='executequery'><rsb:push/></rsb:call></rsb:script>");
    Files.writeString(location.resolve("ProductColumns.rsb"), RSB + info
        + "<rsb:set attr='table' value='Products'/><rsb:call op='gettablecolumns'><rsb:push/></rsb:call></rsb:script>");
    Files.writeString(location.resolve("Echo.rsb"), RSB + "<rsb:info title='Echo'><input name='word'/><output name='said'/></rsb:info>"
        + "<rsb:set item='res' attr='said' value='[_input.word]'/><rsb:push item='res'/></rsb:script>");
    Files.writeString(location.resolve("CallEcho.rsb"), RSB + info
        + "<rsb:set attr='procedure' value='Echo'/><rsb:set attr='param:word' value='hello'/>"
        + "<rsb:call op='executeprocedure'><rsb:push/></rsb:call></rsb:script>");
    for (int limit = 2; limit <= 3; limit++) {
      Files.writeString(location.resolve("CachedSkus" + limit + ".rsb"), RSB + info
          + "<rsb:set attr='query' value='SELECT Sku FROM Products LIMIT " + limit + "'/><rsb:cache db='"
          + location.resolve("feed.db") + "'><rsb:call op='executequery'><rsb:push/></rsb:call></rsb:cache></rsb:script>");
    }
    MetadataConnection connection = connect("Location", location.toString());
    assertEquals(List.of("3|mtk004bl"), exec(connection, "QueryProducts", "EntityId", "Sku"));
    List<String> columns = exec(connection, "ProductColumns", "columnname", "datatype", "iskey", "ordinal");
    assertEquals(64, columns.size());
    assertEquals("EntityId|string|true|1", columns.get(0));
    assertEquals(List.of("hello"), exec(connection, "CallEcho", "said"));
    assertEquals(List.of("mtk004bs", "mtk004bm"), exec(connection, "CachedSkus2", "Sku"));
    assertEquals(List.of("mtk004bs", "mtk004bm"), exec(connection, "CachedSkus3", "Sku"), "read from the cache file");
  }

  @Test
  void aBlockedChannelKeepsTheRestOfTheRowsUntilItResumes() {
    Vector rows = new Vector();
    for (int i = 0; i < 5; i++) {
      rows.add(new Vector(List.of("catalog" + i, "")));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PacketChannel channel = new PacketChannel(out);
    channel.setWindow(60);
    new SqlBatch().sendCommand(channel, new SimpleRowset(RowsetSchemas.getFields(RowsetSchemas.CATALOGS, null), rows),
        (short) 0xC1, true);
    assertNotNull(channel.getPendingRows(), "the window is full before the last row");
    assertEquals(0, out.size(), "the message is not ended: its bytes wait for a full packet");
    int turns = 0;
    while (channel.getPendingRows() != null && turns++ < 10) {
      channel.resume();
    }
    assertNull(channel.getPendingRows());
    List<Object[]> tokens = new TdsReader().read(TdsReader.payload(out.toByteArray(), 4096));
    assertEquals(5, count(tokens, 0xD1));
    assertArrayEquals(new Object[] {"catalog4", ""}, (Object[]) tokens.get(5)[1]);
    assertArrayEquals(new long[] {0xFD, 0x10, 0xC1, 5}, (long[]) tokens.get(6)[1]);
    assertTrue(turns > 1, "more than one turn");
  }

  @Test
  void aCursorUpdateFetchesItsRowAndUpdatesItByItsKey() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PacketChannel channel = new PacketChannel(out);
    channel.addConnection("Magento", connect());
    ServerCursor cursor = new ServerCursor(channel, args(null, "SELECT * FROM Products", 0x10001, 1, 0));
    cursor.open();
    out.reset();
    // sp_cursor UPDATE before any fetch: rownum 3 counts from the current key (-1), so the row
    // at offset 1 (product 2) is fetched on the table's connection and updated by its key
    RestrictionValue[] update = args(cursor.getCursorId(), 33, 3, "Products", "Renamed", "Title 2");
    update[4].name = "@Name";
    update[5].name = "@MetaTitle";
    cursor.modifyRow(update);
    List<Object[]> done = new TdsReader().read(TdsReader.payload(out.toByteArray(), 4096));
    assertArrayEquals(new long[] {0xFF, 0x11, 0xC3, 1}, (long[]) done.get(0)[1], "one row updated");
    out.reset();
    new SqlBatch().execute(channel, ParsedQuery.parse("SELECT EntityId, Name, MetaTitle FROM Products WHERE EntityId = '2'"), null);
    List<Object[]> rows = new TdsReader().read(TdsReader.payload(out.toByteArray(), 4096));
    assertArrayEquals(new Object[] {"2", "Renamed", "Title 2"}, (Object[]) rows.get(1)[1]);
  }

  // ---- a reader of TDS responses ----

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte x : bytes) {
      sb.append(String.format("%02x", x));
    }
    return sb.toString();
  }

  static final class Col {
    String name;
    int type;
    int length;
    int scale;
    int precision;
    int flags;
    byte[] collation;
  }

  /**
   * Reads tokens: {0x81, columns}, {0xD1, Object[] values}, {0xFD/0xFE/0xFF, long[] {token,
   * status, command, count}}, {0x79, status}, {0xAC, Object[] {ordinal, value}}, {0xA4, parts},
   * {0xA5, byte[] entries}. The columns stay for the rows of later reads (a COLMETADATA of count
   * 0xFFFF keeps them).
   */
  static final class TdsReader {
    List<Col> columns = new ArrayList<>();
    private ByteBuffer in;

    /** The payloads of the TDS packets in the stream, joined; checks the headers. */
    static byte[] payload(byte[] stream, int packetSize) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int at = 0;
      int last = 0;
      while (at < stream.length) {
        assertEquals(4, stream[at], "packet type: tabular result");
        assertEquals(0, last, "only the last packet ends the message");
        last = stream[at + 1];
        int length = ((stream[at + 2] & 0xFF) << 8) | (stream[at + 3] & 0xFF);
        assertTrue(length == packetSize || at + length == stream.length && length <= packetSize, "full packets but the last");
        out.write(stream, at + 8, length - 8);
        at += length;
      }
      assertEquals(1, last, "the last packet ends the message");
      return out.toByteArray();
    }

    List<Object[]> read(byte[] tokens) {
      in = ByteBuffer.wrap(tokens).order(ByteOrder.LITTLE_ENDIAN);
      List<Object[]> result = new ArrayList<>();
      while (in.hasRemaining()) {
        int token = in.get() & 0xFF;
        switch (token) {
          case 0x81:
            int count = in.getShort() & 0xFFFF;
            if (count != 0xFFFF) {
              columns = new ArrayList<>();
              for (int i = 0; i < count; i++) {
                columns.add(readColumn());
              }
            }
            result.add(new Object[] {token, columns});
            break;
          case 0xD1:
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
              values[i] = readValue(columns.get(i));
            }
            result.add(new Object[] {token, values});
            break;
          case 0xFD:
          case 0xFE:
          case 0xFF:
            result.add(new Object[] {token, new long[] {token, in.getShort() & 0xFFFF, in.getShort() & 0xFFFF, in.getLong()}});
            break;
          case 0x79:
            result.add(new Object[] {token, in.getInt()});
            break;
          case 0xAC:
            int ordinal = in.getShort() & 0xFFFF;
            text(in.get() & 0xFF);
            in.get();
            in.getInt();
            in.getShort();
            Col param = readTypeInfo();
            result.add(new Object[] {token, new Object[] {ordinal, readValue(param)}});
            break;
          case 0xA4:
            int end = (in.getShort() & 0xFFFF) + in.position();
            List<String> parts = new ArrayList<>();
            int n = in.get();
            for (int i = 0; i < n; i++) {
              parts.add(text(in.getShort() & 0xFFFF));
            }
            assertEquals(end, in.position());
            result.add(new Object[] {token, parts});
            break;
          case 0xA5:
            byte[] entries = new byte[in.getShort() & 0xFFFF];
            in.get(entries);
            result.add(new Object[] {token, entries});
            break;
          default:
            fail("unknown token 0x" + Integer.toHexString(token) + " at " + (in.position() - 1));
        }
      }
      return result;
    }

    private String text(int chars) {
      byte[] bytes = new byte[chars * 2];
      in.get(bytes);
      return new String(bytes, StandardCharsets.UTF_16LE);
    }

    private Col readColumn() {
      in.getInt();
      int flags = in.getShort() & 0xFFFF;
      Col c = readTypeInfo();
      c.flags = flags;
      c.name = text(in.get() & 0xFF);
      return c;
    }

    private Col readTypeInfo() {
      Col c = new Col();
      c.type = in.get() & 0xFF;
      switch (c.type) {
        case 0x30: case 0x32: case 0x34: case 0x38: case 0x7F: case 0x28:
          break;
        case 0x26: case 0x68: case 0x6D: case 0x6F: case 0x24:
          c.length = in.get() & 0xFF;
          break;
        case 0x6A: case 0x6C:
          c.length = in.get() & 0xFF;
          c.precision = in.get();
          c.scale = in.get();
          break;
        case 0xE7: case 0xEF:
          c.length = in.getShort() & 0xFFFF;
          c.collation = new byte[5];
          in.get(c.collation);
          break;
        default:
          fail("type 0x" + Integer.toHexString(c.type));
      }
      return c;
    }

    private Object readValue(Col c) {
      switch (c.type) {
        case 0x38:
          return (long) in.getInt();
        case 0x26: {
          int n = in.get();
          return n == 0 ? null : n == 1 ? (long) in.get() : n == 2 ? (long) in.getShort() : n == 4 ? (long) in.getInt() : in.getLong();
        }
        case 0x68: {
          int n = in.get();
          return n == 0 ? null : in.get() != 0;
        }
        case 0x6D: {
          int n = in.get();
          return n == 0 ? null : n == 4 ? (double) in.getFloat() : in.getDouble();
        }
        case 0x6A: {
          int n = in.get();
          if (n == 0) {
            return null;
          }
          boolean positive = in.get() == 1;
          byte[] magnitude = new byte[n - 1];
          in.get(magnitude);
          byte[] bigEndian = new byte[n];
          for (int i = 0; i < n - 1; i++) {
            bigEndian[n - 1 - i] = magnitude[i];
          }
          BigDecimal d = new BigDecimal(new java.math.BigInteger(bigEndian), c.scale);
          return positive ? d : d.negate();
        }
        case 0x6F: {
          int n = in.get();
          if (n == 0) {
            return null;
          }
          int days = in.getInt();
          long ticks = in.getInt() & 0xFFFFFFFFL;
          return LocalDate.of(1900, 1, 1).plusDays(days).atStartOfDay().plusNanos(Math.round(ticks * 1e9 / 300 / 1e6) * 1_000_000L);
        }
        case 0x24: {
          int n = in.get();
          if (n == 0) {
            return null;
          }
          in.position(in.position() + n);
          return "guid";
        }
        case 0x28: {
          int n = in.get();
          if (n == 0) {
            return null;
          }
          int days = (in.get() & 0xFF) | ((in.get() & 0xFF) << 8) | ((in.get() & 0xFF) << 16);
          return LocalDate.of(1, 1, 1).plusDays(days);
        }
        case 0xE7:
        case 0xEF:
          if (c.length == 0xFFFF) {
            long total = in.getLong();
            if (total == -1) {
              return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int chunk = in.getInt(); chunk != 0; chunk = in.getInt()) {
              byte[] bytes = new byte[chunk];
              in.get(bytes);
              text.writeBytes(bytes);
            }
            assertEquals(total, text.size());
            return new String(text.toByteArray(), StandardCharsets.UTF_16LE);
          }
          int n = in.getShort() & 0xFFFF;
          return n == 0xFFFF ? null : text(n / 2);
        default:
          fail("type 0x" + Integer.toHexString(c.type));
          return null;
      }
    }
  }
}
