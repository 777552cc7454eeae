package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The result-set and metadata family: what is in the build before the driver-core ring
 * (MetadataConnection, CachedResultSet, ColumnMetaData...) lands. The result sets' own tests
 * come with the ring.
 */
class ResultSetTest {

  private static ColumnInfo row(String key, String value) {
    ColumnInfo row = RowFactory.create();
    row.set(key, value);
    return row;
  }

  /** The connection's metadata cache: columns, table and view rows by name, until their lifespan ends. */
  @Test
  void metadataCacheKeepsEntriesForTheirLifespan() throws Exception {
    MetadataCache cache = new MetadataCache();
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    columns.add(row("COLUMN_NAME", "Sku"));
    cache.putColumns("Products", columns);
    cache.putTableInfo("Products", row("TABLE_TYPE", "TABLE"));
    cache.putViewInfo("ProductView", row("TABLE_TYPE", "VIEW"));

    assertSame(columns, cache.getColumns("PRODUCTS", 3600));
    assertEquals("TABLE", cache.getTableInfo("products", 3600).get("TABLE_TYPE"));
    assertEquals("VIEW", cache.getViewInfo("productview", 3600).get("TABLE_TYPE"));
    assertNull(cache.getTableInfo("Customers", 3600));
    assertTrue(cache.describe().contains("Table Columns accumulated: 1"));

    Thread.sleep(20);
    assertNull(cache.getColumns("Products", 0));
    cache.expireAll(0);
    assertTrue(cache.describe().contains("Table Info accumulated: 0 Items"));
  }

  /** Lifespans are seconds, as the connection passes them (SchemaCacheDuration, 7200). */
  @Test
  void metadataCacheLifespanIsInSeconds() throws Exception {
    MetadataCache cache = new MetadataCache();
    cache.putTableInfo("Products", row("TABLE_TYPE", "TABLE"));
    Thread.sleep(50);
    assertNotNull(cache.getTableInfo("Products", 1));
    cache.expireAll(1);
    assertNotNull(cache.getTableInfo("Products", 1));
  }

  /** The FROM and JOIN aliases translate to their tables (ColumnResultBuilder and CachedResultSet resolve p.Name through them). */
  @Test
  void tableAliasesTranslateToTheirTables() {
    SqlSelect select = NameUtils.parse("SELECT p.Name, c.Email FROM Products p JOIN Customers c ON p.Id = c.Id").statement;
    assertEquals("Products", select.translateName("P"));
    assertEquals("Customers", select.translateName("c"));
    assertEquals("Orders", select.translateName("Orders"));
  }
}
