/*
 * Runs a parsed command by choosing one of several back ends. These are the data source (reached
 * through the statement builder held in `cache`), the configured cache store, a temp database, a
 * SQLite database built for one query, or cache databases held open for a named transaction.
 * `execute` first peels off special forms: sync blocks, no-ops, replicate, and SELECT INTO
 * imports. Everything else goes to `executeQuery`, which logs the command, resolves it through the
 * context, installs per-query call handlers on the shared context, and calls `executeInternal` to
 * pick the path. Row counts come back through the one-element array `rowCount`, which is reset to
 * -1 before each dispatch. `context` and `cache` must both be set before any command runs.
 */
package ZalroRio;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds per-query state (`currentCommand`, `parameters`, `rowCount`) between calls, so one
 * instance should run one command at a time.
 */
public class CacheQueryExecutor {
  /**
   * The command being run. `executeQuery` replaces it with the resolved command, and
   * `executeInMemory` replaces it with a re-parsed one. The dispatch helpers read this field
   * rather than their own argument.
   */
  public NameUtils currentCommand;
  /**
   * Builder that forwards the current statement to the data source. Its mode value 4 is what
   * `isConnected` reports as connected.
   */
  public StatementBuilder cache;

  public MetadataConnection context;
  /**
   * Flag value passed to handlers and executors. When the bit with value 2 is set, the query-cache
   * lookup in `executeInternal` is skipped. A value of exactly 2 makes `executeInMemory` build the
   * result without running the query.
   */
  public int commandType;
  /**
   * Only mode 1 enables the full dispatch in `executeInternal` and the replacement of update
   * readers with `UpdateResult` in `executeQuery`. Any other value goes straight to the query
   * processor or the builder.
   */
  public int mode = 1;

  /**
   * Shared parameter list that every path binds. `executeSyncBlocks` clears and refills it for
   * each operation, and `prepareParameters` appends generated entries to it.
   */
  private List<Parameter> parameters = new ArrayList<Parameter>();
  private String tableName;

  /**
   * Out-parameter array of length one. -1 means no affected-row count is known. Callers read index
   * 0 after execution.
   */
  public int[] rowCount = new int[] { -1 };

  /**
   * Recomputed on every `executeQuery` call. It is true when the context has a query processor,
   * which `executeInternal` then prefers over the cache store.
   */
  private boolean usesTempDb = false;

  /**
   * Static, so it is shared by every executor instance. Keys are upper-cased transaction ids,
   * which makes "tx1" and "TX1" the same transaction. Each value is a detached cache database with
   * auto-commit off, kept open from BEGIN until COMMIT or ROLLBACK.
   */
  private static final Hashtable<String, CacheDatabase> openTransactions = new Hashtable<String, CacheDatabase>();

  public CacheQueryExecutor() {
  }

  /**
   * Nearly every path dereferences `context`. With the no-argument constructor, the field must be
   * assigned before calling `execute`.
   */
  public CacheQueryExecutor(MetadataConnection context) {
    this.context = context;
  }

  /**
   * Keeps the caller's list itself. Sync-block execution and `prepareParameters` later clear or
   * append to that same list.
   */
  public void setParameters(List<Parameter> parameters) {
    this.parameters = parameters;
  }

  public List<Parameter> getParameters() {
    return parameters;
  }

  /**
   * Reports connected only when the builder's mode equals 4.
   */
  public boolean isConnected() {
    return this.cache.getMode() == 4;
  }

  /**
   * Picks a path by testing the command's parts in a fixed order. A delegate wins over no-op,
   * no-op over replicate, and replicate over SELECT INTO. Only a command with none of these
   * reaches `executeQuery`.
   */
  public QueryResult execute(NameUtils command) throws Exception {

    // A stored parse error is raised only when the connection is online, not in passthrough mode,
    // and the command kind was recognised. Offline or passthrough connections let the command
    // continue despite the error.
    if (!this.context.isOffline()) {
      if (!this.context.isQueryPassthrough()
          && command.getError() != null
          && command.getType() != NameUtils.CommandKind.UNKNOWN) {
        throw command.getError();
      }
    }

    // Handle sync blocks.
    if (command.getDelegate() != null) {
      // Sync text is split into blocks, and each operation is executed through `executeQuery` with
      // its own parameters.
      return executeSyncBlocks(command.getDelegate());
    }

    // Handle commands with no operation.
    if (command.getNoOp() != null) {
      // Returns an empty result without logging or contacting any back end.
      return JdbcObjectFactory.newEmptyResultSet();
    }

    // Handle replicate.
    if (command.getReplicate() != null) {
      return new TableReplicator(this.context, command).replicate();
    }

    // Handle import.
    if (command.getSelect() != null && command.getSelect().intoTable != null) {
      // A SELECT with an INTO table is an import, handed over with the current parameters.
      return new TableImporter(this.context, command, parameters, 0).execute();
    }

    return executeQuery(command);
  }

  /**
   * Executes a SQL statement.
   * @param command The command.
   * @return The query result.
   * @throws Exception
   */
  private QueryResult executeQuery(NameUtils command) throws Exception {
    // Log the query.
    boolean shouldMask = command.getCache() != null
        && command.getCache().batchMode
        || context.cacheStore != null
        && context.cacheStore.getOptions().isTempEnabled();

    // Masking applies when the command is a batch-mode CACHE or the cache store has temp tables
    // enabled. In that case the logged SQL is rendered with a temp table name, at log level 1
    // instead of 2.
    if (shouldMask) {

      SqlSelect spec = null;
      if (command.getType() == NameUtils.CommandKind.CACHE) {
        spec = command.getCache();
      }
      else if (command.getType() == NameUtils.CommandKind.REPLICATE) {
        spec = command.getReplicate();
      }
      else if (command.getType() == NameUtils.CommandKind.SELECT) {
        spec = command.getSelect();
      }

      if (spec != null) {
        String tableName = spec.defaultTable;
        // The default table is renamed only long enough to render the log text. For example,
        // "Orders" logs as "Orders_TEMP" and is then restored, so execution still targets
        // "Orders".
        spec.defaultTable = tableName + "_TEMP";
        context.log(Messages.format("Executing query: [ {0} ].", command.getSqlText().toString()),
                    1);
        spec.defaultTable = tableName;
        command.getSqlText();
      } else {
        context.log(
                   Messages.format("Executing query: [ {0} ].", command.getText()),
                   2);
      }
    }
    else {
      context.log(Messages.format("Executing query: [ {0} ].", command.getText()),
                 2);
    }


    // Display parameters.
    if (parameters != null && parameters.size() > 0 && context.getVerbosity() >= 2) {
      StringBuffer values = new StringBuffer();

      for (int i = 0; i < parameters.size(); i++) {
        Parameter p = parameters.get(i);
        if (i != 0) {
          values.append(", ");
        }
        values.append(p.name == null ? i + "" : p.name);
        values.append(" = ");
        values.append(p.value == null ? "null" : p.value);
      }
      context.log(Messages.format("Parameters: [{0}].", values.toString()), 2);
    }

    QueryResult reader;
    boolean queryCache = false;

    // Check for cache statements.
    if ((command.getCache() != null
         && (command.getCache().target instanceof SelectStatement
         || command.getCache().target instanceof SelectSpec))) {
      queryCache = true;
    }

    // Everything after this point, including `currentCommand` and the handlers, uses the resolved
    // command, not the one passed in.
    command = this.context.resolveQuery(command);

    try {
      // Write commands against a table whose schema only allows "get" fail here, before anything
      // is sent to a back end.
      checkViewUpdatable(command);
      this.usesTempDb = this.context.queryProcessor != null;
      // Execute the query.
      this.currentCommand = command;
      // The builder must hold the statement before the call handlers are created and before
      // `executeInternal` calls its `execute`.
      this.cache.setStatement(this.currentCommand);
      this.rowCount[0] = -1;

      // Initialize complex builder types.
      this.context.dataReader = new QueryCallHandler(this.commandType, this.currentCommand, parameters,
                                               this.context);
      this.context.extraHandler = new ExtraCallHandler(this.currentCommand, parameters);
      this.context.auxHandler = new AuxiliaryCallHandler(this.currentCommand, parameters);
      
      // Query variables are loaded when the command has no statement, or when its table name does
      // not contain "#TEMP" after the first character (case-insensitively). The builder must also
      // report that it returns schema or needs statement processing. Because the check is indexOf
      // > 0, a name that starts with "#TEMP" still loads variables.
      if ((command.statement == null || command.statement.defaultTable.toUpperCase().indexOf("#TEMP") <= 0) &&
           (this.cache.shouldReturnSchema() || this.cache.requiresStatementProcessing())) {
        this.context.loadQueryVariables(this.currentCommand);
    
      }
      
      
      reader = executeInternal(this.commandType, rowCount);
      
     
      // Commands that produce no rows, run online in mode 1 without passthrough or a query
      // processor, get their reader closed. It is replaced by an `UpdateResult` carrying the
      // affected count, so an UPDATE touching 3 rows returns UpdateResult(3).
      if (!this.shouldUseCache(this.currentCommand, this.context)
              && this.mode == 1
              && this.currentCommand.getPassthrough() == null
              && !this.context.isOffline()
              && this.context.queryProcessor == null) {
            reader.close();
            reader = new UpdateResult(rowCount[0]);
          }
      
      
    
      // The context keeps the open reader and uses the affected count as its max-rows value, so
      // the same -1 or count the caller sees is recorded there too.
      this.context.setOpenReader(reader);
      
      this.context.setMaxRows(rowCount[0]);
    } catch (Exception e) {
      // Failures are logged at level 0 and rethrown unchanged. The completion logs below therefore
      // run only on success.
      this.context.log("Error: " + ErrorCodeException.messageOf(e), 0);
      throw e;
    }

    if (queryCache) {
      this.context.log(Messages.format("Cache: {0} rows inserted or updated.", this.rowCount[0]),
                      1);
    } else if (usesTempOnly()) {
      // Offline executions log the reader's row count under the command type.
      this.context.logQueryResult(commandType, reader.getRowCount());
    }
    return reader;
  }

  /**
   * A table counts as cached only when the context has a query cache, it holds an entry for the
   * table, and that entry's timer has not expired. Without a query cache the answer is always
   * false.
   */
  public boolean isTableCached(String table) {
    boolean cached = false;
    if (this.context.queryCache != null) {
      ExpiryTimer timer = this.context.queryCache.getEntry(table);
      if (timer != null && !timer.isExpired()) {
        cached = true;
      }
    }
    return cached;
  }

  /**
   * Parses the sync text into blocks and runs every block even when earlier ones fail. Each
   * failure is recorded as "Sync[n]: message" with a 1-based block number. All failures are thrown
   * together as one "Updategrams error" after the loop. On success the result is an empty set
   * sized to the total affected records.
   */
  private QueryResult executeSyncBlocks(SyncBlockCommand command) throws Exception {
    SyncParser parser = new SyncParser(command.getText());
    StringBuilder errors = new StringBuilder();
    int index = 1;
    SyncBlock[] blocks = parser.parse();

    // A text holding two or more blocks is rejected up front unless EnableMultipleSyncs is on,
    // before any block runs.
    if (blocks.length > 1 && !this.context.isEnableMultipleSyncs()) {
      throw Messages
          .createException("ExecutionException",
                  "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.",
                  new Object[0]);
    }

    int records = 0;

    for (SyncBlock block : blocks) {
      // Reset for each block. It is only filled in bulk mode, so the finally block drops a staging
      // table only for bulk blocks.
      String tableName = "";

      try {
        // A block with more than one operation is a bulk operation. It needs the IsBulkModeSupport
        // flag, and all its operations must be of one type.
        if (block.getOperationCount() > 1) {
          if (!Settings.values.getFlag("IsBulkModeSupport")) {
            throw Messages.createException("ExecutionException", "Bulk operations are not supported.",
                                  new Object[0]);
          }

          if (!block.isUniform()) {
            throw Messages
                .createException("ExecutionException",
                        "Mixing bulk operation types is not supported.",
                        new Object[0]);
          }
        }

        boolean isBulk = block.getOperationCount() > 1;

        for (int j = 0; j < block.getOperationCount(); j++) {
          String sql = block.getOperation(j).toSql(isBulk);
          Hashtable<String, Object> tableRow = block.getOperation(j).values;
          if (isBulk) {
            // Bulk operations stage rows in a table named after the operation's table plus
            // "#Temp". For example, Orders stages into Orders#Temp.
            tableName = block.getOperation(j).table + "#Temp";
          }
          // Clears the shared list, so each operation binds only its own row values.
          parameters.clear();

          // Load up parameters.
          Enumeration<String> keys = tableRow.keys();
          
          while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            parameters.add(new Parameter(key, tableRow.get(key)));
          }
          
          // Execute the command.
          QueryResult reader = this.executeQuery(NameUtils.parse(sql));
          // Only single-operation blocks add per-statement affected counts; bulk blocks are
          // counted once below. Zero or negative counts are ignored.
          if (!isBulk) {
            if (reader.getRecordsAffected() > 0) {
              records += reader.getRecordsAffected();
            }
          }
        }

        if (block.getOperationCount() > 1) {
          // For bulk blocks, the text returned by the first operation's `getTable()` is parsed and
          // executed after all rows are staged. Its positive affected count becomes the block's
          // contribution.
          QueryResult drop = this.executeQuery(NameUtils.parse(block.getOperation(0).getTable()));
          if (drop.getRecordsAffected() > 0) {
            records += drop.getRecordsAffected();
          }
        }
      } catch (Exception e) {
        if (errors.length() > 0) {
          errors.append(System.getProperty("line.separator"));
        }
        errors.append("Sync[" + index + "]: " + ErrorCodeException.messageOf(e));
      } finally {
        // Drop failures are swallowed so they cannot hide the block's own error or stop later
        // blocks.
        try {
          if (!StringUtils.isEmpty(tableName)) {
            executeQuery(NameUtils.parse("DROP TABLE " + tableName));
          }
        } catch (Exception e) {
        }
      }
      index++;
    }
    if (errors.length() > 0) {
      throw Messages
          .createException("ExecutionException", "Updategrams error: {0}", new Object[] { errors
              .toString() });
    }

    return JdbcObjectFactory.newSizedEmptyResultSet(records);
  }

  /**
   * Applies to CREATE TABLE, UPDATE, DELETE and INSERT only. The table's "<table>.rsd" schema is
   * looked up in the access folder or the schema provider. Any lookup failure is swallowed, which
   * leaves `methods` empty and lets the command proceed.
   */
  private void checkViewUpdatable(NameUtils command) throws Exception {
    if (command.getCreateTable() != null || command.getUpdate() != null || command.getDelete() != null
        || command.getInsert() != null) {
      String methods = "";
      try {
        String table = command.statement.defaultTable;
        String schema = table + "." + "rsd";

        if (StringUtils.fileExists(StringUtils.combinePath(context.getAccessFolder(), schema))
            || context.getSchemaProvider().hasSchema(schema)) {
          List schemaInfo = context.getSchemaInfoRows(schema, true);
          methods = ((Record) schemaInfo.get(0)).getString("info:methods");
        }

      } catch (Exception e) {
      }
      if (methods != null && methods.length() > 0) {
        // Only a methods value of exactly "get" (any case) blocks writes. "GET" throws, while
        // "get,post" is allowed.
        if ("get".equals(methods.toLowerCase())) {
          throw Messages.createException("ExecutionException", "Views cannot be updated.",
                                new Object[0]);
        }
      }
    }
  }

  /**
   * The two directive parts are exclusive. When schemaCache is set, the static per-connection
   * cache is cleared and a fresh metadata cache is installed, and maxConnections is not applied in
   * the same call.
   */
  private void resetCaches(CacheDirective directive) {
    if (directive.schemaCache) {
      MetadataConnection.CACHE_BY_CONNECTION.clear();
      this.context.metadataCache = new MetadataCache();
    } else if (directive.maxConnections > 0) {
      ConnectionPool.setMaxConnections(directive.maxConnections);
    }
  }

  /**
   * Dispatch order in mode 1 without passthrough: metadata, FROM TABLE, TRUNCATE, cache directive,
   * dual or sys_ tables, offline or query-processor execution, cache-named tables, temp-named
   * tables, CACHE statements, then regular commands. Passthrough or other modes use the query
   * processor, fail offline, or go to the builder.
   */
  private QueryResult executeInternal(int commandType, int[] rowCount) throws Exception {
    rowCount[0] = -1;
    List<Parameter> params = this.parameters;

    if (this.mode == 1 && this.currentCommand.getPassthrough() == null) {
      if (this.currentCommand.getMetadata() != null) {
        return executeMetadata();
      }

      // FROM TABLE.
      if (this.currentCommand.getFromTable() != null) {
        return executeFromTable(commandType, params, rowCount);
      }

      // TRUNCATE.
      if (this.currentCommand.getTruncate() != null) {
        // When offline, TRUNCATE returns an update result without touching any store.
        if (usesTempOnly()) {
          return new UpdateResult();
        }
        else {
          return executeCacheTruncate();
        }
      }

      // Cache directive.
      if (this.currentCommand.getCacheDirective() != null) {
        // Directives only reset caches or pool size and return no rows, leaving the count at -1.
        resetCaches(this.currentCommand.getCacheDirective());
        rowCount[0] = -1;
        return JdbcObjectFactory.newEmptyResultSet();
      }

      // Cached commands.
      if (isDualOrSystemTable(this.context, this.currentCommand)) {
        return executeCachedCommand();
      }
      // Temp and local execution.
      else if (usesTempOnly() || this.usesTempDb) {
        // The query processor takes priority over the cache store when both are present.
        CacheDatabase tempDb = this.context.cacheStore;
        if (this.usesTempDb) {
          tempDb = this.context.queryProcessor;
        }
        tempDb.openConnection();

        String sql = this.currentCommand.getText();
        ResultSet rs = null;
        // When query normalisation is on, the text is translated into the store's dialect. If
        // translation fails, the untranslated text is kept.
        if (this.context.isNormalizeQuery()) {
          try {
            sql = tempDb.translateQuery(NameUtils.parse(sql, true));
          } catch (Exception e) {
          }
        }
        // The decision between query and update is made on the original command text. Queries
        // return a cache result set; updates return an empty set and store the affected count.
        if (NameUtils.isValidText(this.currentCommand.getText())) {
          rs = tempDb.executeQuery(sql, commandType, params);
          return JdbcObjectFactory.newCacheResultSet(tempDb, rs);
        } else {
          rowCount[0] = tempDb.executeUpdate(sql, params);
          return JdbcObjectFactory.newEmptyResultSet();
        }
      }
      // Cache execution.
      else {
        // Tables whose names are cache names run directly on the cache store. Temp names run on
        // the temp database, which creates the table on first use.
        if (isCacheable(this.currentCommand)) {
          return executeOnCache(this.currentCommand, commandType, params, rowCount);
        }

        // Run metadata commands against the permanent database.
        if (isScriptInfoCommand(this.currentCommand)) {
          return executeOnTempDb(this.currentCommand, commandType, params, rowCount);
        }

        // Handle CACHE commands that reexecute the query on metadata source or
        // combine
        // data from cache to make up the result set.
        if (this.currentCommand.getCache() != null) {
          return executeCached(this.currentCommand, params, rowCount);
        }
                
        // Handle regular commands.
        else {
          QueryResult reader = null;
          boolean usedQueryCache = false;

          QueryCache queryCache = this.context.queryCache;

          // The query cache is consulted only online, when the bit with value 2 of commandType is
          // clear, and only for a SELECT without joins.
          if (queryCache != null
              && !this.context.isOffline()
              && (commandType & 2) == 0
              && (this.currentCommand.getSelect() != null
              && this.currentCommand.getSelect().joins.size() <= 0)) {
            try {
              // A query-cache failure is logged and treated as a miss, so the command falls
              // through to the data source.
              reader = queryCache.query(this); 
            } catch (Exception e) {
              this.context.log("Cache failed: " + ErrorCodeException.messageOf(e),
                              0);
              reader = null;
            }
            usedQueryCache = true;
          }

          if (reader == null) {
            QueryCallHandler dataReader = this.context.dataReader;
            // After a query-cache miss, the data reader handler is prepared again before the
            // source runs.
            if (usedQueryCache && dataReader != null) {
              dataReader.prepare();
            }
            // Re-points the builder at the current command before the source call.
            this.cache.setStatement(this.currentCommand);

            reader = executeWithParameters(commandType, params, rowCount);
            
          }
          // If AutoCache is enabled, cache the result and return a new
          // cache result set.
          if (shouldCache()) {
            reader = applyAutoCache(this.context.cacheStore, reader);
          }
          // AutoIndex is enabled only when the property equals "true" in any case. It records
          // index entries and returns the same reader.
          if (this.context.getProperty("AutoIndex") != null &&
              this.context.getProperty("AutoIndex").toLowerCase().equals("true")) {
            reader = applyAutoIndex(reader);
          }
          return reader;
        }
      }
    }

    // Outside the mode-1 dispatch, a query processor runs the raw text. Offline connections
    // without one fail with code 450.
    if (this.context.queryProcessor != null) {
      ResultSet rs = this.context.queryProcessor.queryWithParams(this.currentCommand.getText(),
                                                               commandType,
                                                               params);
      return JdbcObjectFactory.newCacheResultSet(this.context.queryProcessor, rs);
    } else if (usesTempOnly()) {
      throw ErrorFactory.create(450);
    }

    return executeWithParameters(commandType, params, rowCount);
  }

  /**
   * Commands that need in-memory processing go to a per-query SQLite database. Other commands go
   * to the builder, where joins are refused with code 402 unless the IsJoinSupport flag is set.
   */
  private QueryResult executeWithParameters(int commandType, List<Parameter> params,
      int[] rowCount) throws Exception {

    if (!canProcessInMemory()) {
      // a join the data source cannot run (SupportEnhancedSQL, the cache and the temp DB run their own)
      if (this.currentCommand.getSelect() != null && this.currentCommand.getSelect().joins.size() > 0
          && !Settings.values.getFlag("IsJoinSupport")) {
        throw ErrorFactory.create(402);
      }
      return this.cache.execute(commandType, params, rowCount);
    }

    return executeInMemory(commandType, params, rowCount);
  }

  /**
   * Builds a SQLite database for this one query, at the preload data location or ":memory:" when
   * none is configured. The referenced tables are copied into it and the query runs locally. The
   * connection is closed in every case, so a ":memory:" database is discarded after each call.
   */
  private QueryResult executeInMemory(int commandType, List<Parameter> params, int[] rowCount)
      throws Exception {
    CacheDatabase tempDb = null;
    SelectStatement query = this.currentCommand.getSelect();
    Hashtable<String, List<ColumnInfo>> schemaInfo = new Hashtable<String, List<ColumnInfo>>();

    try {
      String dbPath = this.context.getPreloadDataLocation();
      if (dbPath == null || dbPath.length() <= 0) {
        dbPath = ":memory:";
      }
      tempDb = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite:" + dbPath);
      tempDb.logger = this.context;

      tempDb.openConnection();
      // Copies the tables and rewrites their names in the SELECT to the cached names. The command
      // text re-parsed below therefore targets the local copies.
      cacheTables(tempDb, query, schemaInfo);
      String sql = null;
      try {
        this.currentCommand = NameUtils.parse(this.currentCommand.getSqlText());
        // Renders in the current dialect. If parsing or rendering fails, the plain command text is
        // used instead.
        sql = Dialect.current.render(this.currentCommand, true);

      } catch (Exception e) {
        sql = this.currentCommand.getSqlText();
      }

      List<ColumnInfo> records = new ArrayList<ColumnInfo>();

      // With commandType 2, no query runs and the result is built from the schema only, with no
      // records.
      if (commandType != 2) {
        ResultSet rs = tempDb.executeQuery(sql, commandType, params);
        records = MetadataRows.readResultSet(rs, this.context);
      }
      return JdbcObjectFactory.newQueryResult(records, schemaInfo, this.currentCommand, this.context,
                                              true);
    } finally {
      if (tempDb != null) {
        tempDb.closeConnection();
      }
    }
  }

  /**
   * Returns true when a SELECT must be evaluated in memory. Enhanced SQL must be on first. If
   * CanProcessQuery (default true) is false, any WHERE, join or ORDER BY forces memory. Otherwise,
   * extra tokens force it, and so does any aggregate column not on the excluded list. For example,
   * SELECT SUM(x) with no excluded names returns true.
   */
  private boolean canProcessInMemory() {
    boolean selectRequiresCache = false;

    if (!this.context.isEnhancedSql()) {
      return false;
    }

    if (this.currentCommand.getSelect() == null) {
      return false;
    }
    boolean canProcess = Settings.values.getBoolean("CanProcessQuery", true);
    SelectStatement selection = this.currentCommand.getSelect();

    if (!canProcess && (selection.whereClause != null || selection.joins.size() > 0
        || selection.orderByItems.size() > 0)) {
      return true;
    }

    String[] excludedNames = Settings.excludedNames;

    if (excludedNames == null) {
      excludedNames = new String[0];
    }
    selectRequiresCache |= this.currentCommand.getSelect().extraTokens.size() > 0;

    // Aggregates that are not excluded must be processed in memory.
    if (!selectRequiresCache) {
      for (Column column : this.currentCommand.getSelect().columns) {
        if (!isAggregate(column)) {
          continue;
        }
        if (!isInList(column, excludedNames)) {
          return true;
        }
      }
    }
    return selectRequiresCache;
  }

  /**
   * Case-insensitive exact match of the column name against each entry. An empty list always
   * returns false.
   */
  private boolean isInList(Column column, String[] list) {
    for (String s : list) {
      if (column.name.toUpperCase().equals(s.toUpperCase())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only function calls named SUM, AVG, MIN, MAX, COUNT or TOTAL count, in any case. Plain columns
   * never do.
   */
  private boolean isAggregate(Column column) {
    if (column instanceof FunctionCall) {
      String name = ((FunctionCall) column).name.toUpperCase();
      if (name.equals("SUM") || name.equals("AVG") || name.equals("MIN") || name.equals("MAX")
          || name.equals("COUNT") || name.equals("TOTAL")) {
        return true;
      }

    }
    return false;
  }

  /**
   * Caches the tables necessary to execute a query.
   * 
   * @param tempDb
   *          The temporary database.
   * @param select
   *          The query spec.
   * @param schemaInfo
   *          The schema info for all tables.
   * @throws Exception
   */
  private void cacheTables(CacheDatabase tempDb, SqlSelect select,
      Hashtable<String, List<ColumnInfo>> schemaInfo) throws Exception {
    // Each table is copied with a command of the form "CACHE [base] WITH TRUNCATE SELECT * FROM
    // [original]". The base name comes from `toBaseTableName`. Schema info is keyed by the
    // lower-cased base name. Any failure is rethrown as "Unable to load the requested data".
    StringBuilder builder = new StringBuilder();
    MetadataConnection connection = this.context;

    try {
      List<Parameter> tableParams = new ArrayList<Parameter>();
      // Cache the default table.
      String defaultTable = normalizeName(select.defaultTable);
      schemaInfo.put(defaultTable.toLowerCase(), connection.getAdoNetSchema(select.defaultTable));
      int[] affected = new int[] { 0 };

      builder.append("CACHE [").append(defaultTable)
          .append("] WITH TRUNCATE SELECT * FROM [").append(select.defaultTable).append("] ");

      // Push the where down to the temp db when no other tables are involved.
      if (select.joins.size() <= 0 && select.whereClause != null) {
        builder.append(" WHERE ");
        select.whereClause.appendSql(builder, Dialect.current.getDialectOptions());
      }
      executeCachedUpdate(tempDb, NameUtils.parse(builder.toString()), this.parameters, affected, false);
      // The select is mutated so later rendering reads from the cached table names rather than the
      // source names.
      select.defaultTable = defaultTable;

      if (select.joins.size() > 0) {
        // Cache the other referenced tables.
        for (Join item : select.joins) {
          String foreignTable = normalizeName(item.table);
          schemaInfo.put(foreignTable.toLowerCase(), connection.getAdoNetSchema(item.table));
          builder.setLength(0);
          builder.append("CACHE [").append(foreignTable)
              .append("] WITH TRUNCATE SELECT * FROM [").append(item.table).append("]");
          executeCachedUpdate(tempDb, NameUtils.parse(builder.toString()), tableParams, affected, false);
          item.table = foreignTable;
        }
      }
    } catch (Exception e) {
      throw Messages.createException(
                            "ExecutionException",
                            "Unable to load the requested data. Detail: {0}",
                            new Object[] { ErrorCodeException.messageOf(e) });
    }
  }

  /**
   * Runs only when IndexLocation is set and the command is a SELECT. An entry is added when the
   * selected columns include unique keys or cachepartial is true. The reader is returned unchanged
   * either way.
   */
  private QueryResult applyAutoIndex(final QueryResult reader) throws Exception {
    IndexCache index = null;

    if (!StringUtils.isEmpty(this.context.getProperty("IndexLocation"))) {
      index = new IndexCache(this.context.getProperty("IndexLocation"), this.context.getProperty("Location"));
    }

    SelectStatement query = this.currentCommand.getSelect();
    if (index != null && query != null) {

      String tableName;
      int tableIndex = 0;
      int columnSet = 0;

      tableName = MetadataRows.toBaseTableName(query.defaultTable);
      KeyInfo entry = new KeyInfo(this.currentCommand, this.context);
      boolean columnContainsPrimaryKey = MetadataRows.hasUniqueKeys(entry);
      //In case the user specifies that it is ok to cache this the conditions are satisfied.
      boolean cachePartial =  ValueConverter.toBoolean(context.getProperty("cachepartial"));
      
      if (columnContainsPrimaryKey || cachePartial) {
          index.addEntry(tableName, entry);
      }
       
    }

    return reader;
  }

  /**
   * Returns a cached result set given a result set from the actual server.
   * 
   * @param temp
   *          The cache database.
   * @param reader
   *          The source reader.
   * @return The cached table reader.
   * @throws Exception
   */
  QueryResult applyAutoCache(final CacheDatabase temp, QueryResult reader)
      throws Exception {
    // Refuses with code 500 unless the query covers unique keys or CachePartial is set. It then
    // opens a change set, optionally drops the table, starts caching, and wraps the reader.
    SelectStatement query = this.currentCommand.getSelect();
    if (temp != null && query != null) {
      String tableName;
      int tableIndex = 0;

      tableName = MetadataRows.toBaseTableName(query.defaultTable);
      KeyInfo entry = new KeyInfo(this.currentCommand, this.context);

      boolean columnContainsPrimaryKey = MetadataRows.hasUniqueKeys(entry);
      //In case the user specifies that it is ok to cache this the conditions are satisfied.
      boolean cachePartial =  ValueConverter.toBoolean(context.getProperty("cachepartial"));
      boolean cacheSchema = temp.getOptions().isCacheAll();
      boolean drop = temp.getOptions().isDropFirst();
      boolean schema = temp.getOptions().isCacheRows();
      boolean rows = temp.getOptions().isCacheSchema();

      String token = tableName;

      if (!columnContainsPrimaryKey && !cachePartial) {
       
        throw ErrorFactory
            .create(
                    500,
                    Messages
                        .format("The AutoCache property can only be used for queries that cache all columns (not a projection). To cache partially, set CachePartial=True in addition to AutoCache."));
      }

      // The change set and the caching session are keyed by the base table name, and both are
      // closed by the second callback with the final success flag.
      this.context.beginChangeSet(token, entry, cacheSchema);

      if (drop) {
        temp.dropTable(tableName);
      }

      temp.beginCaching(tableName, entry, rows, schema, this.context);

      try {
        // Rows are cached one by one through the first callback as the consumer advances the
        // proxy. The second callback ends the change set and caching with the success flag it
        // receives.
        reader = JdbcObjectFactory.newProxyResultSet(reader,
                                             new ResultCallback() {
                                               public void onResult(Object object) throws Exception {
                                                 temp.cacheAndAdvance((CachedResultSet) object);
                                               }
                                             },
                                             new ResultCallback() {
                                               public void onResult(Object object) throws Exception {
                                                 context.endChangeSet(token, (Boolean) object);
                                                 temp.endCaching((Boolean) object);
                                               }
                                             },
                                             this.context);

      } catch (Exception e) {
        // If wrapping fails, both sessions are closed as failed and the original source reader is
        // returned.
        this.context.endChangeSet(token, false);
        temp.endCaching(false);
      }
    }

    return reader;
  }

  /**
   * Auto-caching follows the connection's AutoCache setting alone.
   */
  private boolean shouldCache() {
    return this.context.isAutoCache();
  }

  /**
   * Requires a configured cache store, and returns an empty set for statements that are not CACHE
   * statements. A CACHE needs a target, cache data or a transaction. A missing or SELECT-statement
   * target updates the cache table; a SELECT-spec target merges into an existing cache table.
   */
  private QueryResult executeCached(NameUtils command, List<Parameter> parameters, int[] rowCount)
      throws Exception {
    CacheDatabase tempDb = this.context.cacheStore;

    if (tempDb == null) {
      throw Messages
          .createException("ExecutionException",
                  "Cannot execute command: Cache has not been configured.",
                  new Object[0]);
    }

    if (!(command.statement instanceof CacheStatement)) {
      return JdbcObjectFactory.newEmptyResultSet();
    }

    CacheStatement stmt = ((CacheStatement) command.statement);

    // Run command.
    if (stmt.target != null || stmt.hasCacheData() || stmt.hasTransaction()) {
      if (stmt.target == null || (stmt.target instanceof SelectStatement)) {
        return executeCachedUpdate(tempDb, command, parameters, rowCount, true);
      } else if (stmt.target instanceof SelectSpec) {
        return executeInCache(tempDb, command, parameters, rowCount, true);
      } else {
        throw Messages.createException("ExecutionException", "Unsupported cache query: {0}",
                              new Object[] { stmt.target.toSql() });
      }
    } else {
      throw Messages.createException("ExecutionException", "Invalid query [{0}].",
                            new Object[] { command.getText() });
    }
  }

  /**
   * Runs the target through the builder with flags 0, with `dataReader` swapped out and restored
   * in the finally block. If the cache table does not exist, nothing is stored and an empty set is
   * returned. The row count holds the number of rows after which the store's row count was
   * positive.
   */
  public QueryResult executeInCache(CacheDatabase temp, NameUtils command,
      List<Parameter> parameters, int[] rowCount, boolean captureChanges) throws Exception {
    rowCount[0] = -1;
    CacheStatement stmt = (CacheStatement) command.statement;
    NameUtils originalCommand = NameUtils.parse(stmt.target.toSql());
    String tableName = stmt.defaultTable;
    this.cache.setStatement(originalCommand);

    QueryCallHandler backup = this.context.dataReader;
    this.context.dataReader = new QueryCallHandler(0, originalCommand, parameters,
                                             this.context);

    try {
      QueryResult reader = this.cache.execute(0, parameters, rowCount);

      if (!temp.tableExists(tableName)) {
        return JdbcObjectFactory.newEmptyResultSet();
      }

      // Insert all in cache.
      KeyInfo contract = new KeyInfo(originalCommand, this.context);

      // Schema and row caching are each enabled by the statement or by the store's options.
      temp.beginCache(tableName, contract, stmt.cacheAll || temp.getOptions().isCacheSchema(),
                      stmt.cacheRows || temp.getOptions().isCacheRows(),
                      captureChanges ? this.context : null, false);
      if (captureChanges) {
        this.context.beginChangeSet(tableName, contract, false);
      }

      int count = 0;

      while (reader.moveNext()) {
        temp.updateRecord((CachedResultSet) reader);
        long insertCount = temp.getRowCount();
        if (insertCount > 0) {
          count++;
        }
      }
      temp.endCaching(true);
      if (captureChanges) {
        this.context.endChangeSet(tableName, true);
      }
      rowCount[0] = count;
    } catch (Exception e) {
      temp.endCaching(false);
      if (captureChanges) {
        this.context.endChangeSet(tableName, false);
      }
      throw e;
    } finally {
      this.context.dataReader = backup;
    }

    return JdbcObjectFactory.newEmptyResultSet();
  }

  /**
   * Handles transaction control and renames, then copies the target's result into the cache table
   * and returns an empty set. The number of rows visited goes into the row count. When a
   * transaction id is given without BEGIN, COMMIT or ROLLBACK, the work runs on that transaction's
   * database instead of `temp`.
   */
  public QueryResult executeCachedUpdate(CacheDatabase temp, NameUtils command,
      List<Parameter> parameters, int[] rowCount, boolean captureChanges) throws Exception {
    rowCount[0] = -1;
    CacheStatement stmt = (CacheStatement) command.statement;

    // Transaction control commands.
    if (stmt.begin || stmt.commit || stmt.rollback) {
      // BEGIN, COMMIT and ROLLBACK are meaningless without an id, so an empty or null id is
      // rejected.
      if (stmt.txId == null || stmt.txId.length() <= 0) {
        throw Messages.createException("ExecutionException", "Transaction Id was missing.",
                              new Object[0]);
      }
    }
    if (stmt.txId != null && stmt.txId.length() > 0) {
      if (stmt.begin) {
        if (openTransactions.containsKey(stmt.txId.toUpperCase())) {
          throw Messages.createException("ExecutionException", "Transaction [{0}] is already open.",
                                new Object[] { stmt.txId });
        }
        // Each transaction gets its own detached cache database with auto-commit off. Its changes
        // stay uncommitted until a COMMIT with the same id.
        temp = this.context.createCacheDb();
        openTransactions.put(stmt.txId.toUpperCase(), temp);
        temp.detached = true;
        temp.openConnection();
        temp.getConnection().setAutoCommit(false);
        return JdbcObjectFactory.newEmptyResultSet();
      } else {
        temp = openTransactions.get(stmt.txId.toUpperCase());

        if (temp == null) {
          throw Messages.createException("ExecutionException", "The transaction [{0}] does not exist.",
                                new Object[] { stmt.txId });
        }

        // Commit and rollback both close the connection and drop the id, so the id can be begun
        // again.
        if (stmt.commit) {
          temp.getConnection().commit();
          temp.closeConnection();
          openTransactions.remove(stmt.txId.toUpperCase());
          return JdbcObjectFactory.newEmptyResultSet();
        } else if (stmt.rollback) {
          temp.getConnection().rollback();
          temp.closeConnection();
          openTransactions.remove(stmt.txId.toUpperCase());
          return JdbcObjectFactory.newEmptyResultSet();
        }
      }
    }

    // Rename the cached table.
    if (stmt.renameTo != null && stmt.renameTo.length() > 0) {
      // The rename is applied before anything else, and the statement's table is updated. The
      // DELETE and caching steps below then act on the new name.
      temp.renameTable(stmt.defaultTable, stmt.renameTo);
      stmt.defaultTable = stmt.renameTo;
    }
    // A CACHE without a target only optionally empties the table.
    if (stmt.target == null) {
      if (stmt.clearFirst) {
        temp.executeDdl("DELETE FROM {0}", stmt.defaultTable);
      }
      return JdbcObjectFactory.newEmptyResultSet();
    }

    // The target is rendered in the connection's quote style and re-parsed, so the builder
    // receives a plain command.
    NameUtils originalCommand = NameUtils.parse(stmt.target.buildSql(this.context.getQuoteStyle()));
    String tableName = stmt.defaultTable;

    // Execute the query
    this.cache.setStatement(originalCommand);

    int flags = 0;

    QueryCallHandler backup = this.context.dataReader;
    // forceQuery passes flag value 2 to both the handler and the builder.
    if (stmt.forceQuery) {
      flags = 2;
    }
    this.context.dataReader = new QueryCallHandler(flags, originalCommand, parameters, this.context);

    QueryResult reader = this.cache.execute(flags, parameters, rowCount);

    KeyInfo contract = new KeyInfo(originalCommand, this.context);

    CacheOptions cacheOptions = temp.getOptions();


    // Each behaviour is enabled by either the statement's own option or the store's default
    // options.
    boolean clearFirst = stmt.clearFirst
        || cacheOptions.isCacheAll();
    boolean drop = stmt.forceFlush
        || cacheOptions.isDropFirst();
    boolean schema = stmt.cacheRows
        || cacheOptions.isCacheRows();
    boolean rows = stmt.cacheAll
        || cacheOptions.isCacheSchema();
    boolean continueOnError = stmt.continueOnError
        || cacheOptions.isContinueOnError();

    int rowsCached = 0;
    boolean success = true;

    // If batch mode was requested, attempt batch mode.
    boolean isBatchMode = stmt.batchMode && !clearFirst
        && cacheOptions.getLifetime() == -1
        && cacheOptions.isFlushable();

    if (isBatchMode) {
        String timeTable = TableReplicator.getTimeColumn(this.context, contract.getTableName());
      temp.replicator = new BatchProcessor(timeTable);
    }
    
    try {
      if (captureChanges) {
        this.context.beginChangeSet(tableName, contract, clearFirst);
      }

      // All rules indicate a drop must be executed.
      if (drop) {
        temp.dropTable(tableName);
      }

      temp.beginCache(tableName, contract, rows, schema, captureChanges ? this.context : null,
                      isBatchMode);
      if (clearFirst) {
        temp.clearTable();
      }

      StringBuilder output = new StringBuilder();
      temp.names = new ArrayList<String>();
      int keyColumn = -1;
      boolean replicatedQuery = temp.isReplicatedQuery(tableName);
      boolean hasNext = reader.moveNext();

      // For replicated tables, column positions are probed from 1 upward until one matches. An
      // ArrayIndexOutOfBoundsException past the last column ends the search with keyColumn still
      // -1. A match at column 3 sets keyColumn to 3.
      if (replicatedQuery) {
        for (int i = 1;; i++) {
          try {
            if (ColumnLocator.matchesAt(temp, (CachedResultSet) reader, i)) {
              keyColumn = i;
              break;
            }
          } catch (ArrayIndexOutOfBoundsException e) {
            break;
          }
        }
      }

      while (hasNext) {
        try {
          if (keyColumn != -1) {
            // The key column's value of every row is collected into the store's name list.
            temp.names.add(ColumnLocator.valueAt((CachedResultSet) reader, keyColumn)
                .toString());
          }
          // A cleared table takes plain inserts and advances the reader here. Otherwise
          // `cacheAndAdvance` advances the reader and reports whether a row remains.
          if (clearFirst) {
            temp.insertRecord((CachedResultSet) reader);
            hasNext = reader.moveNext();
          } else {
            hasNext = temp.cacheAndAdvance((CachedResultSet) reader);
          }

        } catch (Exception e) {
          // With continueOnError, the row's 1-based number and message are recorded and the row is
          // skipped. rowsCached still counts it, so the count covers every row visited.
          if (continueOnError) {
            output.append("Failed to cache row [").append(rowsCached + 1).append("] ")
                .append(ErrorCodeException.messageOf(e))
                .append(System.getProperty("line.separator"));
            hasNext = reader.moveNext();
          } else {
            throw e;
          }
        }
        rowsCached++;
      }
      // Collected row errors are raised together after the loop, which marks the whole cache
      // operation as failed.
      if (output.length() > 0) {
        throw new Exception(output.toString());
      }
      success = true;

      rowCount[0] = rowsCached;
    }
    catch (Exception e) {
      // When rows were already cached and cacheRows is set, the count is appended to the message.
      // Three cached rows add " Cache update affected: 3.".
      if (rowsCached > 0 && stmt.cacheRows) {
        e = new Exception(ErrorCodeException.messageOf(e) + " Cache update affected: "
            + rowsCached + ".");
      }
      this.context.log("Cache failed: " + ErrorCodeException.messageOf(e),
                      0);
      success = false;

      throw e;
    } finally {
      // The change set and caching session are always closed with the outcome.
      if (captureChanges) {
        this.context.endChangeSet(tableName, success);
      }

      temp.endCaching(success);

      // On failure, a started batch processor is rolled back, its temp table is dropped if it
      // succeeded, and it is closed. On success in batch mode the merge is committed instead.
      if (!success) {
        if (temp.replicator != null &&
            temp.replicator.started) {
          temp.replicator.rollback();

          if (temp.replicator.succeeded) {
            temp.replicator.dropTable(temp.replicator.tempTable);
          }

          temp.replicator.close();
        }
      }
      else {
        if (isBatchMode && temp.replicator != null) {
          temp.replicator.commitMerge();
        }
      }
      // The original data reader is restored and the source reader closed whatever the outcome.
      this.context.dataReader = backup;
      reader.close();
    }

    return JdbcObjectFactory.newEmptyResultSet();
  }

  /**
   * Commands without a statement never qualify. Otherwise the table name decides.
   */
  private boolean isCacheable(NameUtils command) {
    if (command.statement == null) {
      return false;
    }

    return MetadataRows.isCacheName(command.statement.defaultTable);
  }

  /**
   * Commands without a statement never qualify. Otherwise the table name decides whether it
   * belongs to the temp database.
   */
  private boolean isScriptInfoCommand(NameUtils command) {
    if (command.statement == null) {
      return false;
    }
    return MetadataRows.isTempName(command.statement.defaultTable);
  }

  /**
   * Runs on the cache store without creating missing tables, and fails when no cache store is
   * configured.
   */
  private QueryResult executeOnCache(NameUtils command, int commandType,
      List<Parameter> parameters, int[] rowCount) throws Exception {
    CacheDatabase database = this.context.cacheStore;

    if (database == null) {
      throw Messages
          .createException("ExecutionException",
                  "Cannot execute command: Cache has not been configured.",
                  new Object[0]);
    }

    return executeOnConnection(database, command, commandType, parameters, rowCount, false);
  }

  /**
   * When MemoryTempDB is off (the default), the context's temp database is used, created on
   * demand, and missing tables are created first. When it is on, the command runs through the
   * context's transaction state.
   */
  private QueryResult executeOnTempDb(NameUtils command, int commandType,
      List<Parameter> parameters, int[] rowCount) throws Exception {

    if (!Settings.values.getBoolean("MemoryTempDB", false)) {

      CacheDatabase database = this.context.tempDatabase;

      if (database == null) {
        database = this.context.createTempDatabase();
      }

      return executeOnConnection(database, command, commandType, parameters, rowCount, true);
    }
    return executeOnDb(this.context.transactionState, command, commandType, parameters, rowCount);
  }

  /**
   * Rewrites the command's table name to its base name before running it. Only update results set
   * an affected count; row results leave it at -1.
   */
  private QueryResult executeOnDb(TransactionState transactionState, NameUtils command,
      int commandType, List<Parameter> parameters, int[] rowCount) throws Exception {
    rowCount[0] = -1;

    String tableName = normalizeName(command.statement.defaultTable);
    command.statement.defaultTable = tableName;

    QueryResult reader = transactionState.run(command, parameters);
    if (reader instanceof UpdateResult) {
      rowCount[0] = reader.getRecordsAffected();
    }
    return reader;
  }

  /**
   * Normalises the table name in place and turns inline literal values into parameters. The SQL is
   * translated for the target database, which is then opened. When ensureTable is set, a missing
   * table is created from a schema-only cache of the source. Row-returning commands keep the
   * connection open inside the result; updates release it after storing the count.
   */
  public QueryResult executeOnConnection(CacheDatabase cacheDb, NameUtils command,
      int commandType, List<Parameter> parameters, int[] rowCount,
      boolean ensureTable) throws Exception {
    rowCount[0] = -1;

    String tableName = normalizeName(command.statement.defaultTable);
    command.statement.defaultTable = tableName;

    prepareParameters(command, parameters);

    String text = cacheDb.translateQuery(NameUtils.parse(command.getSqlText()));

    cacheDb.openConnection();

    try {
      // a CREATE TABLE makes its table itself
      if (ensureTable && command.getCreateTable() == null) {
        if (tableName.equalsIgnoreCase("LastResultInfo") && !cacheDb.tableExists(tableName)) {
          if (command.getLastResults() == null) {
            throw Messages
                .createException("ExecutionException",
                        "There are no results to retrieve from the last results table.",
                        new Object[0]);
          }
        } else if (!cacheDb.tableExists(tableName) && command.getSchemaOnly() == null
            && command.getLastResults() == null) {

          // Without flexibleschema, a missing table is created by caching the source table's
          // schema only, with a fresh parameter list and a count array that is discarded.
          if (!Settings.values.getFlag("flexibleschema")) {

            String cacheCommand = "CACHE SCHEMA ONLY SELECT * FROM [" + tableName
                + "]";

            try {
              executeCachedUpdate(cacheDb, NameUtils.parse(cacheCommand), new ArrayList<Parameter>(), new int[1], false);
            } catch (Exception e) {
              this.context.log("Executed query: " + cacheCommand + ". ",
                              0);
              this.context.log("Temp database failed: " + ErrorCodeException.messageOf(e)
                  + ".", 0);
              throw Messages.createException(
                                    "ExecutionException",
                                    "Unable to create the table in the temp database. Detail: {0}",
                                    new Object[] { ErrorCodeException.messageOf(e) });
            }
          } else
          {
            if (command.getCreateTable() != null) {
              // Create the table from the command's columns.
              StringBuilder createSql = new StringBuilder();

              CacheConnector connection = cacheDb.getConnection();

              createSql.append("CREATE TABLE ").append(connection.quote(tableName)).append(" (");
              boolean first = true;
              for (Column col : command.getCreateTable().columns) {
                if (!first) {
                  createSql.append(", ");
                }

                String name = col.name;
                String type = col.token.type == TokenType.Number ? "double" : "text";
                createSql.append(connection.quote(name)).append(" ").append(type);
                first = false;
              }

              createSql.append(")");
              cacheDb.executeUpdate(createSql.toString(), new ArrayList<Parameter>());
            }
          }
        }
      }

      // Passthrough and row-returning commands keep the connection for the returned result set.
      // Updates release it once the count is stored.
      if (shouldUseCache(command, this.context)) {
        ResultSet reader = cacheDb.executeQuery(text, commandType, parameters);

        return JdbcObjectFactory.newCacheResultSet(cacheDb, reader);
      } else {
        int rows = cacheDb.executeUpdate(text, parameters);

        rowCount[0] = rows;
        cacheDb.releaseConnection();
        return JdbcObjectFactory.newEmptyResultSet();
      }
    } catch (Exception e) {
      // The translated text is logged, and the prefix tells temp-database failures from cache
      // failures. The connection is released before the wrapped error is thrown.
      this.context.log("Executed query: " + text + ". ", 0);

      String prefix = ensureTable ? "Temp database failed: " : "Cache failed: ";
      this.context.log(prefix + ErrorCodeException.messageOf(e) + ".",
                      0);

      cacheDb.releaseConnection();
      throw ErrorFactory.create(e);
    }
  }

  /**
   * Appends the smallest number from columnIndex up that is not already taken. For "param" at
   * index 2 with "param2" already used, the result is "param3".
   */
  private String uniqueName(String name, List<String> parameterNames, int columnIndex) {
    int count = columnIndex;
    while (parameterNames.contains(name + count)) {
      count++;
    }
    return name + count;
  }

  private void prepareParameters(NameUtils command, List<Parameter> parameters) throws Exception {
    SqlSelect spec = null;

    if (command.getDelete() != null) {
      spec = command.getDelete();
    } else if (command.getUpdate() != null) {
      spec = command.getUpdate();
    }

    List<String> parameterNames = new ArrayList<String>();

    if (spec != null) {
      for (int i = 0; i < parameters.size(); i++) {
        parameterNames.add(parameters.get(i).name);
      }
      if (spec.columns.size() > spec.getParameterValues().size()) {

        // Column types come from the table's schema. When a column is absent or has no DataType,
        // its type stays "string" and its text is passed unchanged.
        List<ColumnInfo> columns = this.context.getAdoNetSchema(spec.defaultTable);

        for (int i = 0; i < spec.columns.size(); i++) {
          if (!spec.columns.get(i).value.hasExpression() && !spec.columns.get(i).value.isParameter()) {
            String type = "string";
            String column = spec.columns.get(i).name;
            for (ColumnInfo row : columns) {

              if (!column.equalsIgnoreCase(row.getString("ColumnName"))) {
                continue;
              }

              if (!StringUtils.isEmpty(row.getString("DataType"))) {
                type = row.getString("DataType");
              }

              break;
            }

            Object value = spec.columns.get(i).value.text;

            if (spec.columns.get(i).value.type != TokenType.Null) {
              if (!StringUtils.isEmpty(spec.columns.get(i).value.text)
                  && (type.equals("datetime") || type.equals("date"))) {
                value = DateFormatter.parse(spec.columns.get(i).value.text).toSqlFormat();
              }

              String paramName = uniqueName("param", parameterNames, i);
              Parameter newParam = new Parameter(paramName, value);

              if (!StringUtils.isEmpty(spec.columns.get(i).value.text)
                  && (type.equals("datetime") || type.equals("date"))) {
                newParam.type = "datetime";
              }

              parameters.add(newParam);
              parameterNames.add(paramName);
              spec.columns.get(i).value.text = "@" + paramName;
              spec.columns.get(i).value.type = TokenType.Identifier;
            }
          }
        }
      }
    }
  }

  /**
   * Commands already on cache names pass through unchanged. Otherwise the current command's
   * statement is copied, renamed to its cache name and re-parsed; the argument's own statement is
   * not used.
   */
  private NameUtils rewriteCommand(NameUtils command) throws Exception {
    if (isCacheable(command)) {
      return command;
    }

    if (this.currentCommand.statement == null) {
      throw Messages.createException("ExecutionException",
                            "Nontext commands cannot be executed in the cache.",
                            new Object[0]);
    }

    SqlSelect spec = this.currentCommand.statement.copy();
    spec.defaultTable = MetadataRows.toCacheName(spec.defaultTable);

    return NameUtils.parse(spec.toSql());
  }

  /**
   * Uses the cache store under AutoCache, otherwise a new database built from the cache driver and
   * connection string, and makes it the context's metadata store. Its affected count goes to a
   * local array, so the caller's row count stays -1.
   */
  private QueryResult executeCacheTruncate() throws Exception {
    CacheDatabase tempDb = null;

    if (shouldCache()) {
      tempDb = this.context.cacheStore;
    } else {
      tempDb = new CacheDatabase(this.context.getCacheDriver(), this.context
          .getCacheConnectionString());
    }
    tempDb.logger = this.context;

    if (this.context.getVerbosity() > 10) {
      // Above verbosity 10, the connection is kept rather than released when closed.
      tempDb.releaseOnClose = false;
    }
    this.context.metadataStore = tempDb;

    NameUtils cacheCommand = NameUtils.parse("CACHE WITH TRUNCATE "
        + this.currentCommand.getTruncate().defaultTable);
    int[] affected = new int[] { 0 };

    return executeCachedUpdate(tempDb, cacheCommand, this.parameters != null ? this.parameters
        : new ArrayList<Parameter>(), affected, false);
  }

  /**
   * Chooses the cache store when offline or under AutoCache, and otherwise the metadata store,
   * falling back to the cache store. The stored table query runs and a cache result set is
   * returned. Schema-row lookup errors are ignored; other failures release the connection and are
   * rethrown wrapped.
   */
  private QueryResult executeFromTable(int commandType, List<Parameter> params, int[] rowCount)
      throws Exception {
    // Create a default connection to the cache.
    CacheDatabase tempDb = null;

    if (usesTempOnly() || shouldCache()) {
      tempDb = this.context.cacheStore;
    } else {
      tempDb = this.context.metadataStore != null ? this.context.metadataStore : this.context.cacheStore;
    }

    try {
      tempDb.openConnection();

      String tableName = this.currentCommand.getFromTable().name;
      ResultSet rs = tempDb.executeQuery(this.currentCommand.getFromTable().tableName, 0,
                                       this.parameters);
      List<Record> schema = new ArrayList<Record>();

      try {
        this.context.getSchemaRows(tableName);
      } catch (Exception e) {
      }
      return JdbcObjectFactory.newCacheResultSet(tempDb, rs);
    } catch (Exception e) {
      tempDb.releaseConnection();
      throw ErrorFactory.create(e);
    }
  }

  /**
   * Temp-only execution is the same as the connection being offline.
   */
  private boolean usesTempOnly() {
    return this.context.isOffline();
  }

  /**
   * Opens the cache writer and syncs the cache tables before querying the stored metadata table.
   * The result's metadata is marked unreliable. On failure the six system tables are dropped,
   * ignoring errors, and the wrapped error is rethrown.
   */
  private QueryResult executeMetadata() throws Exception {
    CacheDatabase cacheWriter = this.context.cacheWriter;

    try {
      // Make sure the connection is opened.
      cacheWriter.openConnection();

      this.context.syncCacheTables();

      if (cacheWriter != null) {
        QueryResult reader =
            JdbcObjectFactory.newCacheResultSet(
                                     cacheWriter,
                                     cacheWriter.executeQuery(this.currentCommand.getMetadata().tableName,
                                                              0,
                                                              this.parameters));
        reader.setMetaDataIsReliable(false);
        return reader;
      }
    } catch (Exception e) {
      String[] tableNames = new String[] { "asys_tables", "asys_tablecolumns",
          "asys_procedures", "asys_procedureparameters", "asys_constraints",
          "asys_constraintcolumns"
      };

      for (int i = 0; i < tableNames.length; i++) {
        try {
          cacheWriter.dropTable(tableNames[i]);
        } catch (Exception ex) {
        }
      }
      cacheWriter.releaseConnection();
      throw ErrorFactory.create(e);
    }

    return JdbcObjectFactory.newEmptyResultSet();
  }

  /**
   * Passthrough always counts as row-returning. Otherwise only SELECT, schema-query, metadata and
   * FROM TABLE commands do, and everything else is treated as an update.
   */
  private boolean shouldUseCache(NameUtils command, MetadataConnection conn) {
    if (conn.isQueryPassthrough()) {
      return true;
    }
    return command.getSelect() != null ||
      command.getSchemaQuery() != null || command.getMetadata() != null ||
      command.getFromTable() != null;
  }

  /**
   * Records the command and table, installs a fresh data reader handler, then reads columns from
   * the ADO.NET schema or from script info depending on the resolved source. Any other source
   * returns null.
   */
  public List<ColumnInfo> getColumns(NameUtils command) throws Exception {
    List<ColumnInfo> columns = null;
    this.currentCommand = command;
    this.tableName = command.statement.defaultTable;

    // Get the table's schema.
    SchemaRegistry bundle = this.context.getSchemaProvider();
    MetadataSource source = MetadataRows.resolveMetadataSource(this.context
        .getAccessFolder(), bundle, this.tableName);

    this.context.dataReader = new QueryCallHandler(this.commandType, this.currentCommand, this.parameters,
                                           this.context);

    if (source == MetadataSource.FROM_COLUMNS) {
      columns = this.context.getAdoNetSchema(tableName);
    } else if (source == MetadataSource.FROM_SCRIPTINFO) {
      columns = this.context.getColumns(tableName);
    } 

    return columns;
  }

  /**
   * Follows the same steps as `getColumns`, except that the FROM_COLUMNS source reads the schema
   * of kind ADO_NET_SCHEMA.
   */
  public List<ColumnInfo> getSchemaColumns(NameUtils command) throws Exception {
    List<ColumnInfo> columns = null;
    this.currentCommand = command;
    this.tableName = command.statement.defaultTable;

    // Get the table's schema.
    SchemaRegistry bundle = this.context.getSchemaProvider();
    MetadataSource source = MetadataRows.resolveMetadataSource(this.context
        .getAccessFolder(), bundle, this.tableName);

    this.context.dataReader = new QueryCallHandler(this.commandType, this.currentCommand, this.parameters,
                                           this.context);

    if (source == MetadataSource.FROM_COLUMNS) {
      columns = this.context.getSchemaForType(tableName, SchemaType.Kind.ADO_NET_SCHEMA);
    } else if (source == MetadataSource.FROM_SCRIPTINFO) {
      columns = this.context.getColumns(tableName);
    }

    return columns;
  }

  private String normalizeName(String name) {
    return MetadataRows.toBaseTableName(name);
  }

  /**
   * Leaves planning and execution of dual and sys_ queries to the context.
   */
  private QueryResult executeCachedCommand() throws Exception {
    return this.context.planQuery(this.currentCommand, this.parameters);
  }

  /**
   * "dual" qualifies only when IncludeDualTable is true (default false). Any SELECT whose table
   * starts with "sys_" qualifies regardless, so "SYS_TABLES" returns true. Non-SELECT commands
   * never do.
   */
  public static boolean isDualOrSystemTable(MetadataConnection conn, NameUtils command) {
    if (conn.getBooleanProperty("IncludeDualTable", false) && command.getSelect() != null &&
        command.getSelect().defaultTable.toLowerCase().equals("dual")) {
        return true;
    }

    if (command.getSelect() != null) {
      return command.getSelect().defaultTable.toLowerCase().startsWith("sys_");
    }
    return false;
  }

}
