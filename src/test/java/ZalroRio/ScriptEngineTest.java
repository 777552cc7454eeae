package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptEngineTest {
  private static final String NS = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">";

  /** Pushes one row per value of its input "names" (output "name", "pos"). */
  public static class RowsOp implements ItemReference {
    public String describe() {
      return "<rsb:info desc='rows'><input name='names#'/><output name='name'/></rsb:info>";
    }

    public void execute(ConnectionContext ctx) {
      for (int i = 0; i < ctx.getInputCount("names"); i++) {
        ctx.setOutput("name", ctx.getInputAt("names", i));
        ctx.setOutput("pos", "" + i);
        ctx.pushItem();
      }
    }
  }

  /** Runs RowsOp with a callback that renames each row before finishing it (HubspotExecutor2's way). */
  public static class RenamingOp implements ItemReference, RssCallback {
    private ConnectionContext context;

    public String describe() {
      return "<rsb:info desc='renaming'/>";
    }

    public void execute(ConnectionContext ctx) {
      context = ctx;
      ColumnInfo config = ctx.createSettings();
      config.set("names#", ctx.getInput("first"));
      config.set("names#", "second");
      ctx.execute(new RowsOp(), config, this);
    }

    public void processOutputs(ColumnInfo row) {
      row.setValue("renamed", row.getValue("name").toUpperCase());
      context.finish();
    }
  }

  static {
    ScriptRegistry.registerOperation("testRows", RowsOp.class);
    ScriptRegistry.registerOperation("testRenaming", RenamingOp.class);
  }

  /** Runs a script the way MetadataConnection.executeCall runs an embedded one. */
  private static List<ColumnInfo> run(String name, String script, String... params) {
    ScriptExecutor executor = new ScriptExecutor(null, null, null);
    executor.reset();
    executor.getContext().getCallback().settings.trackInputs = true;
    executor.getContext().getCallback().settings.trackOutputs = true;
    Hashtable<String, String> table = new Hashtable<>();
    for (int i = 0; i < params.length; i += 2) {
      table.put(params[i], params[i + 1]);
    }
    ResultCollector collector = new ResultCollector(executor.getContext(), table.containsKey("@info"));
    executor.setCollector(collector);
    executor.setParameters(table);
    executor.getInputItem().setIgnoreCase(true);
    ScriptCallback callback = executor.getContext().getCallback();
    callback.getScope().inherited = true;
    ScriptReader reader = new ScriptReader(null);
    reader.load(null, name, script, null, null);
    reader.apply(callback);
    List<ColumnInfo> rows = collector.getRows();
    collector.close();
    return rows;
  }

  /** The values a script sets in the item "res" and pushes. */
  private static ColumnInfo result(String body, String... params) {
    List<ColumnInfo> rows = run("test.rsb", NS + body + "<rsb:push item='res'/></rsb:script>", params);
    assertEquals(1, rows.size());
    return rows.get(0);
  }

  private static String format(String expression, String... params) {
    return result("<rsb:set item='res' attr='v' value=\"" + expression + "\"/>", params).get("v");
  }

  @Test
  void infoOfBuiltInCustomersGivesColumnAndInputRows() {
    String script = SchemaRegistry.forName("Magento").getScript("CUSTOMERS.RSD");
    List<ColumnInfo> rows = run("CUSTOMERS.RSD", script, "@info", "1", "@x-http-method", "GET");
    assertEquals(20, rows.size());
    ColumnInfo info = rows.get(0);
    assertEquals("Customers", info.get("info:name"));
    assertEquals("GET,POST,MERGE,DELETE", info.get("info:methods"));
    ColumnInfo id = rows.get(1);
    assertEquals("output", id.get("info:type"));
    assertEquals("EntityId", id.get("info:name"));
    assertEquals("integer", id.get("info:datatype"));
    assertEquals("true", id.get("info:iskey"));
    assertEquals("true", id.get("info:isreadonly"));
    assertEquals("entity_id", id.get("other:outputname"));
    assertNull(rows.get(2).get("info:iskey"));
    ColumnInfo next = rows.get(19);
    assertEquals("input", next.get("info:type"));
    assertEquals("Rows@Next", next.get("info:name"));
  }

  @Test
  void methodBlockReachesItsCallAndAnUnregisteredOperationIsNamed() {
    String script = SchemaRegistry.forName("Magento").getScript("CUSTOMERS.RSD");
    CacheException get = assertThrows(CacheException.class,
        () -> run("CUSTOMERS.RSD", script, "@x-http-method", "GET"));
    assertTrue(get.getMessage().contains("MAGENTO_SELECT"), get.getMessage());
    CacheException post = assertThrows(CacheException.class,
        () -> run("CUSTOMERS.RSD", script, "@x-http-method", "POST"));
    assertTrue(post.getMessage().contains("MAGENTO_INSERT"), post.getMessage());
    CacheException unknown = assertThrows(CacheException.class,
        () -> run("x.rsb", NS + "<rsb:call op='noSuchOp'/></rsb:script>"));
    assertTrue(unknown.getMessage().contains("noSuchOp"), unknown.getMessage());
  }

  @Test
  void callRunsItsBodyForEachRowTheOperationPushes() {
    String script = NS
        + "<rsb:script method='POST'><rsb:set attr='names#' value='never'/></rsb:script>"
        + "<rsb:set attr='names#' value='[first]'/><rsb:set attr='names#' value='b'/>"
        + "<rsb:call op='testRows' output='out'><rsb:set attr='mark' value='[out.name]-[pos]'/>"
        + "<rsb:push item='out'/></rsb:call></rsb:script>";
    List<ColumnInfo> rows = run("calls.rsb", script, "first", "a", "@x-http-method", "GET");
    assertEquals(2, rows.size());
    assertEquals("a-0", rows.get(0).get("mark"));
    assertEquals("b", rows.get(1).get("name"));
    assertEquals("b-1", rows.get(1).get("mark"));
  }

  @Test
  void operationCallbackSeesEachRowAndFinishPushesIt() {
    List<ColumnInfo> rows = run("cb.rsb", NS
        + "<rsb:call op='testRenaming'><rsb:push/></rsb:call></rsb:script>", "first", "one");
    assertEquals(2, rows.size());
    assertEquals("ONE", rows.get(0).get("renamed"));
    assertEquals("SECOND", rows.get(1).get("renamed"));
  }

  @Test
  void builtInEqualsRewritesTheDefaultInput() {
    String script = SchemaRegistry.forName("Magento").getScript("GETOAUTHACCESSTOKEN.RSB")
        .replace("magentoadoExecuteOperation", "testRows")
        .replace("<rsb:push />", "<rsb:push item='_input'/>");
    List<ColumnInfo> rows = run("GETOAUTHACCESSTOKEN.RSB", script, "names", "x");
    assertEquals("App", rows.get(0).get("authmode"));
    assertEquals("GetOAuthAccessToken", rows.get(0).get("operationName"));
  }

  @Test
  void checkRunsItsElseWhenTheAttributeOrValueIsEmpty() {
    ColumnInfo r = result(
        "<rsb:check attr='name'><rsb:set item='res' attr='a' value='yes'/>"
            + "<rsb:else><rsb:set item='res' attr='a' value='no'/></rsb:else></rsb:check>"
            + "<rsb:check attr='missing'><rsb:set item='res' attr='b' value='yes'/>"
            + "<rsb:else><rsb:set item='res' attr='b' value='no'/></rsb:else></rsb:check>"
            + "<rsb:check value='[flag]'><rsb:set item='res' attr='c' value='yes'/>"
            + "<rsb:else><rsb:set item='res' attr='c' value='no'/></rsb:else></rsb:check>",
        "name", "alpha", "flag", "false");
    assertEquals("yes", r.get("a"));
    assertEquals("no", r.get("b"));
    assertEquals("no", r.get("c"));
  }

  @Test
  void equalsAndNotEqualsWithElseAndBreak() {
    ColumnInfo r = result(
        "<rsb:equals attr='_input.name' value='alpha'><rsb:set item='res' attr='eq' value='yes'/></rsb:equals>"
            + "<rsb:notequals attr='name' value='alpha'><rsb:set item='res' attr='ne' value='differs'/>"
            + "<rsb:else><rsb:set item='res' attr='ne' value='same'/></rsb:else></rsb:notequals>",
        "name", "alpha");
    assertEquals("yes", r.get("eq"));
    assertEquals("same", r.get("ne"));
    List<ColumnInfo> stopped = run("b.rsb", NS
        + "<rsb:equals attr='name' value='beta' action='break'/><rsb:push/></rsb:script>", "name", "alpha");
    assertTrue(stopped.isEmpty());
  }

  @Test
  void matchExactGlobAndRegexWithElse() {
    ColumnInfo r = result(
        "<rsb:match value='[name]' pattern='alpha'><rsb:set item='res' attr='e' value='yes'/></rsb:match>"
            + "<rsb:match value='[name]' pattern='al*' type='glob'><rsb:set item='res' attr='g' value='yes'/></rsb:match>"
            + "<rsb:match value='[name]' pattern='^z' type='regex'><rsb:set item='res' attr='r' value='yes'/>"
            + "<rsb:else><rsb:set item='res' attr='r' value='no'/></rsb:else></rsb:match>",
        "name", "alpha");
    assertEquals("yes", r.get("e"));
    assertEquals("yes", r.get("g"));
    assertEquals("no", r.get("r"));
  }

  @Test
  void elseOutsideAConditionIsRejected() {
    ScriptException ex = assertThrows(ScriptException.class,
        () -> run("e.rsb", NS + "<rsb:set attr='a' value='1'/>\n<rsb:else/></rsb:script>"));
    assertEquals(2, ex.getLine());
  }

  @Test
  void regexMatchReturnsTheIndexedMatchWithOptions() {
    assertEquals("alpha", format("[name | regexmatch('^a.*')]", "name", "alpha"));
    assertEquals("", format("[name | regexmatch('^b')]", "name", "alpha"));
    assertEquals("ph", format("[name | regexmatch('[a-z]h', 0)]", "name", "alpha"));
    assertEquals("ALPHA", format("[name | regexmatch('alpha', 0, 'IgnoreCase')]", "name", "ALPHA"));
    assertEquals("a\nb", format("[name | regexmatch('a.b', 0, 'Singleline')]", "name", "a\nb"));
  }

  @Test
  void fileNameAndPathExtension() {
    assertEquals("report.final.htm", format("[path | filename]", "path", "/tmp/x/report.final.htm"));
    assertEquals(".htm", format("[path | pathextension]", "path", "/tmp/x/report.final.htm"));
    assertEquals("", format("[path | pathextension]", "path", "/tmp/x/README"));
  }

  @Test
  void fileSizeAndLastModified(@TempDir Path dir) throws Exception {
    File file = dir.resolve("f.txt").toFile();
    Files.write(file.toPath(), new byte[12]);
    file.setLastModified(86_400_000L * 365);
    assertEquals("12", format("[p | filesize]", "p", file.getPath()));
    String date = format("[p | lastmodified('yyyy')]", "p", file.getPath());
    assertTrue(date.equals("1970") || date.equals("1971"), date);
  }

  @Test
  void monthNameImplodeAndHtmlEncode() {
    assertEquals("March", format("[d | monthname]", "d", "3"));
    assertEquals("13", format("[d | monthname]", "d", "13"));
    assertEquals("a,b,c", result("<rsb:set attr='list#' value='a'/><rsb:set attr='list#' value='b'/>"
        + "<rsb:set attr='list#' value='c'/><rsb:set item='res' attr='v' value=\"[list | implode(',')]\"/>")
        .get("v"));
    assertEquals("a &amp; &lt;b&gt;", format("[s | htmlencode]", "s", "a & <b>"));
    assertEquals("a&nbsp;b", format("[s | htmlencode('true')]", "s", "a b"));
  }

  @Test
  void atn2AsSqlFunctionAndAsFormatter() {
    assertEquals(String.valueOf(Math.atan2(1, -1)),
        ScriptRegistry.createSqlFunction("ATN2").evaluate(new String[] {"1", "-1"}));
    assertEquals(String.valueOf(Math.atan2(-1, 1)), format("[y | atn2(1)]", "y", "-1"));
    SqlException ex = assertThrows(SqlException.class,
        () -> ScriptRegistry.createSqlFunction("ATN2").evaluate(new String[] {"1", "x"}));
    assertTrue(ex.getMessage().contains("x"));
  }

  @Test
  void wrongArgumentsAndUnknownFormattersGiveTheEngineError() {
    CacheException unknown = assertThrows(CacheException.class, () -> format("[name | nosuch]"));
    assertTrue(unknown.getMessage().contains("nosuch"));
    CacheException count = assertThrows(CacheException.class, () -> format("[name | regexmatch()]", "name", "a"));
    assertEquals("regexmatch", count.getSource());
    assertThrows(SqlException.class, () -> format("[y | atn2()]", "y", "1"));
    CacheException bad = assertThrows(CacheException.class, () -> format("[name | regexmatch('(')]", "name", "a"));
    assertEquals("regexmatch", bad.getSource());
  }
}
