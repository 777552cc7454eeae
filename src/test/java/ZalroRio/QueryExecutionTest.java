package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The executor's own rules that compile ahead of the driver core: updategrams (sync blocks),
 * the SELECT ... INTO target's connection string and statements, XML aggregates as rows.
 * The jobs through CacheQueryExecutor come with the driver core.
 */
class QueryExecutionTest {

  private static final String UPDATEGRAM = "<ROOT xmlns:updg='urn:schemas-microsoft-com:xml-updategram'>"
      + "<updg:sync>"
      + "<updg:before><Customers Id='1'/><Customers Id='2'/></updg:before>"
      + "<updg:after><Customers Id='1' Name='Ann'/></updg:after>"
      + "</updg:sync>"
      + "<updg:sync><updg:after><Customers><Name>Bob</Name></Customers></updg:after></updg:sync>"
      + "</ROOT>";

  @Test
  void updategramRowsBecomeUpdateDeleteAndInsert() {
    assertEquals(UPDATEGRAM, NameUtils.parse(UPDATEGRAM).getDelegate().getText());
    assertNull(NameUtils.parse("SELECT * FROM [Customers] WHERE [Name] = '<sync>'").getDelegate());
    SyncBlock[] blocks = new SyncParser(UPDATEGRAM).parse();
    assertEquals(2, blocks.length);

    SyncBlock first = blocks[0];
    assertEquals(2, first.getOperationCount());
    assertFalse(first.isUniform());
    SyncBlock.Operation update = first.getOperation(0);
    assertEquals("UPDATE [Customers] SET [Id] = @p1, [Name] = @p2 WHERE [Id] = @p3", update.toSql(false));
    assertEquals("Ann", update.values.get("p2"));
    assertEquals("1", update.values.get("p3"));
    SyncBlock.Operation delete = first.getOperation(1);
    assertEquals("DELETE FROM [Customers] WHERE [Id] = @p1", delete.toSql(false));
    assertEquals("2", delete.values.get("p1"));

    SyncBlock.Operation insert = blocks[1].getOperation(0);
    assertEquals("INSERT INTO [Customers] ([Name]) VALUES (@p1)", insert.toSql(false));
    assertEquals("Bob", insert.values.get("p1"));
    for (String sql : new String[] { update.toSql(false), delete.toSql(false), insert.toSql(false) }) {
      assertNull(NameUtils.parse(sql).getError(), sql);
    }
  }

  @Test
  void bulkSyncBlockFillsTheTempTableThenAppliesIt() {
    String xml = "<sync><before><T Id='1'/><T Id='2'/></before><after><T Id='1' A='x'/><T Id='2' B='y'/></after></sync>";
    SyncBlock block = new SyncParser(xml).parse()[0];
    assertTrue(block.isUniform());
    assertEquals("INSERT INTO [T#Temp] ([A], [Id]) VALUES (@p1, @p2)", block.getOperation(0).toSql(true));
    assertEquals("UPDATE [T] ([A], [Id], [B]) SELECT [A], [Id], [B] FROM [T#Temp]", block.getOperation(0).getTable());
  }

  @Test
  void updategramErrors() {
    assertThrows(CacheException.class, () -> new SyncParser("<ROOT><x/></ROOT>").parse());
    assertThrows(CacheException.class, () -> new SyncParser("<sync><after>").parse());
  }

  @Test
  void csvTargetSettings() {
    CsvReader reader = new CsvReader("out/file.csv; header = false ;sep=';;'");
    CsvRow row = reader.readRow();
    assertEquals(CsvReader.URI, row.key);
    assertEquals("out/file.csv", row.value);
    row = reader.readRow();
    assertEquals("header", row.key);
    assertEquals("false", row.value);
    row = reader.readRow();
    assertEquals("sep", row.key);
    assertEquals(";;", row.value);
    assertNull(reader.readRow());
    assertThrows(CacheException.class, () -> new CsvReader("a='open").readRow());
  }

  @Test
  void selectIntoStatementsParse() {
    CreateTableBuilder create = new CreateTableBuilder();
    create.tableName = "csv://out.csv";
    create.columns.add(def("Id", "integer", "10", true));
    create.columns.add(def("Name", "varchar", "255", false));
    create.columns.add(def("Note", null, "", false));
    String createSql = create.build(Replacement.DEFAULT);
    assertEquals("CREATE TABLE [csv://out.csv] ([Id] INTEGER, [Name] VARCHAR(255), [Note] VARCHAR, PRIMARY KEY ([Id]))", createSql);
    NameUtils parsed = NameUtils.parse(createSql, true);
    assertEquals("csv://out.csv", parsed.getCreateTable().defaultTable);
    assertEquals(3, parsed.getCreateTable().columns.size());

    SelectBuilder insert = new SelectBuilder();
    insert.tableName = "csv://out.csv";
    insert.columns.add(new Column("Id"));
    insert.columns.add(new Column("Name"));
    String insertSql = insert.build(Replacement.DEFAULT);
    assertEquals("INSERT INTO [csv://out.csv] ([Id], [Name]) VALUES (?, ?)", insertSql);
    InsertStatement2 row = NameUtils.parse(insertSql, true).getInsert();
    assertEquals("Name", row.columns.get(1).name);
  }

  @Test
  void xmlAggregateRows() {
    List<String> seen = new ArrayList<String>();
    XmlParser parser = new XmlParser(new ContextFactory().create());
    parser.setHandler(new JsonCallback() {
      public void handleRow(ConnectionContext ctx) {
        Record item = ctx.getOutputItem();
        seen.add(item.get("Id") + ":" + item.get("Name") + ":" + item.get("kind"));
      }

      public void setDataItems(ArrayList<Record> items) {
      }
    });
    parser.parse("<Products><Row kind='a'><Id>1</Id><Name>Pen</Name></Row><Row><Id>2</Id></Row></Products>", "/Products/Row");
    assertEquals("[1:Pen:a, 2:null:null]", seen.toString());
    assertThrows(CacheException.class, () -> parser.parse("<Products>", "/Products/Row"));
  }

  private static ColumnDef def(String name, String type, String size, boolean key) {
    ColumnDef column = new ColumnDef();
    column.name = name;
    column.type = type;
    column.size = size;
    column.key = key;
    return column;
  }
}
