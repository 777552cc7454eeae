package ZalroRio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of the Magento operations (magentoado*): RestApiClient's settings (_connection,
 * _query and the config holding the call's input, the connection's OAuth keys and base URL)
 * plus the _query values an operation reads. The driver's query handler keeps the statement's
 * values in _query; when the one an operation needs is not there, prepare builds them with
 * MagentoQueryBuilder (Table, Limit, Offset and the operation's MAGENTO_* keywords) from the
 * statement text (_query "query"), its parameter values (_query paramname#, paramvalue#) and
 * the table's columns, and keeps them in _query.
 */
public class OperationBase extends RestApiClient {

  protected void prepare(ConnectionContext context, String... keywords) throws CacheException {
    initialize(context);
    buildQueryValues(this, keywords);
  }

  /** The operation's call for one row: the row's values are the inputs, its URL _query's keyword. */
  protected interface RowCall {
    void run() throws CacheException;
  }

  /**
   * Prepares the keyword and makes the call. For a bulk statement (input InsertSelect,
   * UpdateSelect or DeleteSelect: the #Temp table of its rows, dropped once read) it makes the
   * call once per row, as the statement's single-row form: the statement's columns take the
   * row's values of the query's columns at their places (the inputs), the key columns give the
   * WHERE. A row whose call fails pushes Success false and its ErrorMessage, and the next row
   * goes on.
   */
  protected void executeRows(ConnectionContext context, String keyword, RowCall call) throws CacheException {
    TempTableManager.SelectMode mode = TempTableManager.resolveSelectMode(context.getInputItem());
    if (mode == TempTableManager.SelectMode.NONE) {
      prepare(context, keyword);
      call.run();
      return;
    }
    initialize(context);
    SqlSelect statement = NameUtils.parse(this.query.get("query"), true).statement;
    SqlSelect source = statement instanceof InsertStatement2
        ? ((InsertStatement2) statement).getSelectQuery() : ((BulkStatement) statement).getSource();
    List<Column> targets = mode == TempTableManager.SelectMode.DeleteSelect ? source.columns : statement.columns;
    String table = Replacement.DEFAULT.quoteIdentifier(statement.defaultTable);
    List<String> keys = keyColumns(statement.defaultTable);
    TempTableManager tables = new TempTableManager(context);
    ColumnInfo[] rows = tables.queryTable(context.getInput(mode.name()), mode.name(), statement.defaultTable, true, true);
    tables.isQueryTarget(context.getInput(mode.name()));
    for (ColumnInfo row : rows) {
      StringBuilder names = new StringBuilder();
      StringBuilder values = new StringBuilder();
      StringBuilder sets = new StringBuilder();
      StringBuilder where = new StringBuilder();
      for (int i = 0; i < targets.size(); i++) {
        String name = Replacement.DEFAULT.quoteIdentifier(targets.get(i).name);
        String value = row.get(source.columns.get(i).name);
        context.getInputItem().set(targets.get(i).name, value);
        names.append(i > 0 ? ", " : "").append(name);
        values.append(i > 0 ? ", " : "").append(literal(value));
        sets.append(i > 0 ? ", " : "").append(name).append(" = ").append(literal(value));
      }
      for (String key : keys) {
        where.append(where.length() > 0 ? " AND " : " WHERE ").append(Replacement.DEFAULT.quoteIdentifier(key))
            .append(" = ").append(literal(context.getInput(key)));
      }
      this.query.set("query", mode == TempTableManager.SelectMode.InsertSelect
          ? "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")"
          : mode == TempTableManager.SelectMode.UpdateSelect ? "UPDATE " + table + " SET " + sets + where
          : "DELETE FROM " + table + where);
      this.query.set(keyword, null);
      context.getOutputItem().clear("*");
      try {
        buildQueryValues(this, keyword);
        call.run();
      } catch (CacheException e) {
        context.setOutput(TempTableManager.SUCCESS_COLUMN, "false");
        context.setOutput(TempTableManager.ERROR_MESSAGE_COLUMN, e.getMessage());
        context.pushItem();
      }
    }
  }

  /** A value as an SQL string literal, or NULL. */
  private static String literal(String value) {
    return TokenReader.formatValue(value == null ? null : new Token(value, true, TokenType.Str), Replacement.DEFAULT);
  }

  /** Builds the keywords' values into the client's _query when one of them is not there. */
  static void buildQueryValues(RestApiClient client, String... keywords) throws CacheException {
    boolean missing = false;
    for (String keyword : keywords) {
      missing |= StringUtils.isEmpty(client.query.get(keyword));
    }
    if (!missing) {
      return;
    }
    String sql = client.query.get("query");
    if (StringUtils.isEmpty(sql)) {
      throw new CacheException("magento", "The query settings (_query) have no " + keywords[0]
          + " and no statement (query) to build it from.");
    }
    NameUtils statement = NameUtils.parse(sql, true);
    List<Parameter> parameters = new ArrayList<Parameter>();
    for (int i = 0; i < client.query.getCount("paramname"); i++) {
      parameters.add(new Parameter(client.query.getValue("paramname", i), client.query.getValue("paramvalue", i)));
    }
    QueryContext queryContext = new QueryContext(statement,
        Arrays.asList(client.fetchTable(statement.statement.defaultTable)), parameters);
    MagentoQueryBuilder builder = new MagentoQueryBuilder();
    List<String> wanted = new QueryBuilder().getKeywords();
    wanted.addAll(Arrays.asList(keywords));
    for (String keyword : builder.getKeywords()) {
      if (wanted.contains(keyword)) {
        client.query.set(keyword, builder.buildQuery(keyword, queryContext));
      }
    }
  }

  /** The key columns' names (ColumnsQuery rows with iskey). */
  protected List<String> keyColumns(String table) throws CacheException {
    List<String> keys = new ArrayList<String>();
    for (ColumnInfo column : fetchTable(table)) {
      if (StringUtils.toBoolean(column.get("iskey"), false)) {
        keys.add(column.get("columnname"));
      }
    }
    return keys;
  }

  /** Pushes one row with the key columns' values of the row the operation was given (its inputs). */
  protected void pushKeyValues(ConnectionContext context, String table) throws CacheException {
    for (String key : keyColumns(table)) {
      context.setOutput(key, context.getInput(key));
    }
    context.pushItem();
  }

  /**
   * Sends the request through HubspotExecutor (an error reply is thrown as a SqlException)
   * and returns the call, whose request holds the reply's status and headers.
   */
  protected HubspotExecutor send(String method, String url, String body) throws CacheException {
    this.config.set("url", url);
    this.config.set("requesttype", method);
    if (body != null) {
      this.config.set("postdata", body);
    }
    HubspotExecutor call = new HubspotExecutor();
    this.context.execute(call, this.config);
    return call;
  }

  public String describe() {
    return "<rsb:info desc='Runs a Magento REST request for the table of the query.'>"
        + "<input name='*' desc='The column values of the row.'/>"
        + "<output name='*' desc='The columns of the rows.'/></rsb:info>";
  }
}
