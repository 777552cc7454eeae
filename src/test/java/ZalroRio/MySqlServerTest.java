package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL server's protocol, driven by the MariaDB JDBC client: login accepted and refused,
 * COM_PING, COM_INIT_DB, result-set framing; and the packet encodings the session relies on.
 * Then the program as a user starts it (ZalroRio.Main with a settings file) over the Magento
 * stand-in, one test per job family through the JDBC client. Every driver connection is a trial
 * connection: past row 10 a result's non-key text columns read "N/A-Trial Version".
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
  static void stop() throws Exception {
    server.setListening(false);
    assertFalse(server.isListening());
    standIn.close();
  }

  private static StandIn standIn;
  private static Path settingsFile;
  private static String mainUrl;

  /** The stand-in in-process on a free port, then ZalroRio.Main with a settings file naming it. */
  @BeforeAll
  static void startMain(@TempDir Path dir) throws Exception {
    standIn = new StandIn();
    int port;
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    settingsFile = dir.resolve("server.properties");
    Files.writeString(settingsFile, String.join("\n", "server.host=127.0.0.1", "server.port=" + port,
        "user.admin=admin", "database.magento.BaseApiUrl=" + standIn.base,
        "database.magento.OAuthClientId=ck_magento_standin", "database.magento.OAuthClientSecret=cs_magento_standin",
        "database.magento.OAuthAccessToken=at_magento_standin", "database.magento.OAuthAccessTokenSecret=ats_magento_standin",
        "database.magento.CacheLocation=" + dir.resolve("cache"), "database.magento.Location=" + dir.resolve("scripts")));
    Files.writeString(Files.createDirectories(dir.resolve("scripts")).resolve("Echo.rsb"),
        "<rsb:script xmlns:rsb='http://www.rssbus.com/ns/rsbscript/2'><rsb:info title='Echo'><input name='word'/></rsb:info>"
        + "<rsb:set item='res' attr='said' value='[_input.word | htmlencode]!'/><rsb:push item='res'/></rsb:script>");
    Main.main(new String[] {settingsFile.toString()}); // its shutdown hook stops it
    mainUrl = "jdbc:mariadb://127.0.0.1:" + port + "/magento?sslMode=disable";
  }

  /** The rows of a query, each as its values joined by '|'. */
  private static List<String> rows(Statement st, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (ResultSet rs = st.executeQuery(sql)) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        StringBuilder row = new StringBuilder(rs.getString(1));
        for (int i = 2; i <= n; i++) {
          row.append('|').append(rs.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  @Test
  void mainServesTheMetadataAndSessionStatements() throws Exception {
    assertEquals(1045, assertThrows(SQLException.class,
        () -> DriverManager.getConnection(mainUrl, "admin", "wrong")).getErrorCode());
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      assertEquals(List.of("magento"), rows(st, "SHOW DATABASES"));
      assertEquals(List.of("ProductCategories", "ProductImages", "Products", "ProductWebsites"),
          rows(st, "SHOW TABLES LIKE 'Pro%'"));
      List<String> columns = rows(st, "SHOW COLUMNS FROM Customers");
      assertEquals("EntityId|int(11)|NO|PRI|null|", columns.get(0));
      assertEquals("Email|varchar(255)|NO||null|", columns.get(2));
      assertEquals(columns, rows(st, "DESCRIBE Customers"));
      assertTrue(rows(st, "SHOW CREATE TABLE Customers").get(0).endsWith("PRIMARY KEY(`EntityId`)\n)  DEFAULT CHARSET=utf8"));
      st.execute("SET NAMES latin1");
      assertEquals(List.of("character_set_client|latin1"), rows(st, "SHOW VARIABLES LIKE 'character_set_cl%'"));
      assertEquals(List.of("Vendor MySQL Remoting 5.0.0"), rows(st, "SELECT @@version_comment"));
      assertEquals(List.of("magento"), rows(st, "SELECT DATABASE()"));
      assertEquals(List.of("admin@127.0.0.1"), rows(st, "SELECT USER()"));
      assertEquals(List.of("Vendor MySQL Remoting 5.0.0|magento|admin@127.0.0.1"),
          rows(st, "SELECT @@version_comment, DATABASE(), USER()"));
    }
  }

  @Test
  void informationSchemaAndFieldListsReadTheDriversColumns() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      List<String> tables = rows(st, "SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'magento'");
      assertTrue(tables.contains("Customers|BASE TABLE"), tables.toString());
      assertEquals(List.of("EntityId|int|PRI", "Email|varchar|"), rows(st, "SELECT COLUMN_NAME, DATA_TYPE, COLUMN_KEY "
          + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'Customers' AND COLUMN_NAME IN ('EntityId', 'Email')"));
    }
    // COM_FIELD_LIST's answer: the key flags (PRI_KEY 2) on the key column only
    SchemaMetadataProvider handler = new SchemaMetadataProvider(new ConnectorRegistry(ServerSettings.load(settingsFile.toString())));
    PropertyBag bag = new PropertyBag(new String[] {"magento"}, "fields", 1, new UserPrincipal("admin", "h"),
        SystemVariables.createGlobal());
    bag.setDatabase("magento");
    handler.initialize(null, bag);
    ColumnMeta[] fields = ((FieldListResult) handler.executeQuery("Customers", "", ColumnMeta.UTF8_CHARSET)).getColumns();
    assertEquals("EntityId", fields[0].getName());
    assertEquals(2, fields[0].getFlags() & 2);
    assertEquals(0, fields[2].getFlags() & 2);
  }

  @Test
  void dataStatementsAndProceduresReachTheStandIn() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      assertEquals(List.of("109|mtk000bs|590.0", "110|mtk000bm|590.0"),
          rows(st, "SELECT EntityId, Sku, Price FROM Products WHERE Price > 20 ORDER BY Price DESC LIMIT 2"));
      assertEquals(List.of("2|Smith", "1|Doe"),
          rows(st, "SELECT EntityId, LastName FROM Customers WHERE GroupId = 1 ORDER BY LastName DESC"));
      assertEquals(1, st.executeUpdate("INSERT INTO Customers (FirstName, LastName, Email, WebsiteId, GroupId, Password) "
          + "VALUES ('Ann', 'Lee', 'ann.lee@example.com', 1, 1, 'secret123')"));
      String id = rows(st, "SELECT EntityId FROM Customers WHERE Email = 'ann.lee@example.com'").get(0);
      assertEquals(1, st.executeUpdate("UPDATE Customers SET LastName = 'Leigh' WHERE EntityId = " + id));
      assertEquals(List.of("Leigh"), rows(st, "SELECT LastName FROM Customers WHERE EntityId = " + id));
      assertEquals(1, st.executeUpdate("DELETE FROM Customers WHERE EntityId = " + id));
      String url = rows(st, "CALL GetOAuthAuthorizationURL('http://127.0.0.1:1/callback')").get(0);
      assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/admin/oauth_authorize\\?oauth_token=(\\w+)\\|\\1\\|\\w+"), url);
    }
  }

  @Test
  void callAndExecHandTheirArgumentsToTheProcedure() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      assertEquals(List.of("a&lt;b!"), rows(st, "CALL Echo('a<b')"));
      assertEquals(List.of("hey!"), rows(st, "EXEC Echo @word='hey'"));
      assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("CALL Echo()")).getMessage()
          .contains("The number of parameters specified is not valid."));
      // the web OAuth flow: the authorization URL redirects to the callback given, whose verifier buys the tokens
      String[] auth = rows(st, "CALL GetOAuthAuthorizationURL('http://127.0.0.1:1/cb')").get(0).split("\\|");
      java.net.HttpURLConnection browser = (java.net.HttpURLConnection) new java.net.URL(auth[0]).openConnection();
      browser.setInstanceFollowRedirects(false);
      String redirect = browser.getHeaderField("Location");
      assertTrue(redirect.startsWith("http://127.0.0.1:1/cb?oauth_token=" + auth[1] + "&oauth_verifier="), redirect);
      String[] token = rows(st, "CALL GetOAuthAccessToken('WEB', '" + auth[1] + "', '" + auth[2] + "', '"
          + redirect.substring(redirect.indexOf("oauth_verifier=") + 15) + "', 'http://127.0.0.1:1/cb')").get(0).split("\\|");
      Properties props = new Properties();
      props.load(Files.newBufferedReader(settingsFile));
      props.setProperty("server.port", "0");
      props.setProperty("database.magento.OAuthAccessToken", token[0]);
      props.setProperty("database.magento.OAuthAccessTokenSecret", token[1]);
      MySqlRemotingServer web = Main.start(new ServerSettings(props));
      try (Connection w = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + web.getLocalPort()
          + "/magento?sslMode=disable", "admin", "admin"); Statement ws = w.createStatement()) {
        assertEquals(List.of("1|Doe"), rows(ws, "SELECT EntityId, LastName FROM Customers WHERE EntityId = 1"));
      } finally {
        web.setListening(false);
      }
    }
  }

  @Test
  void cacheAndReplicateRunInTheDriver() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      assertEquals(4, st.executeUpdate("CACHE Products SELECT EntityId, Sku FROM Products WHERE EntityId < 5"));
      assertEquals(4, st.executeUpdate("REPLICATE Customers"));
    }
    String cache = "jdbc:derby:" + settingsFile.resolveSibling("cache");
    try (Connection derby = DriverManager.getConnection(cache); Statement st = derby.createStatement()) {
      assertEquals(List.of("4"), rows(st, "SELECT COUNT(*) FROM \"Products\""));
      assertEquals(List.of("1|Doe"), rows(st, "SELECT \"EntityId\", \"LastName\" FROM \"Customers\" WHERE \"EntityId\" = 1"));
    }
  }

  @Test
  void errorsAnswerAndTheSessionGoesOn() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      SQLException unknown = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Nope"));
      assertEquals(1105, unknown.getErrorCode());
      assertTrue(unknown.getMessage().contains("Invalid object name 'Nope'"), unknown.getMessage());
      assertEquals(1064, assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FORM Customers")).getErrorCode());
      for (String sql : new String[] {"CREATE USER 'bob'@'%' IDENTIFIED BY 'pw'", "GRANT SELECT ON magento.* TO 'bob'@'%'"}) {
        SQLException refused = assertThrows(SQLException.class, () -> st.execute(sql));
        assertTrue(refused.getMessage().contains("The SQL statement '" + sql + "' is not supported."), refused.getMessage());
      }
      assertEquals(List.of("1|Doe"), rows(st, "SELECT EntityId, LastName FROM Customers WHERE EntityId = 1"));
    }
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

  /** What MySQL clients send by themselves: SHOW STATUS, the status command's SELECT, constants, a user variable. */
  @Test
  void clientStatementsAnswerTheirRows() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      for (String sql : new String[] {"SHOW STATUS", "SHOW GLOBAL STATUS LIKE 'Uptime'", "SHOW SESSION STATUS"}) {
        try (ResultSet rs = st.executeQuery(sql)) {
          assertEquals("Variable_name|Value", rs.getMetaData().getColumnLabel(1) + "|" + rs.getMetaData().getColumnLabel(2));
        }
      }
      assertEquals(List.of("magento|admin@127.0.0.1"), rows(st, "select DATABASE(), USER() limit 1"));
      assertEquals(List.of("1"), rows(st, "SELECT 1"));
      assertEquals(List.of("1|x"), rows(st, "SELECT 1 AS one, 'x' AS s"));
      st.execute("SET @x = 5");
      assertEquals(List.of("5"), rows(st, "SELECT @x"));
    }
  }

  /** Ten sessions, a stop, then at once a start on the same port: the new listener binds. */
  @Test
  void restartsOnTheSamePortAfterSessions() throws Exception {
    Properties props = new Properties();
    props.setProperty("server.host", "127.0.0.1");
    props.setProperty("server.port", "0");
    props.setProperty("user.admin", "secret");
    MySqlRemotingServer first = new MySqlRemotingServer(new ServerSettings(props), FixedAnswerSession::new);
    first.setListening(true);
    props.setProperty("server.port", "" + first.getLocalPort());
    for (int i = 0; i < 10; i++) {
      DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + first.getLocalPort() + "/?sslMode=disable", "admin", "secret").close();
    }
    first.setListening(false);
    MySqlRemotingServer second = new MySqlRemotingServer(new ServerSettings(props), FixedAnswerSession::new);
    second.setListening(true);
    assertTrue(second.isListening());
    second.setListening(false);
  }

  private static final String BULK_COLUMNS = "(FirstName, LastName, Email, WebsiteId, GroupId, Password)";
  private static final String BULK_INSERT = "INSERT INTO Customers " + BULK_COLUMNS
      + " SELECT FirstName, LastName, Email, WebsiteId, GroupId, Password FROM `Customers#TEMP`";

  /** Bulk INSERT, UPDATE and DELETE send the rows of Customers#TEMP, one call each; the temp table is emptied. */
  @Test
  void bulkStatementsSendTheTempTablesRows() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      for (String name : new String[] {"Bo", "Cy"}) {
        st.executeUpdate("INSERT INTO `Customers#TEMP` " + BULK_COLUMNS + " VALUES ('" + name + "', 'Ek', '" + name + "@bulk.example.com', 1, 1, 'secret123')");
      }
      assertEquals(2, st.executeUpdate(BULK_INSERT));
      assertEquals(List.of(), rows(st, "SELECT EntityId FROM `Customers#TEMP`"));
      List<String> ids = rows(st, "SELECT EntityId FROM Customers WHERE LastName = 'Ek'");
      assertEquals(2, ids.size());
      for (String id : ids) {
        st.executeUpdate("INSERT INTO `Customers#TEMP` (EntityId, LastName) VALUES (" + id + ", 'Bulk')");
      }
      assertEquals(2, st.executeUpdate("UPDATE Customers (EntityId, LastName) SELECT EntityId, LastName FROM `Customers#TEMP`"));
      String inIds = "SELECT LastName FROM Customers WHERE EntityId IN (" + String.join(", ", ids) + ")";
      assertEquals(List.of("Bulk", "Bulk"), rows(st, inIds));
      for (String id : ids) {
        st.executeUpdate("INSERT INTO `Customers#TEMP` (EntityId) VALUES (" + id + ")");
      }
      assertEquals(2, st.executeUpdate("DELETE FROM Customers WHERE EXISTS SELECT EntityId FROM `Customers#TEMP`"));
      assertEquals(List.of(), rows(st, inIds));
    }
  }

  /** A bulk INSERT whose second row lacks FirstName creates the first; the count is the rows that succeeded. */
  @Test
  void bulkInsertCountsTheRowsThatSucceeded() throws Exception {
    try (Connection c = DriverManager.getConnection(mainUrl, "admin", "admin"); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO `Customers#TEMP` " + BULK_COLUMNS + " VALUES ('Di', 'Go', 'di@bulk.example.com', 1, 1, 'secret123')");
      st.executeUpdate("INSERT INTO `Customers#TEMP` (LastName, Email, WebsiteId, GroupId, Password) VALUES ('Hu', 'hu@bulk.example.com', 1, 1, 'secret123')");
      assertEquals(1, st.executeUpdate(BULK_INSERT));
      List<String> created = rows(st, "SELECT EntityId, FirstName FROM Customers WHERE Email LIKE '%@bulk.example.com'");
      assertEquals(1, created.size());
      assertTrue(created.get(0).endsWith("|Di"), created.toString());
      st.executeUpdate("DELETE FROM Customers WHERE EntityId = " + created.get(0).split("\\|")[0]);
    }
  }
}
