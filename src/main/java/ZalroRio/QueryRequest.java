package ZalroRio;

import java.io.File;
import java.util.Vector;

/**
 * A query an operation makes through its context (RssCallHelper.executeQuery): it runs another
 * operation, or the GET of a table's script (TABLE.rsd beside the running script or in the
 * scope's location), and keeps the rows: results[0] is the call's primary row, the rest the
 * rows it pushed.
 */
public class QueryRequest {
  /** A query that reads: a table script runs its GET block. */
  public static final int MODE_STANDARD = 0;

  public int queryType = MODE_STANDARD;
  /** Whether the context holds an input row for the query (RssContext.setInput). */
  public boolean hasInput = false;

  private final String scriptName;
  private final String tableName;
  private final ItemReference item;
  private Vector<RowData> results;

  public QueryRequest(RssContext context, String scriptName, String tableName) {
    this.scriptName = scriptName;
    this.tableName = tableName;
    this.item = null;
  }

  public QueryRequest(RssContext context, String scriptName, ItemReference item) {
    this.scriptName = scriptName;
    this.tableName = null;
    this.item = item;
  }

  public void execute(RssContext context) throws CacheException {
    execute(context, null);
  }

  public void execute(RssContext context, RowData primary) throws CacheException {
    RowData input = hasInput && context.getPendingInput() != null
        ? RowData.withFlag(context.getPendingInput(), false) : new RowData();
    RowData primaryRow = primary == null ? new RowData() : primary;
    Vector<RowData> rows = new Vector<>();
    rows.add(primaryRow);
    ResultStore keep = (from, row) -> rows.add(RowData.withFlag(row, false));
    if (item != null) {
      context.call(item, input, keep, primaryRow, new RowData());
    } else {
      CompiledScript script = findTable(context);
      if (queryType == MODE_STANDARD && !input.has("@x-http-method")) {
        input.put("@x-http-method", "GET");
      }
      script.run(new RssContext(context, input, null, primaryRow, keep));
    }
    results = rows;
  }

  public Vector<RowData> getResults() {
    return results;
  }

  private CompiledScript findTable(RssContext context) throws CacheException {
    String fileName = tableName.indexOf('.') < 0 ? tableName + ".rsd" : tableName;
    String[] folders = {
        StringUtils.isEmpty(scriptName) ? null : new File(scriptName).getAbsoluteFile().getParent(),
        context.getLocation()};
    for (String folder : folders) {
      if (folder != null && new File(folder, fileName).isFile()) {
        ScriptReader reader = new ScriptReader(new File(folder, fileName).getPath());
        reader.read();
        return reader.document;
      }
    }
    throw new CacheException("query", "The table [" + tableName + "] was not found.");
  }
}
