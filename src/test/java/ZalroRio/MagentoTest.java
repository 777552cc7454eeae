package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Magento jobs through the script engine and the magentoado operations, against the
 * Magento REST stand-in (stubs/magento) started on 127.0.0.1 with a free port.
 */
class MagentoTest {
  private StandIn standIn;
  private String base;

  @BeforeEach
  void startStandIn() throws Exception {
    standIn = new StandIn();
    base = standIn.base;
  }

  @AfterEach
  void stopStandIn() throws Exception {
    standIn.close();
  }

  private RowWrapper connection(String consumerKey) {
    RowWrapper c = new RowWrapper(new RowData());
    c.setIgnoreCase(true);
    c.set("BaseApiUrl", base);
    c.set("OAuthClientId", consumerKey);
    c.set("OAuthClientSecret", "cs_magento_standin");
    c.set("OAuthAccessToken", "at_magento_standin");
    c.set("OAuthAccessTokenSecret", "ats_magento_standin");
    return c;
  }

  /**
   * Runs a built-in script the way MetadataConnection.executeCall does: its call handlers give
   * the connection's settings (_connection) and the statement's (_query: its text, in a new
   * item each time); the values StatementBuilder binds (the columns set, the WHERE equalities)
   * and the extra parameters go into the input with @x-http-method.
   */
  private List<ColumnInfo> call(String script, String method, String sql, RowWrapper conn, String... params) {
    ScriptExecutor executor = new ScriptExecutor(null, null, null);
    executor.reset();
    ResultCollector collector = new ResultCollector(executor.getContext(), false);
    executor.setCollector(collector);
    Hashtable<String, Object> input = new Hashtable<>();
    if (sql != null) {
      NameUtils statement = NameUtils.parse(sql, true);
      if (!method.equals("GET")) {
        for (Column column : statement.statement.columns) {
          input.put(column.name, column.value.text);
        }
      }
      bindWhere(statement.statement.whereClause, input);
    }
    executor.setHandlers(new CallHandler[] {name -> {
      if (!name.equals("_query")) {
        return name.equals("_connection") ? conn : null;
      }
      RowWrapper query = new RowWrapper(new RowData()); // a new item each time, as ConnectionCallHandler makes
      query.setIgnoreCase(true);
      query.set("query", sql == null ? "" : sql);
      return query;
    }});
    for (int i = 0; i < params.length; i += 2) {
      input.put(params[i], params[i + 1]);
    }
    input.put("@x-http-method", method);
    executor.setParameters(input);
    executor.getInputItem().setIgnoreCase(true);
    ScriptCallback callback = executor.getContext().getCallback();
    callback.getScope().inherited = true;
    ScriptReader reader = new ScriptReader(null);
    reader.load(null, script, SchemaRegistry.forName("Magento").getScript(script), null, callback);
    List<ColumnInfo> rows = collector.getRows();
    collector.close();
    for (ColumnInfo row : rows) {
      ((RowWrapper) row).setIgnoreCase(true); // the driver matches column names without case
    }
    return rows;
  }

  private static void bindWhere(Criteria where, Hashtable<String, Object> input) {
    if (where instanceof LogicalCriteria) {
      bindWhere(((LogicalCriteria) where).left, input);
      bindWhere(((LogicalCriteria) where).right, input);
    } else if (where instanceof Comparison && "=".equals(((Comparison) where).operator)) {
      input.put(((Comparison) where).left.text, ((Comparison) where).value.text);
    }
  }

  /** All pages of a SELECT, as the driver reads them: the last row's rows@next is the next call's input. */
  private List<ColumnInfo> selectAll(String script, String sql) {
    List<ColumnInfo> all = new ArrayList<>();
    String next = "";
    do {
      List<ColumnInfo> page = next.isEmpty() ? call(script, "GET", sql, connection("ck_magento_standin"))
          : call(script, "GET", sql, connection("ck_magento_standin"), "rows@next", next);
      all.addAll(page);
      String marker = page.isEmpty() ? null : page.get(page.size() - 1).get("rows@next");
      next = marker == null || marker.equals(next) ? "" : marker;
    } while (!next.isEmpty());
    return all;
  }

  private List<ColumnInfo> select(String script, String sql) {
    return call(script, "GET", sql, connection("ck_magento_standin"));
  }

  @Test
  void selectWithWhereOrderAndLimit() {
    List<ColumnInfo> products = select("PRODUCTS.RSD",
        "SELECT * FROM Products WHERE Price > 400 ORDER BY Name DESC LIMIT 3");
    assertEquals(3, products.size());
    assertEquals("Thomas Overcoat - White, S", products.get(0).get("Name"));
    assertEquals("Thomas Overcoat - White, L", products.get(2).get("Name"));
    assertEquals("112", products.get(0).get("EntityId"));
    assertEquals("590.0000", products.get(1).get("Price"));

    List<ColumnInfo> customers = select("CUSTOMERS.RSD",
        "SELECT * FROM Customers WHERE GroupId = 1 ORDER BY LastName LIMIT 5");
    assertEquals(2, customers.size());
    assertEquals("Doe", customers.get(0).get("LastName"));
    assertEquals("john.smith@example.com", customers.get(1).get("Email"));
  }

  @Test
  void selectByKeyReadsTheItemItself() {
    List<ColumnInfo> rows = select("CUSTOMERS.RSD", "SELECT * FROM Customers WHERE EntityId = 3");
    assertEquals(1, rows.size());
    assertEquals("Garcia", rows.get(0).get("LastName"));
    List<ColumnInfo> addresses = select("CUSTOMERADDRESSES.RSD",
        "SELECT * FROM CustomerAddresses WHERE CustomerId = 2 ORDER BY City");
    assertEquals(2, addresses.size());
    assertEquals("Bath", addresses.get(0).get("City"));
  }

  @Test
  void inListAndLikeBecomeMagentoFilters() {
    List<ColumnInfo> rows = select("PRODUCTS.RSD",
        "SELECT * FROM Products WHERE Sku LIKE 'mtk%' AND Size IN (100, 102) ORDER BY EntityId");
    assertEquals(8, rows.size());
    for (ColumnInfo row : rows) {
      assertTrue(row.get("Sku").startsWith("mtk") && !row.get("Size").equals("101"), row.toString());
    }
  }

  @Test
  void queriesMagentoCannotAnswerAreRefused() {
    // OR is refused too; its catalogue text is overridden with "" (ErrorMessages)
    assertThrows(SqlException.class,
        () -> select("PRODUCTS.RSD", "SELECT * FROM Products WHERE Price > 400 OR Color = 'Black'"));
    String[][] cases = {
        {"SELECT * FROM Products ORDER BY Name, Price", "You can order only using one column"},
        {"SELECT Color, COUNT(*) FROM Products GROUP BY Color", "This table does not support group by"},
        {"SELECT * FROM ProductCategories", "Column PRODUCTID is required in where clause"}};
    for (String[] c : cases) {
      String script = c[0].contains("ProductCategories") ? "PRODUCTCATEGORIES.RSD" : "PRODUCTS.RSD";
      SqlException e = assertThrows(SqlException.class, () -> select(script, c[0]));
      assertEquals(c[1], e.getMessage());
    }
  }

  @Test
  void pagingReadsEveryPage() {
    List<ColumnInfo> rows = selectAll("PRODUCTS.RSD", "SELECT * FROM Products");
    assertEquals(120, rows.size());
    assertEquals("1", rows.get(0).get("EntityId"));
    assertEquals("120", rows.get(119).get("EntityId"));
    assertNotNull(rows.get(99).get("rows@next"));
    assertEquals(110, selectAll("PRODUCTS.RSD", "SELECT * FROM Products LIMIT 110").size());
  }

  @Test
  void insertUpdateDeleteCustomer() {
    RowWrapper conn = connection("ck_magento_standin");
    List<ColumnInfo> inserted = call("CUSTOMERS.RSD", "POST", "INSERT INTO Customers (FirstName, LastName, Email,"
        + " WebsiteId, GroupId, Password) VALUES ('Ann', 'Lee', 'ann.lee@example.com', 1, 2, 'secret123')", conn);
    assertEquals(1, inserted.size());
    String id = inserted.get(0).get("EntityId");
    assertEquals("5", id);
    ColumnInfo read = select("CUSTOMERS.RSD", "SELECT * FROM Customers WHERE EntityId = " + id).get(0);
    assertEquals("Lee", read.get("LastName"));
    assertEquals("2", read.get("GroupId"));

    call("CUSTOMERS.RSD", "MERGE", "UPDATE Customers SET LastName = 'Leigh' WHERE EntityId = " + id, conn);
    read = select("CUSTOMERS.RSD", "SELECT * FROM Customers WHERE Email = 'ann.lee@example.com'").get(0);
    assertEquals("Leigh", read.get("LastName"));
    assertEquals("Ann", read.get("FirstName"));

    List<ColumnInfo> deleted = call("CUSTOMERS.RSD", "DELETE", "DELETE FROM Customers WHERE EntityId = " + id, conn);
    assertEquals(id, deleted.get(0).get("EntityId"));
    assertTrue(select("CUSTOMERS.RSD", "SELECT * FROM Customers WHERE Email = 'ann.lee@example.com'").isEmpty());
    SqlException gone = assertThrows(SqlException.class,
        () -> select("CUSTOMERS.RSD", "SELECT * FROM Customers WHERE EntityId = " + id));
    assertTrue(gone.getMessage().contains("Resource not found"), gone.getMessage());
  }

  @Test
  void testConnectionChecksTheConsumerKey() {
    call("SYS_CONNECT.RSD", "GET", null, connection("ck_magento_standin"));
    SqlException refused = assertThrows(SqlException.class,
        () -> call("SYS_CONNECT.RSD", "GET", null, connection("ck_wrong")));
    assertTrue(refused.getMessage().contains("consumer_key_rejected"), refused.getMessage());
  }

  @Test
  void aWrongSecretIsRefusedThroughTheServer() throws Exception {
    java.util.Properties props = new java.util.Properties();
    props.setProperty("server.port", "0");
    props.setProperty("user.admin", "admin");
    for (String db : new String[] {"good", "bad"}) {
      for (int i = 0; i < StandIn.KEYS.length; i += 2) {
        props.setProperty("database." + db + "." + StandIn.KEYS[i], StandIn.KEYS[i + 1]);
      }
      props.setProperty("database." + db + ".BaseApiUrl", base);
    }
    props.setProperty("database.bad.OAuthClientSecret", "wrong");
    MySqlRemotingServer server = Main.start(new ServerSettings(props));
    String url = "jdbc:mariadb://127.0.0.1:" + server.getLocalPort() + "/";
    String sql = "SELECT LastName FROM Customers WHERE EntityId = 1";
    try (java.sql.Connection good = java.sql.DriverManager.getConnection(url + "good?sslMode=disable", "admin", "admin");
        java.sql.Connection bad = java.sql.DriverManager.getConnection(url + "bad?sslMode=disable", "admin", "admin")) {
      java.sql.ResultSet rs = good.createStatement().executeQuery(sql);
      assertTrue(rs.next());
      assertEquals("Doe", rs.getString(1));
      java.sql.SQLException refused = assertThrows(java.sql.SQLException.class, () -> bad.createStatement().executeQuery(sql));
      assertTrue(refused.getMessage().contains("oauth_problem=signature_invalid"), refused.getMessage());
    } finally {
      server.setListening(false);
    }
  }

  @Test
  void oauthAuthorizationUrlAndAccessToken() throws Exception {
    RowWrapper conn = connection("ck_magento_standin");
    ColumnInfo auth = call("GETOAUTHAUTHORIZATIONURL.RSB", "GET", null, conn,
        "CallbackUrl", "http://127.0.0.1:1/callback").get(0);
    assertTrue(auth.get("URL").startsWith(base + "/admin/oauth_authorize?oauth_token="), auth.get("URL"));
    java.net.HttpURLConnection browser = (java.net.HttpURLConnection) new URL(auth.get("URL")).openConnection();
    browser.setInstanceFollowRedirects(false);
    String redirect = browser.getHeaderField("Location");
    assertTrue(redirect.startsWith("http://127.0.0.1:1/callback?oauth_token=" + auth.get("token")), redirect);
    String verifier = redirect.substring(redirect.indexOf("oauth_verifier=") + 15);

    ColumnInfo token = call("GETOAUTHACCESSTOKEN.RSB", "GET", null, conn, "AuthMode", "WEB",
        "AuthToken", auth.get("token"), "AuthKey", auth.get("secret_key"), "Verifier", verifier).get(0);
    assertEquals("-1", token.get("ExpiresIn"));
    conn.set("OAuthAccessToken", token.get("OAuthAccessToken"));
    conn.set("OAuthAccessTokenSecret", token.get("OAuthAccessTokenSecret"));
    assertEquals(2, call("ORDERITEMS.RSD", "GET", "SELECT * FROM OrderItems WHERE OrderId = 1", conn).size());
  }
}
