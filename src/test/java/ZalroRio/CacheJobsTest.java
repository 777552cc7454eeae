package ZalroRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache database jobs through CacheQueryExecutor, as DriverTest runs statements, against a
 * Magento stand-in of their own (stubs/magento, 127.0.0.1): CACHE and its forms, AutoCache,
 * Offline, the cache in embedded Derby, MariaDB and PostgreSQL (the servers .ci/services.sh
 * starts: CACHE_MARIADB_URL, CACHE_POSTGRES_URL), REPLICATE, SELECT INTO csv, the query cache,
 * SupportEnhancedSQL joins, batch mode, and the cache's errors. Trial connection: past row 10
 * non-key text columns read "N/A-Trial Version", datetimes the day only.
 */
class CacheJobsTest {
  static {
    System.setProperty("derby.stream.error.file", "target/derby.log");
  }

  @TempDir
  Path dir;

  @BeforeAll
  static void setOptions() {
    // the provider option naming the column REPLICATE and batch merges read changes by
    Settings.options.addOption("ReplicationTimeCheckColumn=CreatedAt");
  }

  private static QueryResult run(MetadataConnection connection, String sql) throws Exception {
    NameUtils command = NameUtils.parse(sql);
    StatementBuilder builder = new StatementBuilder();
    builder.setConnection(connection);
    builder.setMode(1);
    builder.setStatement(command);
    CacheQueryExecutor executor = new CacheQueryExecutor(connection);
    executor.cache = builder;
    executor.mode = builder.getMode();
    return executor.execute(command);
  }

  /** The rows of a query's columns, "a|b" per row. */
  private static List<String> rows(MetadataConnection connection, String sql, String... columns) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (ResultSet rs = (ResultSet) run(connection, sql)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (String column : columns) {
          row.append(row.length() > 0 ? "|" : "").append(rs.getString(column));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  private static String derby(Path dir, String name) {
    return dir.resolve(name).toString();
  }

  private static String env(String name) {
    String value = System.getenv(name);
    assertNotNull(value, name + " is not set: run eval \"$(bash .ci/services.sh)\" first (README)");
    return value;
  }

  @Test
  void cacheFormsOnDerby() throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect("CacheLocation", derby(dir, "cache"));
      assertEquals(120, run(c, "CACHE Products SELECT * FROM Products").getRecordsAffected());
      assertEquals(List.of("120"), rows(c, "SELECT COUNT(*) AS N FROM [Products#Cache]", "N"));
      assertEquals(List.of("1|mtk004bs", "120|N/A-Trial Version"), rows(c,
          "SELECT EntityId, Sku FROM [Products#Cache] WHERE EntityId IN ('1', '120') ORDER BY EntityId",
          "EntityId", "Sku"));
      assertEquals(2, run(c, "CACHE People SELECT EntityId, LastName FROM Customers WHERE GroupId = 1")
          .getRecordsAffected());
      run(c, "CACHE People WITH TRUNCATE SELECT EntityId, LastName FROM Customers WHERE GroupId = 3");
      assertEquals(List.of("4|Li"), rows(c, "SELECT * FROM [People#Cache]", "EntityId", "LastName"));
      run(c, "CACHE People ALTER SCHEMA SELECT EntityId, LastName, Email FROM Customers WHERE GroupId = 2");
      assertEquals(List.of("3|Garcia|maria.garcia@example.com", "4|Li|"),
          rows(c, "SELECT * FROM [People#Cache] ORDER BY EntityId", "EntityId", "LastName", "Email"));
      run(c, "CACHE People WITH TRUNCATE");
      assertEquals(List.of(), rows(c, "SELECT * FROM [People#Cache]", "EntityId"));
      run(c, "CACHE People SELECT EntityId, LastName, Email FROM Customers");
      run(c, "TRUNCATE TABLE People");
      assertEquals(List.of(), rows(c, "SELECT * FROM [People#Cache]", "EntityId"));

      // the cache transactions: a rolled back CACHE leaves nothing (Derby's DDL is transactional too)
      run(c, "CACHE BEGIN TRANSACTION t1");
      assertEquals(4, run(c, "CACHE Groups TRANSACTION t1 SELECT EntityId, GroupId FROM Customers")
          .getRecordsAffected());
      run(c, "CACHE ROLLBACK TRANSACTION t1");
      assertThrows(SqlException.class, () -> rows(c, "SELECT * FROM [Groups#Cache]", "EntityId"));
      run(c, "CACHE BEGIN TRANSACTION t2");
      run(c, "CACHE Groups TRANSACTION t2 SELECT EntityId, GroupId FROM Customers WHERE GroupId = 3");
      run(c, "CACHE COMMIT TRANSACTION t2");
      assertEquals(List.of("4|3"), rows(c, "SELECT * FROM TABLE(Groups)", "EntityId", "GroupId"));

      // a CACHE whose columns the cache table lacks is refused unless ALTER SCHEMA is given
      SqlException e = assertThrows(SqlException.class,
          () -> run(c, "CACHE Groups SELECT EntityId, Email FROM Customers"));
      assertEquals("Unable to alter the table schema. Error: Unable to cache data. The table schema has been modified.",
          e.getMessage());
    } finally {
      standIn.close();
    }
  }

  /** CONTINUE ON ERROR passes over a row the cache table refuses and goes on with the next. */
  @Test
  void cacheContinuesOnError() throws Exception {
    StandIn standIn = new StandIn();
    String location = derby(dir, "short");
    try (Connection jdbc = DriverManager.getConnection("jdbc:derby:" + location + ";create=true");
         Statement st = jdbc.createStatement()) {
      st.execute("CREATE TABLE \"People\" (\"EntityId\" INTEGER PRIMARY KEY, \"LastName\" VARCHAR(3))");
    }
    try {
      MetadataConnection c = standIn.connect("CacheLocation", location);
      for (String with : new String[] {"", "WITH TRUNCATE "}) {
        Exception e = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(Exception.class,
            () -> run(c, "CACHE People " + with + "CONTINUE ON ERROR SELECT EntityId, LastName FROM Customers"
                + " WHERE GroupId = 1 ORDER BY EntityId")));
        assertTrue(e.getMessage().startsWith("Failed to cache row [2]"), e.getMessage());
        assertEquals(1, e.getMessage().split("Failed to cache row").length - 1, e.getMessage());
      }
    } finally {
      standIn.close();
    }
  }

  /** With ReplaceInvalidDatesWithNull a date the driver cannot read is cached as null. */
  @Test
  void invalidDatesAreCachedAsNull() throws Exception {
    Files.write(dir.resolve("Customers.rsd"), ("<rsb:script xmlns:rsb='http://www.rssbus.com/ns/rsbscript/2'>"
        + "<rsb:info title='Customers'><attr name='EntityId' xs:type='integer' key='true' other:outputname='entity_id'/>"
        + "<attr name='Born' xs:type='datetime' other:outputname='lastname'/></rsb:info><rsb:script method='GET'>"
        + "<rsb:call op='magentoadoSelect' output='out'><rsb:push item='out'/></rsb:call></rsb:script></rsb:script>")
        .getBytes(StandardCharsets.UTF_8));
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect("Location", dir.toString(), "CacheLocation", derby(dir, "dates"),
          "CacheOptions", "ReplaceInvalidDatesWithNull");
      assertEquals(1, run(c, "CACHE Born SELECT EntityId, Born FROM Customers WHERE EntityId = '2'").getRecordsAffected());
      assertEquals(List.of("2|"), rows(c, "SELECT * FROM [Born#Cache]", "EntityId", "Born"));
    } finally {
      standIn.close();
    }
  }

  /** AutoCache fills the cache as the SELECT is read; Offline answers from it with the stand-in gone. */
  @Test
  void autoCacheThenOffline() throws Exception {
    StandIn standIn = new StandIn();
    String location = derby(dir, "auto");
    try {
      MetadataConnection c = standIn.connect("CacheLocation", location, "AutoCache", "true");
      assertEquals(4, rows(c, "SELECT * FROM Customers", "EntityId").size());
      assertEquals(List.of("1|Doe", "2|Smith"), rows(c,
          "SELECT EntityId, LastName FROM [Customers#Cache] WHERE GroupId = 1 ORDER BY EntityId",
          "EntityId", "LastName"));
      assertThrows(SqlException.class, () -> rows(c, "SELECT LastName FROM Customers", "LastName"));
    } finally {
      standIn.close();
    }
    MetadataConnection offline = standIn.connect("CacheLocation", location, "Offline", "true");
    // the text goes to the cache as written, or translated with NormalizeQuery
    assertEquals(List.of("Doe", "Smith"), rows(offline,
        "SELECT \"LastName\" FROM \"Customers\" WHERE \"GroupId\" = 1 ORDER BY 1", "LastName"));
    offline.setProperty("NormalizeQuery", "true");
    assertEquals(List.of("4|Li"), rows(offline, "SELECT EntityId, LastName FROM Customers WHERE GroupId = 3",
        "EntityId", "LastName"));
  }

  /** CACHE into a MariaDB or PostgreSQL cache, a second CACHE merging, a batch (AUTOCOMMIT) merge. */
  private void cacheOnServer(String driver, String url, String type) throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect("CacheDriver", driver, "CacheConnection", url, "CacheDbType", type,
          "CacheOptions", "AutoCommit");
      run(c, "CACHE People DROP EXISTING SELECT EntityId, LastName FROM Customers WHERE GroupId = 1");
      run(c, "UPDATE Customers SET LastName = 'Doe-Ray' WHERE EntityId = 1");
      assertEquals(4, run(c, "CACHE People AUTOCOMMIT SELECT EntityId, LastName FROM Customers").getRecordsAffected());
      assertEquals(List.of("1|Doe-Ray", "2|Smith", "3|Garcia", "4|Li"),
          rows(c, "SELECT * FROM [People#Cache] ORDER BY EntityId", "EntityId", "LastName"));
      assertEquals(1, run(c, "CACHE People SELECT EntityId, LastName FROM Customers WHERE EntityId = 2")
          .getRecordsAffected());
      assertEquals(4, rows(c, "SELECT * FROM [People#Cache]", "EntityId").size());
      // the driver's cache connection holds no transaction (and no table lock) once the CACHE is done
      try (Connection jdbc = DriverManager.getConnection(url); Statement st = jdbc.createStatement()) {
        st.execute(type.equals("MySQL") ? "SET SESSION lock_wait_timeout = 10" : "SET lock_timeout = '10s'");
        st.execute("DROP TABLE " + (type.equals("MySQL") ? "`People`" : "\"People\""));
      }
    } finally {
      standIn.close();
    }
  }

  @Test
  void cacheInMariaDb() throws Exception {
    cacheOnServer("org.mariadb.jdbc.Driver", env("CACHE_MARIADB_URL"), "MySQL");
  }

  @Test
  void cacheInPostgreSql() throws Exception {
    cacheOnServer("org.postgresql.Driver", env("CACHE_POSTGRES_URL"), "PostgreSQL");
  }

  @Test
  void replicateCopiesWhatChanged() throws Exception {
    String location = derby(dir, "replica");
    replicate("jdbc:derby:" + location, "CacheLocation", location);
  }

  @Test
  void replicateCopiesWhatChangedInPostgreSql() throws Exception {
    String url = env("CACHE_POSTGRES_URL");
    try (Connection jdbc = DriverManager.getConnection(url); Statement st = jdbc.createStatement()) {
      st.execute("DROP TABLE IF EXISTS \"Customers\", CDATA_SYNC_STATUS");
    }
    replicate(url, "CacheDriver", "org.postgresql.Driver", "CacheConnection", url, "CacheDbType", "PostgreSQL");
  }

  /**
   * The first run copies all rows, the second only the customer created since: its start is read
   * from CDATA_SYNC_STATUS, whose names are unquoted (upper case in Derby, lower in PostgreSQL).
   */
  private void replicate(String cacheUrl, String... cache) throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect(cache);
      run(c, "REPLICATE Customers");
      assertEquals(1, run(c, "INSERT INTO Customers (FirstName, LastName, Email, WebsiteId, GroupId, Password,"
          + " CreatedAt) VALUES ('Ann', 'Lee', 'ann.lee@example.com', 1, 2, 'secret123', '2030-01-01 10:00:00')")
          .getRecordsAffected());
      assertEquals(List.of("5|Lee"), rows(c, "SELECT * FROM Customers#Last", "EntityId", "LastName"));
      List<String> status = new ArrayList<String>();
      try (Connection jdbc = DriverManager.getConnection(cacheUrl)) {
        status.add(statusInfo(jdbc));
        run(c, "REPLICATE Customers");
        status.add(statusInfo(jdbc));
      }
      assertEquals(List.of("Customers|S|Records affected: 4", "Customers|S|Records affected: 1"), status);
      assertEquals(List.of("1|Doe", "5|Lee"), rows(c,
          "SELECT EntityId, LastName FROM [Customers#Cache] WHERE EntityId IN (1, 5) ORDER BY EntityId",
          "EntityId", "LastName"));
    } finally {
      standIn.close();
    }
  }

  private static String statusInfo(Connection jdbc) throws Exception {
    try (ResultSet rs = jdbc.createStatement().executeQuery("SELECT TableName, Status, Info FROM CDATA_SYNC_STATUS")) {
      assertTrue(rs.next());
      return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3);
    }
  }

  @Test
  void selectIntoCsv() throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect();
      Path csv = dir.resolve("people.csv");
      assertEquals(2, run(c, "SELECT EntityId, LastName, Email INTO [csv://" + csv + "] FROM Customers"
          + " WHERE GroupId = 1").getRecordsAffected());
      assertEquals(List.of("EntityId,LastName,Email", "1,Doe,jane.doe@example.com", "2,Smith,john.smith@example.com"),
          Files.readAllLines(csv, StandardCharsets.UTF_8));
    } finally {
      standIn.close();
    }
  }

  /** The query cache (SQLite) answers a repeated SELECT with the stand-in gone. */
  @Test
  void queryCache() throws Exception {
    StandIn standIn = new StandIn();
    MetadataConnection c = standIn.connect("QueryCache", "60");
    try {
      assertEquals(List.of("1|Doe", "2|Smith"), rows(c, "SELECT EntityId, LastName FROM Customers WHERE GroupId = 1",
          "EntityId", "LastName"));
    } finally {
      standIn.close();
    }
    assertEquals(List.of("4|li.wei@example.com", "3|maria.garcia@example.com"), rows(c,
        "SELECT EntityId, Email FROM Customers WHERE GroupId > 1 ORDER BY EntityId DESC", "EntityId", "Email"));
  }

  /** SupportEnhancedSQL copies the joined tables into SQLite and joins them there. */
  @Test
  void enhancedSqlJoins() throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect("SupportEnhancedSQL", "true");
      assertEquals(List.of("100000001|Doe", "100000002|Smith", "100000003|Doe"), rows(c,
          "SELECT o.IncrementId, c.LastName FROM Orders o INNER JOIN Customers c ON c.EntityId = o.CustomerId"
          + " ORDER BY o.IncrementId", "IncrementId", "LastName"));
    } finally {
      standIn.close();
    }
  }

  /** Without SupportEnhancedSQL a join would reach the data source, which cannot join: it is refused. */
  @Test
  void joinWithoutEnhancedSqlIsRefused() throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection c = standIn.connect();
      assertEquals("Joins are not supported by this data source.", assertThrows(SqlException.class, () -> rows(c,
          "SELECT o.IncrementId, c.LastName FROM Orders o INNER JOIN Customers c ON c.EntityId = o.CustomerId",
          "IncrementId", "LastName")).getMessage());
    } finally {
      standIn.close();
    }
  }

  @Test
  void cacheConnectionErrors() throws Exception {
    StandIn standIn = new StandIn();
    try {
      MetadataConnection refused = standIn.connect("CacheDriver", "org.mariadb.jdbc.Driver",
          "CacheConnection", "jdbc:mariadb://127.0.0.1:1/cache?user=cache&password=cache&connectTimeout=2000");
      Exception e = assertThrows(Exception.class, () -> run(refused, "CACHE Customers SELECT * FROM Customers"));
      assertTrue(e.getMessage().contains("127.0.0.1:1"), e.getMessage());
      MetadataConnection noDriver = standIn.connect("CacheDriver", "no.such.Driver", "CacheConnection", "jdbc:x:y");
      e = assertThrows(Exception.class, () -> run(noDriver, "CACHE Customers SELECT * FROM Customers"));
      assertEquals("The cache driver [no.such.Driver] could not be loaded.", e.getMessage());
      assertEquals("The Cache Connection property was not set.", assertThrows(SqlException.class,
          () -> standIn.connect("CacheDriver", "org.mariadb.jdbc.Driver")).getMessage());
    } finally {
      standIn.close();
    }
  }
}
