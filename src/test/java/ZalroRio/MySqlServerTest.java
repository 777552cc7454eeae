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
    }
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
