/*
 * Copies rows from a source table into a local cache table, in time windows when a
 * modification-time column is configured. The constructor resolves the source and cache table
 * names, the time column, the window length in minutes and the SELECT list kept in selectColumns.
 * replicate() picks a start time, then issues CACHE ... SELECT statements through runQuery,
 * sliding or widening the window until it reaches the current time, and records each step in the
 * cache status table. replicateColumnChunks overwrites selectColumns for each chunk it runs, so
 * afterwards it holds the last chunk's list.
 */
package ZalroRio;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TableReplicator
{
  protected MetadataConnection dataSource;
  protected CacheDatabase cacheDb;
  protected String timeColumn;
  protected String sourceTable;
  protected String cacheTable;
  protected String minFunction;
  protected boolean supportsDeleted = false;
  /**
   * Window length; after the constructor it is in minutes, and 0 means no windowing.
   */
  protected int intervalAmount  = 0;
  protected int intervalMinutes = 0;

  /**
   * Comma-separated SELECT list, or *, read by replicateRange, alterCacheSchema and
   * checkKeyColumnsSelected.
   */
  protected StringBuilder selectColumns;

  protected NameUtils query;
  protected boolean fullResync = false;

  protected boolean replicateUpdates    = false;
  protected boolean replicateDeletes    = false;
  protected boolean skipGetDeleted      = false;
  ArrayList<String> skipDeletedTables   = new ArrayList();
  ArrayList<String> keyColumns          = new ArrayList();

  static final int DELETED_LOOKBACK = -28;

  TableReplicator(MetadataConnection connection, NameUtils query)
    throws Exception
  {
    this.dataSource = connection;
    this.query = query;
    this.cacheDb = this.dataSource.createCacheDb();
    this.cacheDb.logger = this.dataSource;

    // The source is the subquery's table when a subquery exists, while the cache table is always
    // the outer query's default table.
    this.sourceTable = (query.getReplicate().subquery == null ? query.getReplicate().defaultTable:query.getReplicate().subquery
      .defaultTable);
    this.cacheTable  = query.getReplicate().defaultTable;
    this.timeColumn = getTimeColumn(connection, this.sourceTable);
    if (this.query.getReplicate().fullResync) {
      this.fullResync = true;
    }
    if (this.query.getReplicate().replicateUpdates) {
      this.replicateUpdates = true;
    }
    if (this.query.getReplicate().replicateDeletes) {
      this.replicateDeletes = true;
    }

    // Deleted-row checks can be turned off by the query or by the cache options.
    this.skipGetDeleted = ((this.query.getReplicate().skipDeleted) || (this
      .cacheDb.getOptions().skipDeleted()));
    this.supportsDeleted = Settings.instance.getBoolean("ReplicationSupportDeleted", false);

    // The comma-separated skip list is read only when deleted rows are supported and not already
    // skipped for every table.
    if ((this.supportsDeleted) && (!this.skipGetDeleted)) {
      String skipTables = Settings.instance.get("ReplicationSkipGetDeleted");
      if (!StringUtils.isNullOrEmpty(skipTables)) {
        for (String tbl : StringUtils.split(skipTables, ','))
          this.skipDeletedTables.add(tbl);
      }
    }
    this.minFunction = Settings.instance.getOrDefault("ReplicationMinFunction", null);

    // The unit comes from the connection property, else the cache options, and is matched by
    // prefix after lower-casing; min is tested apart from mon, and an unknown unit or a bare m
    // leaves intervalMinutes at 0.
    String unit = this.dataSource.getProperty("ReplicateIntervalUnit") != null ? this.dataSource
      .getProperty("ReplicateIntervalUnit") : this.cacheDb.getOptions()
      .getIntervalUnit();
    unit = unit.toLowerCase();
    if (unit.startsWith("min")) this.intervalMinutes = 1;
    if (unit.startsWith("h")) this.intervalMinutes = 60;
    if (unit.startsWith("d")) this.intervalMinutes = 1440;
    if (unit.startsWith("w")) this.intervalMinutes = 10080;
    if (unit.startsWith("mon")) this.intervalMinutes = 43200;
    if (unit.startsWith("y")) this.intervalMinutes = 525600;

    // Converts the count to minutes; e.g. ReplicateInterval 180 with unit hours gives 180 * 60 =
    // 10800, while a unit of 0 minutes turns windowing off.
    this.intervalAmount = 
      (this.dataSource.getProperty("ReplicateInterval") != null ? StringUtils.toInt(
      this.dataSource.getProperty("ReplicateInterval"), 180) : 
      this.cacheDb.getOptions().getInterval());
    this.intervalAmount *= this.intervalMinutes;

    this.selectColumns = new StringBuilder();
    int paging = this.cacheDb.getOptions().getPageSize();
    boolean xtnml = this.cacheDb.getOptions().isAutoPageSize();
    // Paging counts as enabled unless auto page size is on and the page size is -1.
    boolean pagingEnabled = (!xtnml) || (paging != -1);
    // A subquery without exclusions supplies its own column list, paged or plain.
    if ((query.getReplicate().subquery != null) && (query
      .getReplicate().excludedColumns.size() == 0)) {
      if (pagingEnabled) {
        query.getReplicate().subquery.appendColumnList(this.selectColumns, Replacement.DEFAULT, (List) this.dataSource
          .getAdoNetSchema(this.sourceTable), paging, xtnml);
      }
      else
        query.getReplicate().subquery.appendColumns(this.selectColumns, Replacement.DEFAULT);
    }
    else if ((pagingEnabled) || 
      (query.getReplicate().excludedColumns.size() != 0))
    {
      // Otherwise the list is built from the source schema, dropping any column whose name matches
      // an excluded name ignoring case.
      List<ColumnInfo> schema = this.dataSource.getAdoNetSchema(this.sourceTable);
      List<String> cols = new ArrayList<>();
      for (ColumnInfo row : schema) {
        // include is set when the column is excluded, and such columns are skipped.
        boolean include = false;
        Vector selected = query.getReplicate().excludedColumns;
        for (int x = 0; x < selected.size(); x++) {
          String list = (String)selected.get(x);
          if (row.get("columnname").toLowerCase().equals(list.toLowerCase()))
            include = true;
        }
        if (!include) cols.add(row.get("columnname"));
      }
      if (pagingEnabled) {
        for (String list : cols)
          SqlSelect.appendColumn(this.selectColumns, list, paging, 
            xtnml);
      }
      else {
        // Without paging, names are quoted for the cache connection and joined by commas, with
        // none after the last.
        for (String list : cols)
          this.selectColumns
            .append(this.cacheDb.getConnection().quoteIdentifier(list))
            .append(cols.indexOf(list) != cols.size() - 1 ? "," : 
            "");
      }
    }
    else {
      // No paging and no exclusions select every column.
      this.selectColumns.append("*");
    } }

  private QueryResult runQuery(List<Parameter> params, NameUtils from) throws Exception {
    return buildQuery(params).execute(from);
  }

  /**
   * Creates a new executor per call, bound to the data source; null parameters become an empty
   * list.
   */
  private CacheQueryExecutor buildQuery(List<Parameter> params) {
    CacheQueryExecutor qe = new CacheQueryExecutor();
    qe.cache = new StatementBuilder();
    qe.context = this.dataSource;
    qe.cache.setConnection(this.dataSource);
    qe.setParameters(params != null ? params : new ArrayList<Parameter>());
    qe.mode = 1;
    qe.commandType = 0;
    return qe;
  }

  public boolean hasCacheTable() {
    return this.cacheDb.tableExists(this.cacheTable);
  }

  /**
   * Counts non-null time-column values in the cache table; on error the count stays 0 and the
   * message is logged at level 0 before the timing line is logged at level 1.
   */
  public int countCacheRows() throws Exception {
    ResultSet rs = null;
    int count = 0;
    StringBuffer msg = new StringBuffer();
    long start = System.currentTimeMillis();
    try {
      this.cacheDb.openConnection();
      SqlGenerator gen = this.cacheDb.getConnection().getSqlGenerator();
      NameUtils tQuery = 
        NameUtils.parse(
        "SELECT COUNT(" + 
        this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + 
        ") AS Count FROM [" + this.cacheTable + "]", true);
      String sql = gen.generate(tQuery);
      msg.append("Executing cache query: " + sql);
      rs = this.cacheDb.executeQueryWithMode(sql, 0, null, 
        3);
      while (rs.next()) {
        if (!rs.wasNull()) count = rs.getInt("Count");
      }
    } catch (Exception e) {
      msg.append("Error: " + ErrorCodeException.messageOf(e));
      this.dataSource.log(msg.toString(), 0);
    }
    finally {
      // Each cleanup swallows its own error so one failure does not skip the other.
      try {
        this.cacheDb.releaseConnection();
      }
      catch (Exception e) {
      }
      try {
        if (rs != null) rs.close(); 
      }
      catch (Exception e)
      {
      }
    }
    long elapsed = System.currentTimeMillis() - start;
    msg.append(" Success: ");
    msg.append("(").append(elapsed).append(" ms)");
    this.dataSource.log(msg.toString(), 1);
    return count;
  }

  /**
   * Reads the last sync time recorded for this cache table in CDATA_SYNC_STATUS, doubling quotes
   * in the name; if that fails or finds nothing, falls back to the largest time-column value in
   * the cache table.
   */
  public DateFormatter getMaxModTime() throws Exception {
    ResultSet rs = null;
    DateFormatter max = null;
    StringBuffer msg = new StringBuffer();
    long start = System.currentTimeMillis();
    try {
      this.cacheDb.openConnection();
      SqlGenerator gen = this.cacheDb.getConnection().getSqlGenerator();
      NameUtils sysQuery = 
        NameUtils.parse(
        "SELECT LastModTime AS [Max] FROM CDATA_SYNC_STATUS WHERE TableName='" + 
        this.cacheTable.replace("'", "''") + "'", true);
      String sys = this.cacheDb.getConnection().getDialect().translate(sysQuery.getText());
      msg.append("Executing cache query: " + sys);
      try {
        rs = this.cacheDb.executeQueryWithMode(sys, 0, null, 
          3);
        while (rs.next()) {
          Object val = rs.getObject("Max");
          if (!rs.wasNull()) max = DateFormatter.parse(StringUtils.toText(val));
        }
      } catch (Exception e1) {
        msg.append("Error: " + ErrorCodeException.messageOf(e1));
        this.dataSource.log(msg.toString(), 0);
      }

      if (max == null) {
        NameUtils tQuery = 
          NameUtils.parse(
          "SELECT MAX(" + 
          this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + 
          ") AS Max FROM [" + this.cacheTable + "]", true);
        String sql = gen.generate(tQuery);
        msg.append("Executed cache query: " + sql);
        rs = this.cacheDb.executeQueryWithMode(sql, 0, null, 3);
        while (rs.next()) {
          Object val = rs.getObject("Max");
          if (!rs.wasNull()) max = DateFormatter.parse(StringUtils.toText(val));
        }
      }
    } catch (Exception e) {
      msg.append("Error: " + ErrorCodeException.messageOf(e));
      this.dataSource.log(msg.toString(), 0);
    }
    finally {
      try {
        this.cacheDb.releaseConnection();
      }
      catch (Exception e) {
      }
      try {
        if (rs != null) rs.close(); 
      }
      catch (Exception e)
      {
      }
    }
    long elapsed = System.currentTimeMillis() - start;
    msg.append(" Success: ");
    msg.append("(").append(elapsed).append(" ms)");
    this.dataSource.log(msg.toString(), 1);
    // Moves the start back 5 minutes so the next window overlaps the last one; e.g. 10:00 becomes
    // 09:55, and rows in between are selected again.
    if (max != null) max.addMinutes(-5);
    return max;
  }

  /**
   * Applies the configured minimum function to the source's time column; a * time column, a
   * non-cached result, no rows or any error all give null.
   */
  public DateFormatter getMinTime() throws Exception {
    if (this.timeColumn.equalsIgnoreCase("*")) {
      return null;
    }
    NameUtils tQuery = 
      NameUtils.parse(
      "SELECT " + this.minFunction + "(" + 
      this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + 
      ") AS Min FROM [" + this.sourceTable + "]");
    try {
      QueryResult res = runQuery(null, tQuery);
      if (!(res instanceof CachedResultSet)) return null;
      CachedResultSet cached = (CachedResultSet)res;
      if (!cached.next()) return null;
      return DateFormatter.parse(cached.getString("Min"));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns 0 without querying when the source table is in the skip list, no start date is known
   * or the cache holds no rows.
   */
  public int countDeletedRows(DateFormatter date) throws Exception {
    if ((this.skipDeletedTables.size() > 0) && 
      (this.skipDeletedTables.contains(this.sourceTable))) {
      return 0;
    }
    if (date == null) {
      return 0;
    }
    if (countCacheRows() <= 0) {
      return 0;
    }

    // The lookback is capped at 28 days: a start 40 days ago is raised to now minus 28 days, while
    // a start 3 days ago is kept.
    DateFormatter from = new DateFormatter(date.getTime());
    DateFormatter start = DateFormatter.now();
    start.addDays(-28);
    if (from.compareTo(start) < 0) {
      from = start;
    }
    NameUtils tQuery = 
      NameUtils.parse(
      "CACHE [" + this.cacheTable + "] GETDELETED FROM [" + this.sourceTable + "] WHERE " + 
      this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + " >= '" + 
      from.toString() + "'");
    QueryResult result = null;
    // Errors are rethrown unless ReplicateIgnoreDeletedErrors is true, in which case a warning is
    // logged and 0 is returned.
    try {
      result = runQuery(null, tQuery);
    } catch (Exception e) {
      if (!StringUtils.toBoolean(this.dataSource
        .getProperty("ReplicateIgnoreDeletedErrors"), false))
        throw e;
      this.dataSource
        .log(
        "Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored.", 
        1);
    }

    // The count is the data source's max-rows value after an update result; any other result gives
    // 0.
    int total = 0;
    if ((result instanceof UpdateResult)) {
      total = this.dataSource.getMaxRows();
    }
    return total;
  }

  /**
   * Used for the OleDb provider: creates the cache schema first, then replicates the same range
   * once per column chunk and returns the last chunk's count.
   */
  public int replicateColumnChunks(DateFormatter dateStart, DateFormatter end, boolean inclAll) throws Exception {
    int distance = 0; int maxCols = 127;

    NameUtils sQuery = NameUtils.parse("CACHE [" + this.cacheTable + "] SCHEMA ONLY  SELECT * FROM [" + this.sourceTable + "]");

    runQuery(null, sQuery);

    List schema = this.dataSource.getAdoNetSchema(this.sourceTable);
    String keySchema = "";
    int keys = 0;
    // Key columns move out of the schema list into keySchema, each followed by a comma, so every
    // chunk starts with them; i-- revisits the index after a removal.
    for (int i = 0; i < schema.size(); i++) {
      if (((Record)schema.get(i)).get("iskey").equals("True"))
      {
        keySchema = keySchema + ((Record)schema.get(i)).get("columnname") + ",";

        schema.remove(i);
        i--;
        keys++;
      }
    }

    // Each chunk holds the key columns plus at most (maxCols - keys) other columns
    ArrayList schemaChunk = new ArrayList();
    int chunkCount = 0;
    // Chunk count is a ceiling division; with 2 keys each chunk takes 125 columns, so 300 other
    // columns give (300 + 124) / 125 = 3 chunks of 125, 125 and 50.
    for (int c = 0; c < (schema.size() + maxCols - keys - 1) / (maxCols - keys); c++) {
      schemaChunk.add("");
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < schema.size(); i++) {
      if (sb.length() > 0) sb.append(",");
      sb.append(((Record)schema.get(i)).get("columnname"));
      // A chunk closes every (maxCols - keys) columns and at the last column; with no non-key
      // columns no chunk runs and 0 is returned.
      if ((((i + 1) % (maxCols - keys) == 0) || 
        (i == schema.size() - 1))) {
        schemaChunk.set(chunkCount, sb.toString());
        chunkCount++;
        sb.setLength(0);
      }
    }

    for (String setStr : (ArrayList<String>) schemaChunk) {
      this.selectColumns = new StringBuilder();
      this.selectColumns.append(keySchema);
      this.selectColumns.append(setStr);
      distance = replicateRange(dateStart, end, inclAll);
    }

    return distance;
  }

  /**
   * Builds CACHE [TEMP] [cache] SELECT list FROM [source] with an optional window: the start bound
   * is exclusive unless inclAll, the end bound is inclusive, and a null bound is left out. Returns
   * the data source's max-rows value after an update result, else -1.
   */
  public int replicateRange(DateFormatter dateStart, DateFormatter end, boolean inclAll) throws Exception
  {
    int distance = -1;
    String opt = "CACHE";
    if (this.cacheDb.getOptions().useTempTables()) {
      opt = opt + " TEMP";
    }

    opt = opt + " [" + this.cacheTable + "]";
    opt = opt + " SELECT " + this.selectColumns;

    opt = opt + " FROM [" + this.sourceTable + "]";

    if ((dateStart != null) || (end != null)) opt = opt + " WHERE ";
    if (dateStart != null) {
      if (inclAll)
        opt = opt + this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + " >= '" + 
          dateStart.toString() + "'";
      else {
        opt = opt + this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + " > '" + 
          dateStart.toString() + "'";
      }
    }
    if ((dateStart != null) && (end != null)) opt = opt + " AND ";
    if (end != null) {
      opt = opt + this.cacheDb.getConnection().quoteIdentifier(this.timeColumn) + " <= '" + 
        end.toString() + "'";
    }
    NameUtils tQuery = NameUtils.parse(opt);
    QueryResult result = runQuery(null, tQuery);
    if ((result instanceof UpdateResult)) {
      distance = this.dataSource.getMaxRows();
    }
    return distance;
  }

  /**
   * Issues a CACHE ... ALTER SCHEMA SCHEMA ONLY statement for the current SELECT list; replicate
   * calls it only for an existing cache during a full resync.
   */
  private void alterCacheSchema() throws Exception {
    String opt = "CACHE [" + this.cacheTable + "]";
    opt = opt + " ALTER SCHEMA";
    opt = opt + " SCHEMA ONLY";
    opt = opt + " SELECT " + this.selectColumns;

    opt = opt + " FROM [" + this.sourceTable + "]";

    NameUtils sQuery = NameUtils.parse(opt);

    runQuery(null, sQuery);
  }

  public QueryResult replicate() throws Exception {
    // to marks when the run started; it ends the logged status range and times the run.
    DateFormatter to = DateFormatter.now();
    DateFormatter from = null;
    try {
      this.dataSource.log("Executing query: [" + this.query.getText() + "].", 
        2);

      DateFormatter start = null;
      DateFormatter end = null;
      boolean hasCache = hasCacheTable();
      int rowsAffected = -1;
      int deleted = 0;
      boolean first = false;
      if (hasCache) {
        if (this.fullResync) {
          alterCacheSchema();
        }
      }
      // Key column names are collected so checkKeyColumnsSelected can require them in the SELECT
      // list.
      List<ColumnInfo> schema = this.dataSource.getAdoNetSchema(this.sourceTable);
      for (ColumnInfo col : schema) {
        String name = col.get("columnname");
        boolean iskey = StringUtils.toBoolean(col.get("isKey"), false);
        if (iskey) this.keyColumns.add(name);
      }
      // A time column of * skips this block, leaving start and end null so one unbounded query
      // copies the whole table.
      if (!this.timeColumn.equalsIgnoreCase("*")) {
        checkKeyColumnsSelected();
        // The start comes from the cache's last modification time, then ReplicateStartDate, then
        // the minimum function; only the last sets first, so the earliest row is kept by a >=
        // bound.
        if (hasCache) start = getMaxModTime();
        if (start == null) {
          String seedDate = this.dataSource.getProperty("ReplicateStartDate");
          if (!StringUtils.isNullOrEmpty(seedDate)) {
            try {
              start = DateFormatter.parse(seedDate);
            } catch (Exception e) {
              throw Messages.createException("ReplicationException", 
                "Failed to parse ReplicateStartDate.", new Object[0]);
            }
          }
        }
        if ((start == null) && (!StringUtils.isNullOrEmpty(this.minFunction))) {
          start = getMinTime();
          first = true;
        }
        // end is null when there is no start, no interval, or start plus interval is not before
        // now.
        end = addInterval(this.intervalAmount, start);
        if ((this.supportsDeleted) && (!this.skipGetDeleted) && 
          (hasCache))
        {
          // Deleted rows are counted from the start time before any new rows are copied.
          deleted = countDeletedRows(start);
        }
      }

      int insertCounter = 0;
      // Windows advance until one ends open; e.g. with 180 minutes, start 00:00, now 07:00 and
      // rows in each window, the loop runs (00:00, 03:00], (03:00, 06:00], then 06:00 onward,
      // since 09:00 is past now.
      while (true) {
        if (start != null) {
          from = new DateFormatter(start.getTime());
        }
        if ((this.cacheDb
          .getConnection()
          .getSqlGenerator()
          .getProviderName()
          .equals("System.Data.OleDb"))) {
          rowsAffected = 
            replicateColumnChunks(start, end, first);
        }
        else
          rowsAffected = replicateRange(start, end, first);
        if (first)
          first = false;
        // -1 means the statement gave no update result, which stops the loop without logging a
        // status.
        if (rowsAffected <= -1) {
          break;
        }
        insertCounter += rowsAffected;
        logStatus("", end != null ? end : to, to, 
          insertCounter);

        if (end == null) {
          break;
        }
        // An empty window keeps its start and grows by one interval, so 00:00 to 03:00 becomes
        // 00:00 to 06:00.
        if (rowsAffected == 0) {
          end = addInterval(this.intervalAmount, end);
          continue;
        }
        start = new DateFormatter(end.getTime());
        end = addInterval(this.intervalAmount, start);
      }

      QueryResult result = null;
      // The caller gets an empty result sized to the total rows copied, which is also stored as
      // the data source's max rows.
      result = JdbcObjectFactory.newSizedEmptyResultSet(insertCounter);
      this.dataSource.setOpenReader(result);
      this.dataSource.setMaxRows(insertCounter);
      DateFormatter now = DateFormatter.now();
      StringBuilder msg = new StringBuilder();
      msg.append("Executed query: [" + this.query.getText() + "].");
      msg.append(" Success: ");
      msg.append(deleted + " rows deleted ");
      msg.append(insertCounter + " rows inserted/updated ");
      msg.append("(")
        .append(now.getTime() - to.getTime())
        .append(" ms)");
      this.dataSource.log(msg.toString(), 1);
      return result;
    } catch (Exception e) {
      // Unless the replicator aborts on error, the recorded from moves forward one interval when
      // that stays before now; from is still null if the failure came before the loop.
      if ((this.dataSource.cacheStore != null) && 
        (this.dataSource.cacheStore.replicator != null) && 
        (!this.dataSource.cacheStore.replicator.abortOnError)) {
        DateFormatter newfrom = addInterval(this.intervalAmount, from);
        from = newfrom != null ? newfrom : from;
      }
      logStatus(ErrorCodeException.messageOf(e), from, to, -1);
      throw e;
    } }

  /**
   * Writes one status row for the cache table, S with the affected-row count on success or E with
   * the error text, opening and closing the status table on each call.
   */
  private void logStatus(String error, DateFormatter fromTime, DateFormatter toTime, int rowsAffected) throws Exception {
    CacheStatusTable statusTable = new CacheStatusTable(this.dataSource.getCacheDriver(), this.dataSource.getCacheConnectionString());

    String errorStatus = "";
    String errorText = "";
    if (StringUtils.isNullOrEmpty(error)) {
      errorStatus = "S";
      errorText = "Records affected: " + rowsAffected;
    } else {
      errorStatus = "E";
      errorText = error;
    }

    statusTable.updateStatus(new CacheStatusTable.StatusRecord(this.cacheTable, fromTime, toTime, errorStatus, errorText));

    statusTable.close();
  }

  /**
   * Returns date plus interval minutes, or null when interval is not positive, date is null, or
   * the result is at or after now.
   */
  private DateFormatter addInterval(int interval, DateFormatter date)
  {
    DateFormatter newDate = null;
    if ((interval > 0) && (date != null)) {
      newDate = new DateFormatter(date.getTime());
      newDate.addMinutes(interval);
      if (newDate.compareTo(DateFormatter.now()) >= 0) return null;
    }

    return newDate;
  }

  /**
   * The setting has the form table=col1,col2;table2=col3 with tables matched ignoring case; an
   * empty setting gives null, no matching table gives an empty array, and a row with nothing after
   * '=' raises ArrayIndexOutOfBoundsException.
   */
  public static String[] findSettingColumns(String table, String columnSetting) throws SqlException {
    if (StringUtils.isNullOrEmpty(columnSetting)) {
      return null;
    }
    String[] rows = columnSetting.split(";");
    for (String row : rows) {
      String astTable = row.split("=")[0];
      String astColumns = row.split("=")[1];
      if (astTable.toLowerCase().equals(table.toLowerCase())) {
        return astColumns.split(",");
      }
    }
    return new String[0];
  }

  public static String[] splitColumnList(String list) throws SqlException
  {
    if (StringUtils.isNullOrEmpty(list)) {
      return new String[0];
    }
    String[] columns = StringUtils.split(list, ",", true);
    return columns;
  }

  /**
   * Returns the first configured column, in setting order, whose name exactly matches a schema
   * ColumnName; null columns or no match give *.
   */
  public static String findFirstColumnName(List<ColumnInfo> sourceSchema, String[] columns) throws SqlException
  {
    String timeColumn = "*";
    if (columns != null) {
      for (String column : columns) {
        for (ColumnInfo schemaRecord : sourceSchema) {
          if (column.equals(schemaRecord.get("ColumnName"))) {
            timeColumn = column;
            break;
          }
        }
        if (!timeColumn.equals("*")) break;
      }
    }
    return timeColumn;
  }

  /**
   * ReplicationTimeCheckTables, when set, replaces the global ReplicationTimeCheckColumn list; a
   * list matching no schema column yields *, which turns windowing off.
   */
  public static String getTimeColumn(MetadataConnection connection, String table) throws Exception {
    Object columns = null;
    String perTableColumns = Settings.instance.get("ReplicationTimeCheckTables");
    if (StringUtils.isNullOrEmpty(perTableColumns)) {
      columns = splitColumnList(Settings.instance.get("ReplicationTimeCheckColumn"));
    }
    else {
      columns = findSettingColumns(table, perTableColumns);
    }
    if (columns == null) {
      throw Messages.createException(
        "ReplicationException", 
        "Replication is not currently supported for this data source.", 
        new Object[0]);
    }
    String timeColumn = findFirstColumnName(connection.getAdoNetSchema(table), (String[])columns);

    return timeColumn;
  }

  /**
   * Skipped for *; otherwise each key must appear in the lower-cased list as a substring, so key
   * id also passes when only userid is selected.
   */
  private void checkKeyColumnsSelected() throws SqlException
  {
    String selectedColumns = this.selectColumns.toString().toLowerCase();
    if (selectedColumns.equals("*"))
      return;
    for (String col : this.keyColumns)
      if (!selectedColumns.contains(col.toLowerCase()))
        throw new SqlException("ReplicationException", "You must SELECT the primary key '" + col + "' to replicate this table.");
  }
}
