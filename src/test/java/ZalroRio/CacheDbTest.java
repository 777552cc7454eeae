package ZalroRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The cache database layer against embedded Derby (the default cache) and SQLite. */
class CacheDbTest {
  static {
    System.setProperty("derby.stream.error.file", "target/derby.log");
  }

  private static final String DERBY = "org.apache.derby.jdbc.EmbeddedDriver";

  /** Creates a table, inserts a row with named parameters and reads it back. */
  private static List<String> roundTrip(String driver, String url) throws Exception {
    CacheConnector c = CacheSql.open(driver, url, new CacheOptions());
    try {
      CacheSql.executeUpdate(c, "CREATE TABLE " + c.quote("Items") + " (" + c.quote("Id") + " "
          + c.getTypeName("int", 0) + ", " + c.quote("Name") + " " + c.getTypeName("string", 40) + ", "
          + c.quote("Seen") + " " + c.getTypeName("datetime", 0) + ")");
      c.prepare(c.getDialect().translate("INSERT INTO [Items] ([Id], [Name], [Seen]) VALUES (@id, @name, @seen)"), false);
      BoundParameter name = new BoundParameter(Types.VARCHAR, "O'Hara; [x]");
      name.setName("name");
      BoundParameter id = new BoundParameter(Types.INTEGER, "7");
      id.setName("@id");
      BoundParameter seen = new BoundParameter(Types.TIMESTAMP, "2024-05-01T10:11:12Z");
      seen.setName("seen");
      c.addParameter(name);
      c.addParameter(id);
      c.addParameter(seen);
      c.executeUpdate();
      assertEquals(1, c.getUpdateCount());
      assertTrue(CacheSql.tableExists(c, "Items"));
      assertFalse(CacheSql.tableExists(c, "Missing"));
      c.execute(CacheSql.buildSelect(c, "Items", c.quote("Id") + " = 7"), false);
      c.prepareResults();
      List<String> row = new ArrayList<>();
      while (c.next()) {
        for (int i = 0; i < c.getColumnCount(); i++) {
          row.add(c.getColumnName(i) + "=" + c.getValue(i));
        }
      }
      return row;
    } finally {
      c.close();
    }
  }

  @Test
  void derbyCacheRoundTrip() throws Exception {
    List<String> row = roundTrip(DERBY, "jdbc:derby:memory:cachedb1;create=true");
    assertEquals(Arrays.asList("Id=7", "Name=O'Hara; [x]", "Seen=2024-05-01 10:11:12.0"), row);
  }

  @Test
  void sqliteCacheRoundTrip() throws Exception {
    List<String> row = roundTrip("org.sqlite.JDBC", "jdbc:sqlite::memory:");
    assertEquals("Id=7", row.get(0));
    assertEquals("Name=O'Hara; [x]", row.get(1));
  }

  @Test
  void dialectPerDriverType() {
    assertEquals("`a``b`", Dialect.forConnection(DriverType.MySQL, "", "").quote("a`b"));
    assertEquals("[a]]b]", Dialect.forConnection(DriverType.SQLServer, "", "").quote("a]b"));
    assertEquals("\"a\"\"b\"", Dialect.forConnection(DriverType.PostgreSQL, "", "").quote("a\"b"));
    // Generic takes the dialect from the driver and the connection string
    assertEquals("Derby", Dialect.forConnection(DriverType.Generic, DERBY, "jdbc:derby:x").getName());
    assertEquals("MySQL", Dialect.forConnection(DriverType.Generic, "", "jdbc:mariadb://127.0.0.1/db").getName());
    assertEquals("Generic", Dialect.forConnection(DriverType.Generic, "org.h2.Driver", "jdbc:h2:mem:x").getName());

    assertEquals("VARCHAR(100)", Dialect.forConnection(DriverType.Derby, "", "").getTypeName("string", 100));
    assertEquals("LONG VARCHAR", Dialect.forConnection(DriverType.Derby, "", "").getTypeName("string", 40000));
    assertEquals("TEXT", Dialect.forConnection(DriverType.MySQL, "", "").getTypeName("string", 2000));
    assertEquals("VARCHAR(255)", Dialect.forConnection(DriverType.MySQL, "", "").getTypeName("string", 2000, true));
    assertEquals("NVARCHAR(MAX)", Dialect.forConnection(DriverType.SQLServer, "", "").getTypeName("string", 5000));
    assertEquals("NUMBER(10)", Dialect.forConnection(DriverType.Oracle, "", "").getTypeName("xs:int", 0));
    assertEquals("TIMESTAMP", Dialect.forConnection(DriverType.PostgreSQL, "", "").getTypeName("datetime", 0));
    assertEquals("BIT", Dialect.forConnection(DriverType.SQLServer, "", "").getTypeName("Boolean", 0));
  }

  @Test
  void translateQuotesBracketsAndRewritesLimit() {
    Dialect derby = Dialect.forConnection(DriverType.Derby, "", "");
    assertEquals("SELECT \"a]b\" FROM \"T\" WHERE \"x\" = '[y] LIMIT 1' OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY",
        derby.translate("SELECT [a]]b] FROM [T] WHERE [x] = '[y] LIMIT 1' LIMIT 10 OFFSET 20"));
    assertEquals("SELECT * FROM [T] ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH NEXT 5 ROWS ONLY",
        Dialect.forConnection(DriverType.SQLServer, "", "").translate("SELECT * FROM [T] LIMIT 5"));
    assertEquals("SELECT `T`.* FROM `T` LIMIT 5",
        Dialect.forConnection(DriverType.MySQL, "", "").translate("SELECT [T].* FROM [T] LIMIT 5"));
    // a LIMIT inside a subquery is not the statement's
    assertEquals("SELECT * FROM (SELECT * FROM \"T\" LIMIT 2) AS \"s\"",
        derby.translate("SELECT * FROM (SELECT * FROM [T] LIMIT 2) AS [s]"));
    assertEquals("SELECT * FROM \"T\"", derby.translate(NameUtils.parse("SELECT * FROM [T]")));
  }

  @Test
  void derbyMergeFromTempTable() throws Exception {
    String url = "jdbc:derby:memory:cachedb2;create=true";
    CacheConnector c = CacheSql.open(DERBY, url, new CacheOptions());
    try {
      for (String t : new String[] {"P", "P_TEMP"}) {
        CacheSql.executeUpdate(c, "CREATE TABLE " + c.quote(t) + " (" + c.quote("Name") + " VARCHAR(20), "
            + c.quote("Id") + " INTEGER, PRIMARY KEY (" + c.quote("Id") + "))");
      }
      CacheSql.executeUpdate(c, "INSERT INTO \"P\" VALUES ('old', 1), ('keep', 2)");
      CacheSql.executeUpdate(c, "INSERT INTO \"P_TEMP\" VALUES ('new', 1), ('added', 3)");
      DatabaseDriver driver = c.getDriver();
      String merge = driver.getMergeSql("P", Arrays.asList("Name", "Id"), new int[] {1});
      try (Connection other = driver.connect(c.getConnectionKey())) {
        other.createStatement().execute(merge);
      }
      List<String> rows = new ArrayList<>();
      try (Connection other = driver.connect(c.getConnectionKey());
           ResultSet rs = other.createStatement().executeQuery("SELECT * FROM \"P\" ORDER BY \"Id\"")) {
        while (rs.next()) {
          rows.add(rs.getString(1) + rs.getInt(2));
        }
      }
      assertEquals(Arrays.asList("new1", "keep2", "added3"), rows);
      assertEquals("10.11", driver.getMergeVersion());
    } finally {
      c.close();
    }
  }

  @Test
  void statusTableInsertsThenUpdates() throws Exception {
    String url = "jdbc:derby:memory:cachedb3;create=true";
    CacheStatusTable status = new CacheStatusTable(DERBY, url);
    assertTrue(status.updateStatus(new CacheStatusTable.StatusRecord("Products",
        DateFormatter.parse("2024-01-01 10:00:00"), DateFormatter.parse("2024-01-02 10:00:00"), "S", "Records affected: 2")));
    status.close();
    CacheStatusTable again = new CacheStatusTable(DERBY, url);
    assertTrue(again.updateStatus(new CacheStatusTable.StatusRecord("Products",
        null, DateFormatter.parse("2024-01-03 10:00:00"), "E", "failed")));
    List<CacheStatusTable.StatusRecord> all = again.getAllStatus();
    assertEquals(1, all.size());
    assertEquals("[Products, 2024-01-01 10:00:00, 2024-01-03 10:00:00, E, failed]",
        Arrays.toString(all.get(0).toStringArray()));
    assertTrue(again.clearStatus("Products"));
    assertEquals(null, again.getAllStatus());
    again.close();
  }

  @Test
  void unknownDriverIsAnError() {
    SQLException e = assertThrows(SQLException.class,
        () -> CacheSql.open("no.such.Driver", "jdbc:derby:memory:x;create=true", new CacheOptions()));
    assertTrue(e.getMessage().contains("no.such.Driver"));
  }

  @Test
  void cacheOptionsReadWhatTheirOptionsSet() {
    CacheOptions o = new CacheOptions();
    o.setCacheTransactionSize(5);
    o.setWithTruncate(true);
    o.setAlterSchema(true);
    o.setDropExisting(true);
    o.setUseTempTable(true);
    o.setCacheCommandTimeout(30);
    o.setEnforcePrimaryKeys(false);
    assertEquals(5, o.getTransactionSize());
    assertTrue(o.isCacheAll() && o.isCacheSchema() && o.isDropFirst() && o.useTempTables() && o.isTempEnabled());
    assertEquals(30, o.getTimeout());
    assertFalse(o.isPrimaryKeyEnabled());
    o.setStoresUppercaseIdentifiers(true);
    CacheConnector c = new CacheConnector(DERBY, "jdbc:derby:memory:x", DriverType.Generic, o);
    assertEquals("\"ITEMS\"", c.quoteIdentifier("Items"));
  }
}
