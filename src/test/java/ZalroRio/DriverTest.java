package ZalroRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's jobs through MetadataConnection and CacheQueryExecutor (with the StatementBuilder
 * that runs a command through the table's script), as the server joins them, against the Magento
 * stand-in (stubs/magento) on 127.0.0.1; plus the connection-string text its Other/RuntimeSettings
 * properties are read from, and its log. Every connection is a trial connection: past row 10 a
 * result's non-key text columns read "N/A-Trial Version".
 */
class DriverTest {
  private static StandIn standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = new StandIn();
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    standIn.close();
  }

  /** An open connection to the stand-in with the consumer key and the other properties given. */
  private static MetadataConnection connect(String consumerKey, String... properties) throws Exception {
    String[] all = new String[properties.length + 2];
    all[0] = "OAuthClientId";
    all[1] = consumerKey;
    System.arraycopy(properties, 0, all, 2, properties.length);
    return standIn.connect(all);
  }

  /** Runs the SQL text as the server does (SchemaMetadataProvider.runQuery, command type 1). */
  private static QueryResult run(MetadataConnection connection, String sql, Parameter... parameters)
      throws Exception {
    NameUtils command = NameUtils.parse(sql);
    StatementBuilder builder = new StatementBuilder();
    builder.setConnection(connection);
    builder.setMode(1);
    builder.setStatement(command);
    CacheQueryExecutor executor = new CacheQueryExecutor(connection);
    executor.cache = builder;
    executor.mode = builder.getMode();
    executor.commandType = 0;
    if (parameters.length > 0) {
      executor.setParameters(new ArrayList<Parameter>(java.util.Arrays.asList(parameters)));
    }
    return executor.execute(command);
  }

  private static CachedResultSet select(MetadataConnection connection, String sql) throws Exception {
    return (CachedResultSet) run(connection, sql);
  }

  /** The rows' values of the columns, "a|b" per row. */
  private static List<String> values(CachedResultSet rs, String... columns) throws Exception {
    List<String> rows = new ArrayList<String>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (String column : columns) {
        row.append(row.length() > 0 ? "|" : "").append(rs.getString(column));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  private static List<String> names(List<ColumnInfo> rows, String key) {
    List<String> names = new ArrayList<String>();
    for (ColumnInfo row : rows) {
      names.add(row.get(key));
    }
    return names;
  }

  @Test
  void openAndTestConnection(@TempDir Path location) throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    assertTrue(connection.isOpen());
    connection.testConnection();
    connection.closeConnection();

    MetadataConnection wrongKey = connect("ck_wrong");
    SqlException refused = assertThrows(SqlException.class, wrongKey::testConnection);
    assertTrue(refused.getMessage().contains("consumer_key_rejected"), refused.getMessage());

    // a user script in the Location folder stands for the built-in one
    Files.write(location.resolve("Customers.rsd"), ("<rsb:script xmlns:rsb='http://www.rssbus.com/ns/rsbscript/2'>"
        + "<rsb:info title='Customers'>"
        + "<attr name='EntityId' xs:type='integer' key='true' other:outputname='entity_id'/>"
        + "<attr name='LastName' xs:type='string' other:outputname='lastname'/></rsb:info>"
        + "<rsb:script method='GET'><rsb:call op='magentoadoSelect' output='out'><rsb:push item='out'/>"
        + "</rsb:call></rsb:script></rsb:script>").getBytes(StandardCharsets.UTF_8));
    MetadataConnection user = connect("ck_magento_standin", "Location", location.toString());
    CachedResultSet rs = select(user, "SELECT * FROM Customers ORDER BY LastName DESC LIMIT 2");
    assertEquals(2, rs.getMetaData().getColumnCount());
    assertEquals(List.of("2|Smith", "4|Li"), values(rs, "EntityId", "LastName"));

    // a decimal column reads as a BigDecimal; a table that is no Magento resource gets the API's answer
    for (String table : new String[] {"Products", "Foo"}) {
      Files.write(location.resolve(table + ".rsd"), ("<rsb:script xmlns:rsb='http://www.rssbus.com/ns/rsbscript/2'>"
          + "<rsb:info title='" + table + "'><attr name='EntityId' xs:type='integer' key='true' other:outputname='entity_id'/>"
          + "<attr name='Price' xs:type='decimal' other:outputname='price'/></rsb:info><rsb:script method='GET'>"
          + "<rsb:call op='magentoadoSelect' output='out'><rsb:push item='out'/></rsb:call></rsb:script></rsb:script>")
          .getBytes(StandardCharsets.UTF_8));
    }
    MetadataConnection priced = connect("ck_magento_standin", "Location", location.toString());
    CachedResultSet prices = select(priced, "SELECT EntityId, Price FROM Products WHERE EntityId = '1'");
    assertTrue(prices.next());
    assertEquals("75.000000", ((java.math.BigDecimal) prices.getObject(2)).toPlainString());
    SqlException unknown = assertThrows(SqlException.class, () -> select(priced, "SELECT * FROM Foo"));
    assertTrue(unknown.getMessage().contains("does not match any route"), unknown.getMessage());
  }

  @Test
  void metadata() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    List<String> tables = names(connection.getTableSchema(null), "TABLE_NAME");
    assertTrue(tables.containsAll(List.of("Customers", "Products", "CustomerAddresses")), tables.toString());
    assertTrue(names(connection.getViewSchema(null), "TABLE_NAME").contains("Orders"));

    List<ColumnInfo> columns = connection.getAdoNetSchema("Customers");
    ColumnInfo id = columns.get(0);
    assertEquals("EntityId|integer|4|true|true", id.get("COLUMN_NAME") + "|" + id.get("TYPE_NAME") + "|"
        + id.get("DATA_TYPE") + "|" + id.get("ISKEY") + "|" + id.get("ISREADONLY"));
    ColumnInfo created = columns.get(names(columns, "COLUMN_NAME").indexOf("CreatedAt"));
    assertEquals("datetime|93|false",
        created.get("TYPE_NAME") + "|" + created.get("DATA_TYPE") + "|" + created.get("ISKEY"));

    assertTrue(names(connection.getStoredProcedures(), "TableName").contains("GetOAuthAuthorizationURL"));
    ColumnInfo parameter = connection.getProcedureParameters("GetOAuthAuthorizationURL").get(0);
    assertEquals("@CallbackUrl|string|IN", parameter.get("ParameterName") + "|" + parameter.get("DataType") + "|"
        + parameter.get("Direction"));
  }

  @Test
  void pseudoColumnsOptionRemovesTheColumnsItExcludes() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin", "PseudoColumns", "Products=*,-StoreId");
    List<String> columns = names(connection.getColumns("Products"), "COLUMN_NAME");
    assertTrue(columns.contains("CategoryId"), columns.toString());
    assertFalse(columns.contains("StoreId"), columns.toString());
  }

  @Test
  void selectWhereOrderByLimit() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    CachedResultSet products = select(connection,
        "SELECT EntityId, Name, Price FROM Products WHERE Price > 400 ORDER BY Name DESC LIMIT 3");
    assertEquals(List.of("112|Thomas Overcoat - White, S|590.0000", "113|Thomas Overcoat - White, M|590.0000",
        "114|Thomas Overcoat - White, L|590.0000"), values(products, "EntityId", "Name", "Price"));
    ResultSetMetaData meta = products.getMetaData();
    assertEquals("Price|double|" + Types.DOUBLE, meta.getColumnName(3) + "|" + meta.getColumnTypeName(3) + "|"
        + meta.getColumnType(3));

    CachedResultSet customers = select(connection,
        "SELECT * FROM Customers WHERE GroupId = 1 ORDER BY LastName LIMIT 5");
    meta = customers.getMetaData();
    assertEquals("EntityId", meta.getColumnName(1));
    assertEquals(Types.INTEGER, meta.getColumnType(1));
    assertTrue(meta.isReadOnly(1));
    assertEquals(Types.TIMESTAMP, meta.getColumnType(5));
    assertTrue(customers.next());
    assertEquals(1, customers.getInt("EntityId"));
    assertEquals("Doe", customers.getString("LastName"));
    assertEquals("2014-03-12 09:21:44", customers.getString("CreatedAt"));
    assertEquals("2014-03-12 00:00:00.0", customers.getTimestamp("CreatedAt").toString()); // trial: the day only
    assertTrue(customers.next());
    assertEquals("john.smith@example.com", customers.getString("Email"));
    assertFalse(customers.next());
  }

  /** The statement's parameter values reach the operation through the query handler's _query item. */
  @Test
  void boundParameters() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    assertEquals(List.of("3|Garcia"), values((CachedResultSet) run(connection,
        "SELECT EntityId, LastName FROM Customers WHERE EntityId = @id", new Parameter("id", "3")),
        "EntityId", "LastName"));
    assertEquals(List.of("Doe", "Smith"), values((CachedResultSet) run(connection,
        "SELECT LastName FROM Customers WHERE GroupId = ? ORDER BY LastName", new Parameter(null, "1")),
        "LastName"));
    // a bound parameter that names the parent (the CustomerId of customers/{customerid}/addresses) goes in by value
    assertEquals(1, run(connection, "INSERT INTO CustomerAddresses (CustomerId, FirstName, LastName, Street, City,"
        + " CountryId, Postcode, Telephone) VALUES (@cid, 'Wei', 'Li', '1 Rue', 'Paris', 'FR', '75001', '123')",
        new Parameter("cid", "4")).getRecordsAffected());
    assertEquals(List.of("Paris"), values(select(connection,
        "SELECT City FROM CustomerAddresses WHERE CustomerId = 4"), "City"));
  }

  @Test
  void pagingAcrossPages() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    List<String> rows = values(select(connection, "SELECT EntityId, Sku FROM Products"), "EntityId", "Sku");
    assertEquals(120, rows.size()); // the stand-in gives pages of 100
    assertEquals("1|mtk004bs", rows.get(0));
    assertEquals("11|N/A-Trial Version", rows.get(10)); // the trial licence's mask past row 10
    assertEquals("120|N/A-Trial Version", rows.get(119));
    assertEquals(110, values(select(connection, "SELECT EntityId FROM Products LIMIT 110"), "EntityId").size());
  }

  @Test
  void aggregatesComputedByTheDriver() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin", "SupportEnhancedSQL", "true");
    assertEquals(List.of("120"), values(select(connection, "SELECT COUNT(*) AS N FROM Products"), "N"));
    assertEquals(List.of("1|2", "2|1", "3|1"), values(select(connection,
        "SELECT GroupId, COUNT(*) AS N FROM Customers GROUP BY GroupId ORDER BY GroupId"), "GroupId", "N"));
  }

  @Test
  void insertUpdateDelete() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    assertEquals(1, run(connection, "INSERT INTO Customers (FirstName, LastName, Email, WebsiteId, GroupId,"
        + " Password) VALUES ('Ann', 'Lee', 'ann.lee@example.com', 1, 2, 'secret123')").getRecordsAffected());
    List<String> added = values(select(connection,
        "SELECT EntityId, LastName FROM Customers WHERE Email = 'ann.lee@example.com'"), "EntityId", "LastName");
    assertEquals(1, added.size());
    String id = added.get(0).split("\\|")[0];
    assertEquals(1, run(connection, "UPDATE Customers SET LastName = 'Leigh' WHERE EntityId = " + id)
        .getRecordsAffected());
    assertEquals(List.of("Leigh"), values(select(connection, "SELECT LastName FROM Customers WHERE EntityId = "
        + id), "LastName"));
    assertEquals(1, run(connection, "DELETE FROM Customers WHERE EntityId = " + id).getRecordsAffected());
    assertEquals(4, values(select(connection, "SELECT EntityId FROM Customers"), "EntityId").size());
  }

  @Test
  void execGetOAuthAuthorizationUrl() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    CachedResultSet rs = (CachedResultSet) run(connection,
        "EXEC GetOAuthAuthorizationURL @CallbackUrl = 'http://127.0.0.1:1/callback'");
    assertEquals("URL", rs.getMetaData().getColumnName(1));
    assertTrue(rs.next());
    String token = rs.getString("token");
    assertTrue(rs.getString("URL").startsWith(standIn.base + "/admin/oauth_authorize?oauth_token=" + token),
        rs.getString("URL"));
  }

  @Test
  void missingTableOrColumnIsRefused() throws Exception {
    MetadataConnection connection = connect("ck_magento_standin");
    assertEquals("Invalid object name 'Nope'.",
        assertThrows(SqlException.class, () -> select(connection, "SELECT * FROM Nope")).getMessage());
    assertEquals("Column \"Nope\" doesn't exist.",
        assertThrows(SqlException.class, () -> select(connection, "SELECT Nope FROM Products")).getMessage());
    assertEquals("Unrecognized column [Nope] in query for table [products].", assertThrows(SqlException.class,
        () -> select(connection, "SELECT * FROM Products WHERE Nope = 1")).getMessage());
  }

  /** Other=... and RuntimeSettings text: quoted values keep ';', '=' and doubled quotes. */
  @Test
  void connectionPropertiesFromText() {
    Hashtable p = PropertyParser.parse(" BaseApiUrl = http://127.0.0.1:8080 ;OAuthClientId=\"a;b=c\";"
        + "Other='x=''1'''; Verbosity=3;Flag");
    assertEquals("http://127.0.0.1:8080", p.get("BaseApiUrl"));
    assertEquals("a;b=c", p.get("OAuthClientId"));
    assertEquals("x='1'", p.get("Other"));
    assertEquals("3", p.get("Verbosity"));
    assertEquals("", p.get("Flag"));
    assertThrows(CacheException.class, () -> PropertyParser.parse("Location=\"/tmp;x"));
    assertThrows(CacheException.class, () -> PropertyParser.parse("Location=\"/tmp\" x"));
  }

  /** The connection's log keeps its verbosity, starts anew past its size, or goes to a sink. */
  @Test
  void connectionLog(@TempDir Path dir) throws Exception {
    String path = dir.resolve("driver.log").toString();
    LogManager log = LogManager.create(path, 2, "1KB");
    LogManager.get(log.getHandle()).log(2, "[Connection: {0}]\t{1}", new String[] {"7", "Opened"});
    LogManager.get(log.getHandle()).log(3, "[Connection: {0}]\t{1}", new String[] {"7", "detail"});
    String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    assertTrue(text.contains("[Connection: 7]\tOpened"));
    assertFalse(text.contains("detail"));
    for (int i = 0; i < 40; i++) {
      log.log(1, "line {0} of the connection log", new String[] {"" + i});
    }
    assertTrue(new File(path + ".1").exists());
    assertTrue(new File(path).length() <= 1024 + 100);

    LogManager.close(log.getHandle());
    assertThrows(CacheException.class, () -> LogManager.get(log.getHandle()));

    List<String> lines = new ArrayList<String>();
    LogManager sunk = LogManager.create("sinkevent://c1", 3, "");
    sunk.setSink((level, line) -> lines.add(level + ":" + line));
    sunk.log(1, "Closed {0} connection.", new String[] {"Magento"});
    assertEquals(1, lines.size());
    assertTrue(lines.get(0).startsWith("1:") && lines.get(0).endsWith("Closed Magento connection."));
    assertThrows(CacheException.class, () -> LogManager.create(path, 1, "ten MB"));
  }
}
