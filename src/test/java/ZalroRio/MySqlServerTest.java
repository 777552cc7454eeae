package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MySQL server's protocol, driven by the MariaDB JDBC client: login accepted and refused,
 * COM_PING, COM_INIT_DB, result-set framing; and the packet encodings the session relies on.
 */
class MySqlServerTest {
  private static MySqlRemotingServer server;
  private static String url;

  /**
   * Test-only: answers "SELECT ROWS" with a fixed result set, the SET the JDBC client sends at
   * connect with OK, and any other SQL with an error.
   */
  static class FixedAnswerSession extends ServerSession {
    FixedAnswerSession(MySqlRemotingServer server, Socket socket, int id) {
      super(server, socket, id);
    }

    @Override
    protected void opened() {
    }

    @Override
    protected Object executeSql(String sql) {
      new SqlRequest(sql); // as CommandSession: what the parser rejects is thrown, sent as 1064
      if (sql.regionMatches(true, 0, "SET ", 0, 4)) {
        return new OkResult();
      }
      if (!sql.equals("SELECT ROWS")) {
        return SqlErrorCode.SYNTAX_ERROR.withMessage("unexpected: " + sql);
      }
      try {
        writeResultSet(propertyBag.getCatalog(),
            new ColumnMeta[] {ColumnMeta.number("id", "id"), ColumnMeta.text("name", "name")},
            List.of(new String[] {"1", "x".repeat(300)}, new String[] {"2", null}).iterator());
      } catch (java.io.IOException ex) {
        throw new IllegalStateException(ex);
      }
      return this;
    }

    @Override
    protected Object listFields(String table, String wildcard) {
      return new FieldListResult(new ColumnMeta[0]);
    }

    @Override
    protected void closed() {
    }

    @Override
    protected void writeResult(Object result) throws java.io.IOException {
      if (result != this) {
        super.writeResult(result);
      }
    }
  }

  @BeforeAll
  static void start() {
    Properties props = new Properties();
    props.setProperty("server.host", "127.0.0.1");
    props.setProperty("server.port", "0");
    props.setProperty("user.admin", "secret");
    props.setProperty("database.magento.BaseApiUrl", "http://127.0.0.1:1");
    server = new MySqlRemotingServer(new ServerSettings(props), FixedAnswerSession::new);
    server.setListening(true);
    url = "jdbc:mariadb://127.0.0.1:" + server.getLocalPort() + "/";
  }

  /** TLS is not offered: the client is told not to ask for it. */
  private static String url(String database) {
    return url + database + "?sslMode=disable";
  }

  @AfterAll
  static void stop() {
    server.setListening(false);
    assertFalse(server.isListening());
  }

  @Test
  void loginIsCheckedAgainstTheSettings() throws Exception {
    try (Connection c = DriverManager.getConnection(url("magento"), "admin", "secret")) {
      assertTrue(c.isValid(2)); // COM_PING
      SQLException unknownDb = assertThrows(SQLException.class, () -> c.setCatalog("nope"));
      assertEquals(1049, unknownDb.getErrorCode());
    }
    SQLException denied = assertThrows(SQLException.class,
        () -> DriverManager.getConnection(url(""), "admin", "wrong"));
    assertEquals(1045, denied.getErrorCode());
    assertEquals("28000", denied.getSQLState());
    SQLException unknownUser = assertThrows(SQLException.class,
        () -> DriverManager.getConnection(url(""), "nobody", "secret"));
    assertEquals(1045, unknownUser.getErrorCode());
  }

  @Test
  void resultSetFramingReadsBackThroughTheClient() throws Exception {
    try (Connection c = DriverManager.getConnection(url(""), "admin", "secret");
        Statement st = c.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT ROWS")) {
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertEquals("name", rs.getMetaData().getColumnLabel(2));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("x".repeat(300), rs.getString(2));
        assertTrue(rs.next());
        assertNull(rs.getString(2));
        assertFalse(rs.next());
      }
      SQLException error = assertThrows(SQLException.class, () -> st.executeQuery("SELECT 1"));
      assertEquals(1064, error.getErrorCode());
      assertTrue(c.isValid(2)); // the session goes on after an error
      SQLException syntax = assertThrows(SQLException.class, () -> st.executeQuery("SELEKT * FROM t"));
      assertEquals(1064, syntax.getErrorCode());
      assertEquals("42000", syntax.getSQLState());
      assertTrue(syntax.getMessage().contains("SELEKT"), syntax.getMessage());
      try (ResultSet rs = st.executeQuery("SELECT ROWS")) {
        assertTrue(rs.next());
      }
    }
  }

  /** The MariaDB JDBC client's SET at connect: two assignments for the handler's handleSet. */
  @Test
  void jdbcConnectSetParsesIntoItsAssignments() {
    SetStatement set = (SetStatement) new SqlRequest(
        "set sql_mode=CONCAT(@@sql_mode,',STRICT_TRANS_TABLES'),NAMES utf8mb4").statement;
    assertEquals(2, set.getAssignmentCount());
    assertNull(set.getName(0)); // no scope: the session's variables
    assertEquals("sql_mode", set.getVariable(0));
    assertEquals("NAMES", set.getVariable(1));
    assertEquals("utf8mb4", set.getValue(1));
  }

  /** SHOW ... LIKE: % and _, \\ escapes, case-insensitive; applied to names and to listed rows. */
  @Test
  void showLikePatternsFilterNamesAndRows() {
    java.util.Vector<Object> names = new java.util.Vector<>();
    Criteria like = ((QueryStatement) NameUtils.parse("SHOW VARIABLES LIKE 'VERSION\\_%'").statement).criteria;
    FilterUtil.filterNames(new String[] {"version", "version_comment", "versionXcomment"}, like, names);
    assertEquals(List.of("version_comment"), names);
    java.util.Vector<Object> tables = new java.util.Vector<>();
    for (String name : new String[] {"Products", "ProductView", "Customers", "pro"}) {
      ColumnInfo row = new ColumnMapDataItem();
      row.putValue("TableName", name);
      row.putValue("TABLE_TYPE", name.endsWith("View") ? "VIEW" : "BASE TABLE");
      tables.add(row);
    }
    Criteria pro = ((QueryStatement) NameUtils.parse("SHOW TABLES LIKE 'Pro_%'").statement).criteria;
    assertEquals(2, FilterUtil.filterRows(new java.util.Vector<>(tables), pro, "TableName").size());
    Criteria where = ((QueryStatement) NameUtils.parse("SHOW FULL TABLES WHERE Table_type = 'VIEW'").statement).criteria;
    assertEquals(1, FilterUtil.filterRows(new java.util.Vector<>(tables), where, "TableName").size());
  }

  /** INFORMATION_SCHEMA WHERE: AND/OR, IN, IS NULL, numbers as numbers, = DATABASE() for the session. */
  @Test
  void whereClausesMatchRowsAndGiveTheirEqualities() {
    ColumnInfo row = new ColumnMapDataItem();
    row.putValue("TABLE_NAME", "Products");
    row.putValue("ORDINAL_POSITION", "10");
    java.util.function.Predicate<String> where = condition -> FilterUtil.matches(
        NameUtils.parse("SELECT * FROM information_schema.columns WHERE " + condition).statement.whereClause,
        row, "COLUMN_NAME");
    assertTrue(where.test("table_name = 'PRODUCTS' AND ordinal_position > 9"));
    assertFalse(where.test("ordinal_position > 9.5 AND ordinal_position < 2"));
    assertTrue(where.test("ordinal_position < 2 OR table_name IN ('Orders', 'Products')"));
    assertTrue(where.test("table_name NOT IN ('Orders') AND table_name IS NOT NULL"));
    assertFalse(where.test("table_name NOT LIKE 'Prod%'"));
    PropertyBag session = new PropertyBag(new String[] {"magento"}, "1", 1, new UserPrincipal("admin", "h"),
        SystemVariables.createGlobal());
    session.setDatabase("magento");
    Criteria filter = NameUtils.parse("SELECT * FROM information_schema.statistics "
        + "WHERE table_schema = DATABASE() AND table_name = 'Products'").statement.whereClause;
    assertEquals("magento", FilterUtil.filterValue(filter, "TABLE_SCHEMA", session));
    assertEquals("Products", FilterUtil.filterValue(filter, "table_name", session));
    Criteria either = NameUtils.parse("SELECT * FROM t WHERE table_name = 'A' OR table_name = 'B'").statement.whereClause;
    assertNull(FilterUtil.filterValue(either, "TABLE_NAME", session));
  }

  @Test
  void lengthEncodedIntegersUseTheirPrefixes() {
    long[] values = {250, 251, 65535, 65536, 16777215, 16777216};
    String[] hex = {"fa", "fcfb00", "fcffff", "fd000001", "fdffffff", "fe0000000100000000"};
    for (int i = 0; i < values.length; i++) {
      byte[] encoded = new MySqlPacket().lenencInt(values[i]).toByteArray();
      assertEquals(hex[i], HexFormat.of().formatHex(encoded));
      assertEquals(values[i], MySqlPacket.wrap(encoded).readLenencInt());
    }
    // in a text row NULL is the single byte 0xFB, an empty string the length 0
    byte[] row = ServerSession.textRow(new String[] {null, ""}, java.nio.charset.StandardCharsets.UTF_8);
    assertEquals("fb00", HexFormat.of().formatHex(row));
  }

  @Test
  void nativePasswordScrambleMatchesTheKnownValue() {
    byte[] scramble = "abcdefghijklmnopqrst".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    byte[] token = ServerSession.scramblePassword("secret", scramble);
    assertTrue(ServerSession.checkPassword("secret", scramble, token));
    assertFalse(ServerSession.checkPassword("secret2", scramble, token));
    assertFalse(ServerSession.checkPassword("", scramble, token));
    assertTrue(ServerSession.checkPassword("", scramble, new byte[0]));
  }
}
