package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {

  /** Parses, prints, checks the print, and checks that the print parses to the same print. */
  private static NameUtils roundTrip(String sql, String expected) {
    NameUtils command = NameUtils.parse(sql, true);
    assertEquals(expected, command.toSql());
    assertEquals(expected, NameUtils.parse(expected, true).toSql());
    return command;
  }

  private static String errorOf(String sql) {
    NameUtils command = NameUtils.parse(sql);
    assertNull(command.statement);
    return command.getError().getMessage();
  }

  @Test
  void selectWithWhereOrderAndLimit() {
    NameUtils command = roundTrip(
        "SELECT a, b AS c FROM t WHERE x = 1 AND (y LIKE 'a%' OR z IN (1,2)) ORDER BY a DESC LIMIT 10 OFFSET 5",
        "SELECT [a], [b] AS [c] FROM [t] WHERE [x] = 1 AND ([y] LIKE 'a%' OR [z] IN (1, 2)) ORDER BY [a] DESC LIMIT 10 OFFSET 5");
    SelectStatement select = command.getSelect();
    assertEquals(NameUtils.CommandKind.SELECT, command.getType());
    assertEquals("t", select.defaultTable);
    assertEquals(5, select.offset);
    assertEquals(OperatorType.And, ((LogicalCriteria) select.whereClause).operator);
  }

  @Test
  void selectWithJoinsAggregatesAndFunctions() {
    roundTrip("SELECT o.id, c.name FROM orders o INNER JOIN customers AS c ON o.cid = c.id"
        + " LEFT OUTER JOIN items i ON i.oid = o.id WHERE o.total > 100",
        "SELECT [o].[id] AS [id], [c].[name] AS [name] FROM [orders] AS [o] INNER JOIN [customers] AS [c]"
        + " ON [o].[cid] = [c].[id] LEFT JOIN [items] AS [i] ON [i].[oid] = [o].[id] WHERE [o].[total] > 100");
    roundTrip("SELECT cat, COUNT(*), COUNT(DISTINCT brand), CAST(price AS decimal(18,4)) FROM p"
        + " WHERE LOWER(sku) = 'abc' GROUP BY cat HAVING COUNT(*) > 2 ORDER BY COUNT(*) DESC",
        "SELECT [cat], COUNT(*) AS [COUNT(*)], COUNT(DISTINCT [brand]) AS [COUNT(DISTINCT brand)],"
        + " CAST([price] AS decimal(18, 4)) AS [CAST(price AS decimal(18, 4))] FROM [p]"
        + " WHERE LOWER([sku]) = 'abc' GROUP BY [cat] HAVING COUNT(*) > 2 ORDER BY COUNT(*) DESC");
  }

  @Test
  void andBindsTighterThanOrAndNotIsPushedDown() {
    LogicalCriteria where = (LogicalCriteria) NameUtils.parse("SELECT a FROM t WHERE x = 1 OR y = 2 AND z = 3", true)
        .getSelect().whereClause;
    assertEquals(OperatorType.Or, where.operator);
    assertEquals(OperatorType.And, ((LogicalCriteria) where.right).operator);
    roundTrip("SELECT a FROM t WHERE NOT (a = 1 OR b IS NULL) AND c NOT IN (@p, ?)",
        "SELECT [a] FROM [t] WHERE [a] != 1 AND [b] IS NOT NULL AND [c] NOT IN (@p, @1)");
  }

  @Test
  void insertWithSeveralRowsAndParameters() {
    NameUtils command = roundTrip("INSERT INTO t (a, b, c) VALUES (1, @p, ?), ('x', ?, NULL)",
        "INSERT INTO [t] ([a], [b], [c]) VALUES (1, @p, @1), ('x', @2, NULL)");
    assertEquals(2, command.getBatch().size());
    assertEquals("@2", command.getBatch().get(1).columns.get(1).value.text);
    roundTrip("INSERT INTO t (a, b) SELECT x, y FROM s", "INSERT INTO [t] ([a], [b]) SELECT [x] AS [a], [y] AS [b] FROM [s]");
    roundTrip("INSERT INTO t DEFAULT VALUES", "INSERT INTO [t] DEFAULT VALUES");
  }

  @Test
  void updateAndDeleteWithWhere() {
    roundTrip("UPDATE Customers SET Name = 'Bob', Age = ? WHERE Id = @id",
        "UPDATE [Customers] SET [Name] = 'Bob', [Age] = @1 WHERE [Id] = @id");
    roundTrip("DELETE FROM Orders WHERE Status = 'it''s' OR Total < -5",
        "DELETE FROM [Orders] WHERE [Status] = 'it''s' OR [Total] < -5");
  }

  @Test
  void procedureCalls() {
    NameUtils command = roundTrip("EXEC proc @a='x', @b = ?", "EXEC [proc] @a = 'x', @b = @1");
    assertEquals("proc", command.getProcedureCall().getProcedureName());
    assertEquals("[x, @1]", command.getProcedureCall().getParameters().toString());
    roundTrip("CALL proc(1, 'y')", "CALL [proc](1, 'y')");
  }

  @Test
  void cacheAndReplicateForms() {
    NameUtils command = roundTrip("CACHE [c] WITH TRUNCATE SELECT * FROM [Orders] WHERE total > 5",
        "CACHE [c] WITH TRUNCATE SELECT * FROM [Orders] WHERE [total] > 5");
    assertTrue(command.getCache().clearFirst);
    assertTrue(command.getCache().target instanceof SelectStatement);
    command = roundTrip("CACHE TEMP GETDELETED FROM s WHERE u >= '2024-01-01'",
        "CACHE TEMP [s] GETDELETED FROM [s] WHERE [u] >= '2024-01-01'");
    assertTrue(command.getCache().target instanceof SelectSpec);
    roundTrip("REPLICATE Copy SELECT * FROM Orders", "REPLICATE [Copy] SELECT * FROM [Orders]");
    roundTrip("RESET MAX CONNECTIONS 5", "RESET MAX CONNECTIONS 5");
  }

  @Test
  void tableStatements() {
    roundTrip("CREATE TABLE IF NOT EXISTS t (id INT NOT NULL, name VARCHAR(255), PRIMARY KEY (id))",
        "CREATE TABLE IF NOT EXISTS [t] ([id] INT NOT NULL, [name] VARCHAR(255), PRIMARY KEY(id))");
    roundTrip("DROP TABLE IF EXISTS t", "DROP TABLE IF EXISTS [t]");
    roundTrip("TRUNCATE t", "TRUNCATE TABLE [t]");
  }

  @Test
  void mysqlShowSetUse() {
    NameUtils show = roundTrip("SHOW FULL TABLES FROM shop LIKE 'a%'", "SHOW FULL TABLES FROM [shop] LIKE 'a%'");
    QueryStatement query = (QueryStatement) show.statement;
    assertEquals(33, query.getType());
    assertEquals("FULL", query.getModifier());
    assertEquals("shop", query.getPrimary());
    assertEquals(4, ((QueryStatement) roundTrip("SHOW COLUMNS FROM t", "SHOW COLUMNS FROM [t]").statement).getType());

    SetStatement set = (SetStatement) roundTrip("SET NAMES utf8mb4 COLLATE utf8mb4_bin, @a = 'x', @@global.b = 1",
        "SET NAMES utf8mb4 COLLATE utf8mb4_bin, @a = 'x', GLOBAL b = 1").statement;
    assertEquals("utf8mb4.utf8mb4_bin", set.getValue(0));
    assertSame("@", set.getName(1));
    assertEquals("GLOBAL", set.getName(2));

    assertEquals("shop", ((UseStatement) roundTrip("USE shop", "USE [shop]").statement).database);
    VariableSelect variable = (VariableSelect) roundTrip("select @@version_comment limit 1",
        "SELECT @@version_comment LIMIT 1").statement;
    assertEquals("version_comment", variable.getArgs());
    assertEquals("DATABASE", NameUtils.parse("SELECT DATABASE()", true).getSelect().functionName);
  }

  @Test
  void syntaxErrorsGiveTheParsersMessage() {
    assertTrue(errorOf("SELECT 'abc FROM t").startsWith("Unclosed quotation mark in the string starting at position 7"));
    assertEquals("Expected table name after FROM, but statement ended prematurely.", errorOf("SELECT a FROM"));
    assertEquals("Expected table name after FROM. Found: 'WHERE'.", errorOf("SELECT a FROM WHERE x = 1"));
    assertEquals("VALUE clause has fewer values than the column list.", errorOf("INSERT INTO t (a, b, c) VALUES (1, 2)"));
    assertEquals("VALUE clause has more values than the column list.", errorOf("INSERT INTO t (a) VALUES (1, 2)"));
    assertEquals("VALUE clause has fewer values than the column list.",
        errorOf("INSERT INTO t (a, b) VALUES (1, 2), (3)"));
    assertEquals("Found '(' with no matching ')'.", errorOf("SELECT a FROM t WHERE (x = 1"));
    assertEquals("Syntax error near [more].", errorOf("SELECT a FROM t garbage more"));
    SqlException thrown = assertThrows(SqlException.class, () -> NameUtils.parse("UPDATE t SET a = 1 b = 2", true));
    assertEquals("Syntax error near [b].", thrown.getMessage());
  }

  @Test
  void driverCacheReplicateAndBulkForms() {
    CacheStatement cache = roundTrip("CACHE Products TRANSACTION tx1 CONTINUE ON ERROR RENAME TO P2 SELECT * FROM Products",
        "CACHE [Products] CONTINUE ON ERROR TRANSACTION [tx1] RENAME TO [P2] SELECT * FROM [Products]").getCache();
    assertTrue(cache.continueOnError && cache.hasTransaction() && cache.hasCacheData() && !cache.begin);
    assertTrue(roundTrip("CACHE BEGIN TRANSACTION tx1", "CACHE BEGIN TRANSACTION [tx1]").getCache().begin);
    cache = roundTrip("CACHE [t] ALTER SCHEMA SCHEMA ONLY SELECT * FROM [s]", "CACHE [t] ALTER SCHEMA SCHEMA ONLY SELECT * FROM [s]").getCache();
    assertTrue(cache.forceQuery && cache.cacheAll && !cache.cacheRows);
    NameUtils truncate = roundTrip("CACHE WITH TRUNCATE Products", "CACHE [Products] WITH TRUNCATE");
    assertNull(truncate.getCache().target);
    assertNull(truncate.getSchemaOnly());
    ReplicateStatement replicate = roundTrip("REPLICATE t WITH FULL RESYNC SKIP DELETED INCLUDE DELETES EXCLUDE COLUMNS (a, b)",
        "REPLICATE [t] FULL RESYNC INCLUDE DELETES SKIP DELETED EXCLUDE COLUMNS ([a], [b])").getReplicate();
    assertEquals("[a, b]", replicate.excludedColumns.toString());
    assertTrue(replicate.fullResync && replicate.skipDeleted && replicate.replicateDeletes && !replicate.replicateUpdates);
    UpdateStatement update = roundTrip("UPDATE t (Id, Name) SELECT Id, Name FROM t#Temp",
        "UPDATE [t] ([Id], [Name]) SELECT [Id], [Name] FROM [t#Temp]").getUpdate();
    assertEquals("t#Temp", update.getSource().defaultTable);
    assertEquals("t#Temp", roundTrip("DELETE FROM t WHERE EXISTS SELECT Id FROM t#Temp",
        "DELETE FROM [t] WHERE EXISTS SELECT [Id] FROM [t#Temp]").getDelete().getSource().defaultTable);
    assertNull(NameUtils.parse("DELETE FROM t WHERE Id = 1").getDelete().getSource());
  }

  @Test
  void commandKindsAreNullForOtherCommands() {
    NameUtils select = roundTrip("SELECT p.Name FROM Products p JOIN Orders ON p.Id = Orders.Pid",
        "SELECT [p].[Name] AS [Name] FROM [Products] AS [p] INNER JOIN [Orders] ON [p].[Id] = [Orders].[Pid]");
    assertEquals("Orders", select.statement.aliasMap.get("Orders"));
    for (Object kind : new Object[] { select.getNoOp(), select.getPassthrough(), select.getMetadata(), select.getFromTable(),
        select.getLastResults(), select.getSchemaOnly(), select.getSchemaQuery(), select.getInfoQuery(),
        select.getTableDefinition(), select.getRewrittenQuery() }) {
      assertNull(kind);
    }
    assertNotNull(NameUtils.parse("LOCK TABLES t WRITE").getNoOp());
    assertNotNull(NameUtils.parse("EXEC proc").getPassthrough());
    assertEquals("SELECT * FROM \"asys_tables\" WHERE \"TableName\" = 'x'",
        NameUtils.parse("SELECT * FROM asys_tables WHERE TableName = 'x'").getMetadata().tableName);
    StoreQuery local = roundTrip("SELECT * FROM TABLE(Products) WHERE Id > 3", "SELECT * FROM TABLE([Products]) WHERE [Id] > 3").getFromTable();
    assertEquals("Products|SELECT * FROM \"Products\" WHERE \"Id\" > 3", local.name + "|" + local.tableName);
    assertEquals("Products", roundTrip("SELECT * FROM Products#Last", "SELECT * FROM [Products#Last]").getLastResults().defaultTable);
    assertTrue(NameUtils.isValidText(" /* c */ (SELECT 1)") && NameUtils.isValidText("with x as (select 1) select * from x"));
    assertFalse(NameUtils.isValidText("INSERT INTO t VALUES (1)") || NameUtils.isValidText("[SELECT]"));
  }

  @Test
  void queryInFromRunsAsTheInnerQueryWithTheWindowsMerged() {
    assertEquals("SELECT [Name] FROM [p] ORDER BY [Name] LIMIT 5 OFFSET 45", NameUtils.parse(
        "SELECT * FROM (SELECT Name FROM p ORDER BY Name LIMIT 50) AS t LIMIT 10 OFFSET 45").getRewrittenQuery());
    assertEquals("SELECT * FROM [p] LIMIT 3 OFFSET 7",
        NameUtils.parse("SELECT t.* FROM (SELECT TOP 10 * FROM p) t LIMIT 9 OFFSET 7").getRewrittenQuery());
    assertEquals("A query in FROM is supported only as SELECT * FROM (query) [alias] [LIMIT n] [OFFSET m].",
        errorOf("SELECT a FROM (SELECT a FROM p) x WHERE a = 1"));
  }

  @Test
  void constantConditionsAreTakenOutOfTheWhereAndEvaluated() throws Exception {
    SelectStatement select = roundTrip("SELECT Name FROM p WHERE Name = 'a' AND 1 = 0",
        "SELECT [Name] FROM [p] WHERE 1 = 0 AND [Name] = 'a'").getSelect();
    assertEquals("[Name] = 'a'", select.whereClause.toString());
    FunctionSource functions = name -> !name.equalsIgnoreCase("UPPER") ? null : new SqlFunction() {
      public String describe() { return ""; }
      public String evaluate(String[] args) { return args[0].toUpperCase(); }
    };
    String[][] cases = { { "1 = 0", "false" }, { "UPPER('a') = 'A' AND 'ab' LIKE 'A_'", "true" },
        { "NOSUCH(1) = 1", "null" }, { "NULL = 1 OR 2 > 10", "null" }, { "NULL = 1 OR 2 IN (1, 2)", "true" },
        { "NOT (1 = 1 AND NULL IS NULL)", "false" }, { "'10' > '9' OR 10 < 9", "false" } };
    for (String[] c : cases) {
      Criteria condition = NameUtils.parse("SELECT a FROM p WHERE " + c[0], true).getSelect().condition;
      condition.bind(functions);
      assertEquals(c[1], String.valueOf(condition.evaluate(functions)), c[0]);
    }
    assertNull(NameUtils.parse("SELECT a FROM p WHERE a = 1 OR 1 = 1").getSelect().condition);
  }

  @Test
  void createTableColumnsDefinition() {
    StringBuilder columns = new StringBuilder();
    for (ColumnDefinition c : NameUtils.parse("CREATE TABLE t (Id INT NOT NULL AUTO_INCREMENT, Name VARCHAR(50) DEFAULT 'x',"
        + " Price DECIMAL(10,2), PRIMARY KEY (Id))").getTableDefinition().columns) {
      columns.append(c.name).append(' ').append(c.dataType).append(' ').append(c.size).append(c.isKey ? " key" : "")
          .append(c.nullable ? "" : " notnull").append(c.autoIncrement ? " auto" : "").append(c.defaultValue == null ? "" : " =" + c.defaultValue).append(';');
    }
    assertEquals("Id INT 0 key notnull auto;Name VARCHAR 50 =x;Price DECIMAL 10;", columns.toString());
  }
}
