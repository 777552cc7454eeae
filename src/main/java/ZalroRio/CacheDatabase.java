/*
 * Caches rows in a database table reached through a CacheConnector, keeping that table's schema in
 * step with a KeyInfo definition and writing each row by looking it up and then merging or
 * inserting it. A caller runs beginCaching first, which opens a reference-counted connection,
 * creates or alters the table, turns off auto-commit and sets tableName, which marks the change
 * set as active. Record methods such as cacheAndAdvance, cacheRecord, insertRecord and
 * updateRecord then use the shared statementBuilder, and endCaching commits or rolls back and
 * releases the connection. With useTempTable and a replicator, rows go to a "_TEMP" table, in
 * batches when the replicator supports them. Separate methods create and fill the asys_* tables,
 * which describe tables, columns, procedures and primary-key constraints.
 */
package ZalroRio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-caching-run state (table, definition, listener, transaction counter), so only one
 * caching run can be active per instance at a time.
 */
public class CacheDatabase
  {
    /**
     * Target table of the active change set; a non-empty value is what assertNotInChangeSet
     * requires before rows are written, and the non-temp branch of endCaching clears it.
     */
    public String tableName;
    /**
     * Set by beginCaching to tableName + "_TEMP" only when useTempTable is on and a replicator is
     * attached.
     */
    private String tempTableName;
    /**
     * Counts nested openConnection calls still waiting for their releaseConnection; the connection
     * is closed when it drops to zero or below.
     */
    private int connectionDepth;
    /**
     * When true, releaseConnection never closes the connection, so only closeConnection does.
     */
    private boolean keepOpen;
    private int timeout;
    /**
     * Checked together with keepOpen in closeConnection.
     */
    public boolean releaseOnClose;
    public CacheLogger logger;
    public ArrayList<String> names;
    /**
     * Log levels passed to log(); a bare 4 elsewhere in the code is the debug level and 2 the info
     * level.
     */
    static final int LEVEL_WARNING = 1;
    static final int LEVEL_INFO = 2;
    static final int LEVEL_DEBUG = 4;
    /**
     * Column names per table, keyed by the upper-cased table name so lookups ignore case; nothing
     * in this class removes entries.
     */
    private Hashtable<String, List<String>> tableColumnCache;
    /**
     * True between beginCaching and endCaching; a second beginCaching while it is set throws.
     */
    private boolean caching;
    private ChangeListener listener;
    private CacheOptions options;
    KeyInfo tableDefinition;
    /**
     * Records written since the last intermediate commit, compared against the options'
     * transaction size in commitIfNeeded.
     */
    private int transactionCount;
    /**
     * When true, beginCaching leaves auto-commit alone, endCaching neither commits nor rolls back,
     * and commitIfNeeded does nothing.
     */
    boolean detached;
    /**
     * When set and useTempTable is on, rows are sent to the "_TEMP" table through this object
     * instead of being merged one by one.
     */
    public BatchProcessor replicator;
    /**
     * Set from the cacheColumnsOnly flag of beginCache; it selects the temp-table and batch path
     * in cacheAndAdvance, getActiveTableName and endCaching.
     */
    public boolean useTempTable;
    private String connectionLabel;
    /**
     * Static, so schema changes in addColumnOrWarn and dropTable are serialized across every
     * instance in the JVM, not only within this one.
     */
    private static final Object lock = new Object();
    /**
     * Builds the prepared insert, update, lookup and merge statements and exposes the parameters
     * of the one built last; it is rebuilt on each beginCaching.
     */
    private CacheStatementBuilder statementBuilder;
    private CacheConnector connection;
    
    /**
     * Copied from beginCaching's deferredMode flag; when true, endCaching commits even if
     * endCachingOnly is false.
     */
    private boolean deferred;
    static final int CHANGE_INSERT = 1;
    static final int CHANGE_UPDATE = 2;
    static final int CHANGE_DELETE = 3;
    static final int CHANGE_MERGE = 4;
    
    

    
    /**
     * Convenience form that uses the Generic driver type and default options.
     */
    public CacheDatabase(String driver, String connectionString) throws Exception
      {
        this(driver, connectionString, DriverType.Generic, new CacheOptions());
      }
    
    
    
    /**
     * Validates the driver and connection string and builds the connector, but opens nothing; the
     * first openConnection call opens the database.
     */
    public CacheDatabase(String driver, String connectionString, DriverType driverType, CacheOptions options) throws Exception
      {
        this.tableName = null;
        this.tempTableName = null;
        this.connectionDepth = 0;
        this.keepOpen = false;
        this.timeout = 5000;
        this.releaseOnClose = true;
        this.tableColumnCache = new Hashtable<String, List<String>>();
        // Placeholder until applyOptions replaces it with the caller's options once the connector
        // exists.
        this.options = new CacheOptions();
        this.transactionCount = 0;
        this.detached = false;
        this.useTempTable = false;
        // A null or empty driver or connection string fails here with a CacheException naming the
        // property to set.
        if (driver != null && driver.length() > 0 )
          if( connectionString != null && connectionString.length() > 0 )
            {
              // The connector has to exist before applyOptions, because applyOptions writes
              // settings into its dialect.
              this.connection = new CacheConnector(driver, connectionString, driverType, options);
              this.applyOptions(options);
              this.statementBuilder = new CacheStatementBuilder(this);
            }
          else
            throw Messages.createException("CacheException", "The connection string to the cache was not configured. Set this with the CacheConnection property.", new Object[0]);
        else
          throw Messages.createException("CacheException", "No driver for the cache database was configured. Set this with the CacheDriver property.", new Object[0]);
      }

    /**
     * Records the cacheColumnsOnly flag in useTempTable before beginCaching, which reads that flag
     * to choose between the temp-table path and plain transactional writes; cacheMissingColumns
     * becomes beginCaching's deferredMode.
     */
    public void beginCache(String tableName, KeyInfo tableDef, boolean columnMatch, boolean cacheMissingColumns, ChangeListener listener, boolean cacheColumnsOnly) throws Exception
      {
        this.useTempTable = cacheColumnsOnly;
 	    this.beginCaching(tableName, tableDef, columnMatch, cacheMissingColumns, listener);
      }

    /**
     * Starts a change set: the connection opened here stays open until endCaching releases it, so
     * the nested open/release pairs in schema and record methods never close it mid-run.
     */
    public void beginCaching(String tableName, KeyInfo tableDef, boolean columnMatch, boolean deferredMode, ChangeListener listener) throws Exception
      {
        // Rejects nested runs, because the listener, tableDefinition and statementBuilder fields
        // hold only one run's state.
        if (this.caching)
          throw Messages.createException("CacheException", "Cannot cache until the previous caching operation has completed.", new Object[0]);
         
        this.tableName = tableName;
        this.listener  = listener;
        // Raises connectionDepth to at least 1, so that later helpers drop back to this level
        // instead of closing the connection.
        this.openConnection();
        // Creates the table if it is missing or reconciles its columns; on the reconcile path a
        // schema the table cannot take fails here before any row is written.
        this.ensureTableExists(tableName, tableDef, columnMatch);
        // Loaded after the schema step, so a first load sees columns that step has just added; a
        // table already in the cache keeps its earlier list.
        this.loadTableColumns(tableName);
        // Auto-commit is turned off only for the non-temp path, so rows stay uncommitted until
        // commitIfNeeded or endCaching commits or rolls them back.
        if(!this.useTempTable )
          if (this.detached == false)
              this.connection.setAutoCommit(false);
        // The caching flag is set only after the schema work succeeds, so a failure above leaves
        // the instance free for another beginCaching.
        this.caching = true;
        // A fresh builder replaces the one from the constructor or the previous run.
        this.statementBuilder  = new CacheStatementBuilder(this);
        this.tableDefinition = tableDef;
        // endCaching reads this flag to decide between commit and rollback.
        this.deferred = deferredMode;
        // Rows go to a separate "_TEMP" table when a replicator is attached
        if( this.useTempTable && this.replicator != null )
           {
             // For example, table "Orders" gives the temp table "Orders_TEMP".
             this.tempTableName = tableName + "_TEMP";
             // A "_TEMP" table that already exists is handed to the replicator first, with
             // batching off and succeeded false, and commitMerge is called before the table is
             // ensured again.
             if (tableExists(this.tempTableName))
               {
                 this.replicator.initialize(this,false);
                 this.replicator.supportsBatch = false;
                 this.replicator.succeeded = false;
                 this.replicator.commitMerge();
               }
               // Uses the same definition as the main table, so both tables get the same columns.
               this.ensureTableExists(this.tempTableName, tableDef, columnMatch);
               // Initialized again with true, after the temp table exists.
               this.replicator.initialize(this,true);
            }
      }

    /**
     * Reads the column names from the connector only on a miss, so each table is queried once per
     * instance no matter how its name is cased.
     */
    private void loadTableColumns(String tableName) throws SQLException
      {
        // "orders" and "ORDERS" both hit the entry stored under "ORDERS".
        if (this.tableColumnCache.containsKey(tableName.toUpperCase()))
          return;
        String[] columns = this.connection.getColumnNames(tableName);
        List list = new ArrayList();
        String[] sary = columns;
        for(String s: sary)
          list.add(s);
        // Stored under the upper-cased name to match the containsKey check above and
        // getTableColumns.
        this.tableColumnCache.put(tableName.toUpperCase(), list);
      }

    /**
     * Loads the cache on demand and returns the stored list itself, so changes a caller makes to
     * it change the cache too.
     */
    public List<String> getTableColumns(String tableName) throws SQLException
      {
        this.loadTableColumns(tableName);
        String key = tableName.toUpperCase();
        List<String> list;
        if (this.tableColumnCache.containsKey(key))
          list = this.tableColumnCache.get(key);
        else
          list = new ArrayList();
        // The empty-list branch is reached only if loading stored nothing under the key; a failed
        // column read throws SQLException before that.
        return list;
      }

    /**
     * Copies the date-time flags into the dialect only when the options mark them as set, leaving
     * the dialect defaults in place otherwise; the dialect options are always replaced.
     */
    void applyOptions(CacheOptions option)
      {
        this.options = option;
        // Option flag 1 carries the auto-update date-time setting and flag 2, below, the
        // auto-create date-time setting.
        if (this.options.isSet(1))
          {
            boolean autoUpdateDateTime = this.options.isAutoUpdateDateTime();
            this.connection.getDialect().getDateTimeSettings().setAutoUpdateDateTime(autoUpdateDateTime);
          }
        if (this.options.isSet(2))
          {
            boolean autoCreateDateTime = this.options.isAutoCreateDateTime();
            this.connection.getDialect().getDateTimeSettings().setAutoCreateDateTime(autoCreateDateTime);
          }
        // Runs on every call, whether or not either flag is set.
        this.connection.getDialect().setOptions(this.options.getDialectOptions());
      }

    CacheOptions getOptions()
      {
        return this.options;
      }

    /**
     * Writers should use this name: it is the "_TEMP" table only while both useTempTable and
     * replicator are set, and the main table otherwise.
     */
    public String getActiveTableName()
      {
        String value;
        if (this.useTempTable && this.replicator != null )
          value = this.tempTableName;
        else 
          value = this.tableName;
        return value;
      }

    /**
     * Ends a change set: on the temp-table path it only flushes the replicator's pending batch,
     * otherwise it commits when endCachingOnly or deferred is set and rolls back otherwise; both
     * paths then reset the run state and release beginCaching's connection.
     */
    public void endCaching(boolean endCachingOnly) throws Exception
      {
        try
          {
            // This branch leaves tableName set and does not commit or roll back.
            if (this.useTempTable && this.replicator != null )
              this.replicator.flushBatch();
            else 
              {
                // Cleared first, so record methods fail their change-set check even if the commit
                // or rollback below throws.
                this.tableName = null;
                // Nothing happens here when no run is active or the instance is detached, because
                // auto-commit was never turned off in those cases.
                if (this.caching && !this.detached )
                  if (endCachingOnly || this.deferred)
                    this.connection.commit();
                  else
                    this.connection.rollback();
              }
          }
        finally
          {
            // A builder that fails to close must not stop the state reset and the connection
            // release below, so its exceptions are dropped.
            if (this.statementBuilder != null)
              try
                {
                  this.statementBuilder.close();
                }
              catch (Exception e)
                {
                }
            this.caching = false;
            this.tableDefinition = null;
            this.listener = null;
            // Matches the openConnection in beginCaching; the connection closes here once the
            // depth reaches zero.
            this.releaseConnection();
          }
      }

    /**
     * Reference-counted open: only the first call while the connection is closed opens it and logs
     * its label; every call adds one to connectionDepth.
     */
    public void openConnection() throws SQLException
      {
        // A connection closed from outside resets the count to zero before the increment, so a
        // stale depth cannot keep it from closing later.
        if (this.connection.isClosed())
          {
            this.connection.open();
            this.connectionLabel = this.connection.getDialect().getName() + "[" + StringUtils.toDisplayString(this.connection.getConnectionString()) + "]";
            this.log(StringUtils.format("Opening connection: {0}.", new String[]
              {this.connectionLabel}), 4);
            // For example, open on a closed connection gives depth 1, and a nested open on the
            // open connection gives depth 2.
            this.connectionDepth = 0;
          }
        // Every openConnection must be matched by exactly one releaseConnection, or the connection
        // stays open past the run.
        ++this.connectionDepth;
      }

    /**
     * Subtracts one from the depth and closes the connection when it falls to zero or below; with
     * keepOpen set, or on an already-closed connection, the depth is not changed.
     */
    public void releaseConnection() throws SQLException
      {
        // Starting from depth 2, the first release leaves the connection open at 1 and the second
        // closes it.
        if (!this.connection.isClosed())
          if (!this.keepOpen)
            if (--this.connectionDepth <= 0)
              {
                this.connection.close();
                this.log(StringUtils.format("Releasing connection: {0}.", new String[]
                  {this.connectionLabel}), 4);
              }
      }

    /**
     * Closes the connection at once whatever the depth, resetting connectionDepth to 0 so later
     * releases do nothing until openConnection runs again.
     */
    public void closeConnection() throws SQLException
      {
        if (this.connection != null)
          if( !this.connection.isClosed() )
            {
              this.log(Messages.format("Closing connection: {0}.", new String[]
              {this.connectionLabel}), LEVEL_INFO);
              // Reset before closing, because pending releases of outer callers must not push the
              // count below zero.
              this.connectionDepth = 0;
              this.connection.close();
              if (this.keepOpen && this.releaseOnClose)
                {
                }
            }
      }

    /**
     * Package-level access to the connector for code that needs its dialect or driver.
     */
    CacheConnector getConnection()
    {
        return this.connection;
    }

    /**
     * Runs a parameterized query, logging it at info level, and returns the connector's current
     * result set.
     */
    public ResultSet executeQuery(String query, int cursorBehavior, List<Parameter> p) throws Exception
      {
        return this.executeQueryWithMode(query, cursorBehavior, p, LEVEL_INFO);
      }

    /**
     * mode is the log level given to describeQuery's text; tableExists and compareSchemaDiff pass
     * LEVEL_DEBUG to keep their probe queries quiet.
     */
    public ResultSet executeQueryWithMode(String query, int cursorBehavior, List<Parameter> p, int mode) throws Exception
      {
        List bindings = this.toBoundParams(p);
        return this.runQuery(query, cursorBehavior, bindings, mode);
      }

    /**
     * The result set belongs to the connector and is replaced by its next query, so callers must
     * read it before running another.
     */
    private ResultSet runQuery(String query, int cursorBehavior, List<BoundParameter> bps, int mode) throws Exception
      {
        this.runBatchQuery(query, cursorBehavior, bps, mode);
        return this.connection.getResultSet();
      }

    /**
     * Differs from executeQuery by preparing through prepareQuery rather than prepare(query,
     * false), and by throwing a plain Exception when the connection is closed.
     */
    public ResultSet queryWithParams(String cql, int cursorBehavior, List<Parameter> p) throws Exception
      {
        List bindings = this.toBoundParams(p);
        this.log(this.describeQuery(cql, bindings), LEVEL_INFO);
        if (this.connection.isClosed())
          throw new Exception("You must first connect.");
        else
          {
            // The connection must already be open; this method, unlike the schema helpers, never
            // opens it.
            this.connection.prepareQuery(cql);
            this.connection.setCursorBehavior(cursorBehavior);
            Iterator it = bindings.iterator();
            while (it.hasNext())
              {
                BoundParameter bind = (BoundParameter)it.next();
                this.connection.addParameter(bind);
              }
            this.connection.executeQuery();
            return this.connection.getResultSet();
          }
      }

    /**
     * Runs a parameterized statement with debug-level logging and returns the connector's update
     * count.
     */
    public int executeUpdate(String sql, List<Parameter> p) throws Exception
      {
        List bindings = this.toBoundParams(p);
        return this.runUpdate(sql, bindings);
      }

    /**
     * Turns Parameter objects into BoundParameters, converting each type name to a java.sql.Types
     * code and keeping the parameter's name for log output.
     */
    private List<BoundParameter> toBoundParams(List<Parameter> p) throws Exception
      {
        List<BoundParameter> list = new ArrayList();
        // A null list gives an empty list, so the execution helpers can iterate without their own
        // null checks.
        if (p == null)
          return list;
        else
          {
            Iterator it = p.iterator();
            while (it.hasNext())
              {
                Parameter item = (Parameter)it.next();
                // For example, a parameter of type "xs:int" with value 5 becomes a BoundParameter
                // of type 4 (INTEGER) holding 5.
                BoundParameter val = new BoundParameter(this.sqlTypeOf(item.type), item.value);
                val.setName(item.name);
                list.add(val);
              }
            return list;
          }
      }

    // Maps a parameter type name to a java.sql.Types code.
    protected int sqlTypeOf(String p) throws SQLException
      {
        // A missing type name is bound as VARCHAR (12).
        if( p == null )
          return( 12 );
        // Lower-casing makes the match case-insensitive: "XS:DateTime" becomes "xs:datetime" and
        // maps to 93 (TIMESTAMP).
        String labelLowerCase = p.toLowerCase();
        if( labelLowerCase.equals( "int" ) ||
            labelLowerCase.equals( "xs:int" ) ||
            labelLowerCase.equals( "integer" ) ||
            labelLowerCase.equals( "xs:integer" ) ||
            labelLowerCase.equals( "int32" ) )
          return( 4 );
        else if( labelLowerCase.equals( "decimal" )  ||
                 labelLowerCase.equals( "xs:decimal" )  )
          return( 3 );
        else if( labelLowerCase.equals( "time" ) ||
                 labelLowerCase.equals( "xs:time" ) )
          return( 92 );
        else if( labelLowerCase.equals( "long" ) ||
                 labelLowerCase.equals( "xs:long" ) )
          return( -5 );
        else if( labelLowerCase.equals( "boolean" ) ||
                 labelLowerCase.equals( "xs:boolean" ) )
          return( -6 );
        else if( labelLowerCase.equals( "datetime" ) ||
                 labelLowerCase.equals( "xs:datetime" ) ||
                 labelLowerCase.equals( "date" ) ||
                 labelLowerCase.equals( "xs:date" ) )
          return( 93 );
        else if( labelLowerCase.equals( "double" ) ||
                labelLowerCase.equals( "xs:double" ) )
          return( 8 );
        else if( labelLowerCase.equals( "object" ) )
          return( 2000 );
        // Default to a string for unrecognized types
        return( 12 );
      }

    /**
     * Statement execution at debug level (4), the level used by every executeUpdate, DDL and
     * registration call.
     */
    private int runUpdate(String query, List<BoundParameter> bps) throws Exception
      {
        return this.runStatement(query, bps, 4);
      }

    /**
     * Prepares the SQL text on the connector, binds the parameters in list order, executes it as
     * an update and returns the update count.
     */
    private int runStatement(String query, List<BoundParameter> bps, int mode) throws Exception
      {
        this.log(this.describeQuery(query, bps), mode);
        if (this.connection.isClosed())
          throw Messages.createException("ExecuteException", "You must first connect.", new Object[0]);
        else
          {
            // A fresh prepare replaces any statement the connector held, including one set by
            // setStatement.
            this.connection.prepare(query, false);
            // A null list is allowed here and means no parameters, which the DDL and DROP calls
            // rely on.
            if (bps != null)
              {
                Iterator it = bps.iterator();
                while (it.hasNext())
                  {
                    BoundParameter bind = (BoundParameter)it.next();
                    this.connection.addParameter(bind);
                  }
              }
            this.connection.executeUpdate();
            return this.connection.getUpdateCount();
          }
      }

    /**
     * Same as runStatement but executes a statement the builder has already prepared; query is
     * used only for the log text.
     */
    private int runPrepared(PreparedStatement stmt, String query, List<BoundParameter> bps) throws Exception
      {
        this.log(this.describeQuery(query, bps), 4);
        if (this.connection.isClosed())
          throw Messages.createException("ExecuteException", "You must first connect.", new Object[0]);
        else
          {
            // Binding happens after the statement is handed to the connector, so addParameter
            // targets this statement.
            this.connection.setStatement(stmt);
            if (bps != null)
              {
                Iterator it = bps.iterator();
                while (it.hasNext())
                  {
                    BoundParameter bind = (BoundParameter)it.next();
                    this.connection.addParameter(bind);
                  }
              }
            this.connection.executeUpdate();
            return this.connection.getUpdateCount();
          }
      }

    /**
     * Executes a prepared statement as a query whose result stays on the connector for hasRow or
     * getResultSet; bps must not be null, because it is iterated without a check.
     */
    private void runPreparedBatch(PreparedStatement stmt, String query, int cursorBehavior, List<BoundParameter> bps, int mode) throws Exception
      {
        this.log(this.describeQuery(query, bps), mode);
        if (this.connection.isClosed())
          throw Messages.createException("ExecuteException", "You must first connect.", new Object[0]);
        else
          {
            this.connection.setStatement(stmt);
            this.connection.setCursorBehavior(cursorBehavior);
            // Parameters are bound in list order, which must match the placeholder order the
            // builder produced.
            Iterator it = bps.iterator();
            while (it.hasNext())
              {
                BoundParameter bind = (BoundParameter)it.next();
                this.connection.addParameter(bind);
              }
            this.connection.executeQuery();
          }
      }

    /**
     * Runs the builder's merge query at info level (2).
     */
    private void runPreparedQuery(PreparedStatement stmt, String query, int cursorBehavior, List<BoundParameter> bps) throws Exception
      {
        this.runPreparedBatch(stmt, query, cursorBehavior, bps, 2);
      }

    /**
     * Reports the update count of the connector's most recent statement.
     */
    public int getRowCount()
      {
        return this.connection.getUpdateCount();
      }

    /**
     * Query counterpart of runStatement; bps must not be null here, which toBoundParams guarantees
     * for the executeQuery paths.
     */
    private void runBatchQuery(String query, int cursorBehavior, List<BoundParameter> bps, int mode) throws Exception
      {
        this.log(this.describeQuery(query, bps), mode);
        if (this.connection.isClosed())
          throw Messages.createException("ExecuteException", "You must first connect.", new Object[0]);
        else
          {
            this.connection.prepare(query, false);
            this.connection.setCursorBehavior(cursorBehavior);
            Iterator it = bps.iterator();
            while (it.hasNext())
              {
                BoundParameter bind = (BoundParameter)it.next();
                this.connection.addParameter(bind);
              }
            this.connection.executeQuery();
          }
      }

    /**
     * Builds the log line for a statement; for two parameters, the first unnamed with value 7 and
     * the second named "id" with a null value, the arguments part reads "p1='7',id='NULL'".
     */
    private String describeQuery(String query, List<BoundParameter> bps)
      {
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.format("Executing cache query: [{0}] ", new Object[]
          {query}));
        if (bps != null && bps.size() > 0)
          {
            StringBuffer argSb = new StringBuffer();
            boolean first = true;
            // The index starts at 1 so unnamed parameters get the same 1-based position that JDBC
            // placeholders use.
            for (int i = 1; i <= bps.size(); ++i)
              {
                if (!first)
                  argSb.append(",");
                BoundParameter bind = (BoundParameter)bps.get(i - 1);
                // Only parameters without a name fall back to the positional label.
                String id = bind.getName() == null ? "p" + i : bind.getName();
                String val = bind.getValue() == null ? "NULL" : bind.getValue().toString();
                argSb.append(id).append("=").append("'").append(val).append("'");
                first = false;
              }
            sb.append(Messages.format("Args: [{0}]", new Object[]
              {argSb.toString()}));
          }
        return sb.toString();
      }

    /**
     * Does nothing when the definition's settings name a cache table; otherwise creates a missing
     * table or reconciles an existing one with the definition.
     */
    private void ensureTable(String name, KeyInfo tableDef, boolean useModifiedColumns, boolean alwaysAddKey) throws Exception
      {
        // alwaysAddKey reaches createTable as its withKey flag, and useModifiedColumns reaches
        // alterTable as its addOnly flag.
        if (tableDef.getSettings().getCacheTable() == null)
          if (!this.tableExists(name))
            this.createTable(name, tableDef, alwaysAddKey);
          else
            this.alterTable(name, tableDef, useModifiedColumns);
      }

    /**
     * Always asks for a primary key on tables it creates.
     */
    private void ensureTableExists(String name, KeyInfo tableDef, boolean useModifiedColumns) throws Exception
      {
        this.ensureTable(name, tableDef, useModifiedColumns, true);
      }

    /**
     * Checks the query against the comma-separated "replicatequeryindividualrecords" setting,
     * ignoring case; with the setting "a,B" the query "b" gives true.
     */
    public boolean isReplicatedQuery(String query)
      {
        boolean retVal = false;
        // An entry matches only as a whole, so a query that merely contains an entry does not
        // match.
        String[] sAry = StringUtils.split(Settings.instance.get("replicatequeryindividualrecords"), ",");
        for (String item : sAry)
          {
            if (StringUtils.equalsIgnoreCase(item, query))
              retVal = true;
          }
        return retVal;
      }

    /**
     * Probes for the table with a query that returns no rows; any exception, including a
     * connection failure, is read as "table does not exist".
     */
    public boolean tableExists(String tableName)
      {
        boolean retVal = false;
        ResultSet rs = null;
        try
          {
            this.openConnection();
            // WHERE 0=1 makes the probe return metadata only, so a large table costs no row
            // transfer.
            rs = this.executeQueryWithMode(this.getConnection().getDialect().translate(NameUtils.parse("SELECT * FROM [" + tableName + "] WHERE 0=1", true)), 0, (List)null, LEVEL_DEBUG);
            // Reached only when the query did not throw, which is the sole sign the table exists.
            retVal = true;
          }
        catch (Exception e)
          {
          }
        finally
          {
            // Release and close errors are dropped so the existence answer is still returned.
            try
              {
                this.releaseConnection();
              }
            catch (Exception e)
              {
              }
            if (rs != null)
              try
                {
                  rs.close();
                }
              catch (Exception e)
                {
                }
          }
        return retVal;
      }

    /**
     * Builds and runs CREATE TABLE from the definition's columns with connector-quoted names and
     * connector column types; the listener sees the DDL before it runs.
     */
    private void createTable(String tableName, KeyInfo tableDef, boolean withKey) throws Exception
      {
        this.openConnection();
        try
          {
            StringBuilder cSb = new StringBuilder();
            StringBuilder kSb = new StringBuilder();
            cSb.append("CREATE TABLE ").append(this.connection.quoteIdentifier(tableName)).append(" (");
            boolean first = true;
            // Columns appear in definition order; two columns, key "id" as INT and "name" as
            // VARCHAR, give roughly CREATE TABLE t (id INT, name VARCHAR, PRIMARY KEY (id)) with
            // connector quoting.
            for (ColumnDefinition col : tableDef.columns)
              {
                if (!first)
                  cSb.append(", ");
                String columName = col.getCacheName();
                String columType = this.connection.getColumnType(col);
                cSb.append(this.connection.quoteIdentifier(columName)).append(" ").append(columType);
                // Key columns are collected only when withKey is set; otherwise the table gets no
                // primary key.
                if (col.isKey() && withKey )
                  {
                    if (kSb.length() > 0)
                      kSb.append(", ");
                    kSb.append(this.connection.quoteIdentifier(columName));
                  } 
                first = false;
              }
            // The PRIMARY KEY clause also requires the primary-key option; with no key columns the
            // statement just closes with ")".
            if (kSb.length() > 0 && this.options.isPrimaryKeyEnabled())
              cSb.append(", PRIMARY KEY (").append(kSb).append("))");
            else
              cSb.append(")");
            // The listener gets change code 3 with the exact DDL text.
            this.notifyListener(3, cSb.toString());
            this.runStatement(cSb.toString(), new ArrayList(), LEVEL_INFO);
          }
        finally
          {
            this.releaseConnection();
          }

      }

    /**
     * Creates the table with its key columns as the primary key.
     */
    private void createTableWithKey(String tableName, KeyInfo tableDef) throws Exception
      {
        this.createTable(tableName, tableDef, true);
      }

    /**
     * Reconciles an existing table with the definition: added columns are created when addOnly is
     * set and the connector allows it, extra table columns are only reported to the listener, and
     * any failure is rethrown as an EnsureSchemaException.
     */
    private void alterTable(String tableName, KeyInfo ti, boolean addOnly) throws Exception
      {
        List<ColumnDefinition> added = new ArrayList<ColumnDefinition>();
        List<String> dropped = new ArrayList<String>();
        // Fills both lists from a single metadata probe of the table.
        this.compareSchemaDiff(tableName, ti, added, dropped);
        // A column that shows up in both lists under different letter case sends a possible-rename
        // notice (code 4) to the listener, once per added column.
        for (ColumnDefinition item : added)
          {
            for (String s : dropped)
              {
                if (item.getName().toLowerCase().equals(s.toLowerCase()))
                  {
                    this.notifyListener(4, "Possible renaming of columns was detected. Columns have been added and removed from the table. " + "Column: [" + item.getName() + "].");
                    break;
                  }
              }
          }
        try
          {
            Iterator colDef;
            // Without addOnly, or when the connector cannot add columns, any new column means the
            // cached table cannot take the data, so this throws.
            if (added.size() > 0)
              if (addOnly && this.connection.canAddColumns())
                {
                  colDef = added.iterator();
                  while (colDef.hasNext())
                    {
                      ColumnDefinition cd = (ColumnDefinition)colDef.next();
                      String colType = this.connection.getColumnType(cd);
                      this.addColumn(tableName, cd.getCacheName(), colType);
                    }
                }
              else
                throw Messages.createException("EnsureSchemaException", "Unable to cache data. The table schema has been modified.", new Object[0]);
            // dropColumn only notifies the listener, so table columns are never removed here.
            if (dropped.size() > 0 && this.connection.canDropColumns())
              {
                colDef = dropped.iterator();
                while (colDef.hasNext())
                  {
                    String droppedCol = (String)colDef.next();
                    this.dropColumn(tableName, droppedCol);
                  }
              }
          }
        catch (Exception e)
          {
            // Every failure inside the try, including the "schema has been modified" exception
            // above, reaches the caller as this message with the cause's text.
            throw Messages.createException("EnsureSchemaException", "Unable to alter the table schema. Error: {0}", new Object[]
              {StringUtils.getMessage(e)});
          }
      }

    /**
     * Returns 1 when the definition has columns the table lacks, -1 when the table only has extra
     * columns, and 0 when the names match.
     */
    int compareSchema(String tableName, KeyInfo ti) throws Exception
      {
        List added = new ArrayList();
        List dropped = new ArrayList();
        return this.compareSchemaDiff(tableName, ti, added, dropped);
      }

    /**
     * Fills the caller's lists without clearing them first; for a table with columns A and B and a
     * definition with B and C, C is added, A is dropped and the result is 1, because added columns
     * take precedence.
     */
    int compareSchemaDiff(String tableName, KeyInfo ti, List<ColumnDefinition> addedColumns, List<String> droppedColumns) throws Exception
      {
        this.openConnection();
        try
          {
            // WHERE 0=1 returns no rows, so only the result-set metadata is used.
            ResultSet rs = this.executeQueryWithMode("SELECT * FROM " + this.connection.quoteIdentifier(tableName) + " WHERE 0=1", 2, (List)null, LEVEL_DEBUG);
            List<String> cols = new ArrayList<String>();
            int count = rs.getMetaData().getColumnCount();
            int ak;
            for (ak = 1; ak <= count; ++ak)
              cols.add(rs.getMetaData().getColumnName(ak));
            ResultSetMetaData mmd = rs.getMetaData();
            // For each table column that matches a definition column by cache name, type and width
            // mismatches are logged as warnings only and never block caching.
            for (ak = 0; ak < count; ++ak)
              {
                String cacheTypeName = mmd.getColumnTypeName(ak + 1);
                String cacheColName = mmd.getColumnName(ak + 1);
                int cacheColWidth = mmd.getColumnDisplaySize(ak + 1);
                int cacheDataType = mmd.getColumnType(ak + 1);
                for (ColumnDefinition cd : ti.columns)
                  {
                    if (StringUtils.equalsIgnoreCase(cacheColName, cd.getCacheName()))
                      {
                        String providerTypeName = MetadataRows.sqlTypeName(cd.getSqlType());
                        int providerDataType = cd.getSqlType();
                        // Types are compared as java.sql.Types codes; the width check below runs
                        // only when the types already agree.
                        if (providerDataType != cacheDataType)
                          {
                            // The warning names the definition column and its type name from
                            // MetadataRows.
                            this.log(Messages.format("Column {0} datatype '{1}' does not match the datatype found in the cache.", cd.getName(), providerTypeName), 1);
                          }
                        else if (providerDataType == 12 && cacheColWidth < StringUtils.toInt(cd.getSize(), -1))
                          {
                            // Applies only to VARCHAR (12) columns narrower than the defined size;
                            // a size that does not parse gives -1, so such columns never warn.
                            this.log(Messages.format("Column {0} size ({1}) does not match the column size found in the cache ({2}).", cd.getName(), cd.getSize(), cacheColWidth), 1);
                          }
                      }
                  }
              }
            // Closed before the comparison loops, which need only the collected names.
            rs.close();
            // A definition column whose cache name matches no table column, ignoring case, goes on
            // the added list.
            for (ColumnDefinition cd : ti.columns)
              {
                String name = cd.getCacheName();
                boolean found = false;
                for (int i = 0;  i < cols.size(); ++i)
                  if (StringUtils.equalsIgnoreCase((String)cols.get(i), name))
                    {
                      found = true;
                      break;
                    }
                if (!found)
                  addedColumns.add(cd);
              }
            // A table column that matches no definition column, ignoring case, goes on the dropped
            // list.
            for (String col : cols)
              {
                boolean found = false;
                for (ColumnDefinition cd : ti.columns)
                  {
                    if (StringUtils.equalsIgnoreCase(col, cd.getCacheName()))
                      {
                        found = true;
                        break;
                      }
                  }
                if (!found)
                  droppedColumns.add(col);
              }
          }
        finally
          {
            this.releaseConnection();
          }
        // The lists are read after the connection is released, since only the in-memory results
        // are needed.
        if (addedColumns.size() > 0)
          return 1;
        else
          return droppedColumns.size() > 0 ? -1 : 0;
      }
    
    /**
     * Never issues a DROP; it only asks addColumnOrWarn to tell the listener the column stays in
     * the table.
     */
    private void dropColumn(String tableName, String colName) throws Exception
      {
        this.addColumnOrWarn(tableName, colName, (String)null, true);
      }


  /**
   * Adds one column of the given connector type through addColumnOrWarn.
   */
  private void addColumn(String tableName, String colName, String type) throws Exception
    {
        this.addColumnOrWarn(tableName, colName, type, false);
    }

  /**
   * With dropOnly it only notifies the listener; otherwise it builds ALTER TABLE ... ADD, notifies
   * the listener and runs it under the shared static lock.
   */
  private void addColumnOrWarn(String tableName, String colName, String type, boolean dropOnly) throws Exception
  {
    // The notice goes out with the LEVEL_DEBUG value (4) as its change code.
    if (dropOnly)
      this.notifyListener(LEVEL_DEBUG, "Column '" + colName + "' is missing. This column will not be dropped from the database.");
    else
      {
        // For table "t", column "c" and type "INT" this gives ALTER TABLE t ADD c INT with
        // connector quoting.
        String dropCol = "ALTER TABLE " + this.connection.quoteIdentifier(tableName) + " ADD " + this.connection.quoteIdentifier(colName) + " " + type;
        this.notifyListener(3, dropCol);
        // Holding the static lock keeps ALTER TABLE statements from different instances from
        // running at the same time.
        synchronized (lock )
          {
          this.openConnection();
          try
            {
            this.runStatement(dropCol, (List)null,LEVEL_INFO);
            }
          finally
            {
            this.releaseConnection();
            }
          }
      }
  }

    /**
     * Does nothing when no listener is attached, such as outside a caching run, since endCaching
     * clears it.
     */
    private void notifyListener(int changeType, String cmd) throws CacheException
      {
        if (this.listener != null)
          this.listener.onEvent(changeType, cmd);
      }

    /**
     * Deletes every row of tableName, the main table even on the temp-table path; it requires an
     * active change set and runs inside that run's transaction.
     */
    public void clearTable() throws Exception
      {
        // Throws when no change set is active, before any SQL is built.
        this.assertNotInChangeSet();
        String deleteSql = StringUtils.format("DELETE FROM {0}", new String[]
          {this.connection.quoteIdentifier(this.tableName)});
        this.runUpdate(deleteSql, new ArrayList());
      }

    /**
     * Drops the table only if it exists, so a missing table is not an error; the static lock
     * serializes it with column additions.
     */
    public void dropTable(String tableName) throws Exception
      {
        synchronized ( lock )
          {
            this.openConnection();
            try
              {
                // tableExists opens and releases its own level, so the connection opened above
                // stays open for the DROP.
                if (this.tableExists(tableName))
                  this.runUpdate("DROP TABLE " + this.connection.quoteIdentifier(tableName), (List) null);
              }
            finally
              {
                this.releaseConnection();
              }
          }
      }

    /**
     * The rename syntax comes from the connector's driver, since it differs between databases.
     */
    public void renameTable(String tableName, String newName) throws Exception
      {
        this.openConnection();
        try
          {
            this.runUpdate(this.connection.getDriver().getRenameTableSql(tableName, newName), (List) null);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Throws EnsureChangeSetException when tableName is null or empty, that is before beginCaching
     * or after the non-temp branch of endCaching.
     */
    private void assertNotInChangeSet() throws Exception
      {
        if (StringUtils.isNullOrEmpty(this.tableName))
          throw Messages.createException("EnsureChangeSetException", "Can only modify cache while in a change set that is active", new Object[0]);
      }

    /**
     * Commits every transaction-size records: with size 3 the counter goes 1, 2, 3, and the fourth
     * call sees 3, commits the first three rows, resets to 0 and counts itself as 1.
     */
    private void commitIfNeeded() throws Exception
      {
        // A transaction size of 0 or less, or a detached instance, leaves everything to
        // endCaching.
        if (!this.detached && this.options.getTransactionSize() > 0)
          {
            if (this.transactionCount >= this.options.getTransactionSize())
              {
                // The commit happens before the current record is written, so that record starts
                // the next transaction.
                this.connection.commit();
                this.log(Messages.format("Submitting Transaction: "), 2);
                // Auto-commit is set off again after each intermediate commit.
                this.connection.setAutoCommit(false);
                this.transactionCount = 0;
              }
            // Counts the record about to be written, including right after a commit.
            ++this.transactionCount;
          }
      }

    /**
     * Inserts the current row through the builder's prepared insert; the listener's onInsert runs
     * before the change-set check, so it is called even when that check then throws.
     */
    public void insertRecord(ResultSet rs) throws Exception
      {
        if (this.listener != null)
          this.listener.onInsert(this.tableName, rs);
        // The check runs before commitIfNeeded, so a rejected row never triggers a commit.
        this.assertNotInChangeSet();
        this.commitIfNeeded();
        // The builder binds the row's values and keeps the parameter list that getParameters
        // returns next.
        PreparedStatement stmt = this.statementBuilder.getInsertStatement(rs);
        List bindings = this.statementBuilder.getParameters();
        this.runPrepared(stmt, this.statementBuilder.getInsertSql(), bindings);
      }

    /**
     * Updates the current row through the builder's prepared update, in the same order of steps as
     * insertRecord.
     */
    public void updateRecord(ResultSet rs) throws Exception
      {
        if (this.listener != null)
          this.listener.onUpdate(this.tableName, rs);
        this.assertNotInChangeSet();
        this.commitIfNeeded();
        PreparedStatement stmt = this.statementBuilder.getUpdateStatement(rs);
        List bindings = this.statementBuilder.getParameters();
        this.runPrepared(stmt, this.statementBuilder.getUpdateSql(), bindings);
      }

    /**
     * Despite its name it deletes nothing: it runs the builder's lookup for the row and returns
     * whether a matching record exists.
     */
    private boolean deleteRecord(ResultSet rs) throws Exception
      {
        // With no lookup statement from the builder, the row is treated as absent and cacheRecord
        // inserts it.
        PreparedStatement stmt = this.statementBuilder.getLookupStatement(rs);
        if (stmt == null)
          return false;
        else 
          {
            List bindings = this.statementBuilder.getParameters();
            // The lookup is logged with mode 5.
            this.runPreparedBatch(stmt, this.statementBuilder.getLookupSql(), 0, bindings, 5);
            // Only the presence of a row counts; its values are not read.
            return this.connection.hasRow();
          }
      }

    /**
     * Writes a row through the builder's merge statement and returns 1 or 0 for a query-style
     * merge, or the update count otherwise.
     */
    private int mergeRecord(ResultSet rs) throws Exception
      {
        if (this.listener != null)
          this.listener.onMerge(this.tableName, rs);
        this.assertNotInChangeSet();
        this.commitIfNeeded();
        PreparedStatement stmt = this.statementBuilder.getMergeStatement(rs);
        List bindings = this.statementBuilder.getParameters();
        // Some merges are built as queries that return a row on success, so they have to be run as
        // queries rather than updates.
        if (this.statementBuilder.isMergeQuery())
          {
            this.runPreparedQuery(stmt, this.statementBuilder.getMergeSql(), 0, bindings);
            // A returned row means the merge succeeded.
            boolean success = this.connection.hasRow();
            // Closed right away so the merge's result set does not stay open on the connector.
            this.connection.closeResultSet();
            return success ? 1 : 0;
          } 
        else 
          return this.runPrepared(stmt, this.statementBuilder.getMergeSql(), bindings);
      }

    /**
     * Delegates to the connector so queries use its dialect.
     */
    public String translateQuery(NameUtils toTranslate) throws Exception
      {
        return this.connection.translate(toTranslate);
      }

    /**
     * The connector builds the final DDL from the text and the table name, and the result runs as
     * a debug-level update.
     */
    public void executeDdl(String ddl, String tableName) throws Exception
      {
        this.openConnection();
        try
          {
            // Runs between its own open and release, so it works outside a caching run as well.
            this.runUpdate(this.connection.buildCommand(ddl, tableName), (List) null);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Writes the current row and moves the cursor, returning moveNext's result so callers can loop
     * until it returns false.
     */
    public boolean cacheAndAdvance(CachedResultSet row) throws Exception
  	  {
  	    boolean advanced;
        // On the temp-table path, a missing replicator or one without batch support writes the row
        // with a plain insert; otherwise the row is queued in the replicator's batch.
        if( this.useTempTable )
          {
            int idx = 0;
            this.assertNotInChangeSet();
            // The non-batch branch uses insertRecord, which also notifies the listener and counts
            // toward commitIfNeeded.
            if (this.replicator == null || this.replicator.supportsBatch == false)
              {
                this.insertRecord(row);
                advanced = row.moveNext();
              }
            else
              {
                // Column count from the definition captured at beginCaching; tableDefinition is
                // null outside a run.
                int numCols = this.tableDefinition.columns.size();
                Object[] args = new Object[this.replicator.keyIndexes.length];
                // keyIndexes are 0-based but JDBC columns are 1-based, so {0, 2} reads
                // getObject(1) and getObject(3).
                for( idx = 0; idx < this.replicator.keyIndexes.length; ++idx)
                  args[idx] = row.getObject(this.replicator.keyIndexes[idx] + 1);
                // The key values go to the replicator with the row, presumably to match it later.
                this.replicator.addBatchRow(row, true, numCols, args);
                advanced = row.moveNext();
              }
          }
         else
          {
            // Outside the temp-table path, each row needs a lookup followed by a merge or insert.
            this.cacheRecord(row);
            advanced = row.moveNext();
          }
        // The cursor moves even on the batch path, where the row is only queued and not yet
        // written.
        return advanced;
      }

    // Merges the row when a matching record is found, otherwise inserts it.
    public void cacheRecord(ResultSet rs) throws Exception
      {
        // Rejects writes outside a change set before the lookup runs any SQL.
        this.assertNotInChangeSet();
        // Two statements per row: the lookup here, then a merge or insert.
        if( this.deleteRecord(rs) )
          this.mergeRecord(rs);
        else
          this.insertRecord(rs);
      }

     /**
      * Counts table names starting with "asys_table"; of the six asys_* tables only asys_tables
      * and asys_tablecolumns match, so both must exist for a true result.
      */
     public boolean hasSystemTables() throws SQLException
      {
        try
          {
            boolean hasSystemTabls = false;
            this.openConnection();
            // Table names come from the connector; lower-casing makes the prefix test ignore case.
            String[] sAry = this.connection.getTableNames();
            int sCnt = 0;
            for( int si=0; si < sAry.length; si++)
              {
                if (sAry[si].toLowerCase().startsWith("asys_table"))
                  sCnt++;
              }
            // With only one of the two tables present the count is 1 and the answer is false.
            if (sCnt >= 2)
              hasSystemTabls = true;
            return hasSystemTabls;
          }
        catch (Exception e)
          {
            // Any failure, including failing to open the connection, is read as "no system
            // tables".
            return false;
          }
        finally
          {
            // Runs on every path, matching the openConnection in the try.
            this.releaseConnection();
          }
      }


    /**
     * Recreates all six metadata tables, dropping existing ones with their rows, while one outer
     * connection level keeps the connection open across them.
     */
    public void createSystemTables() throws Exception
      {
        this.openConnection();
        try
          {
            // Each create checks, drops and recreates its own table, so the calls do not depend on
            // each other's order.
            this.createTablesTable();
            this.createTableColumnsTable();
            this.createProceduresTable();
            this.createProcedureParametersTable();
            this.createConstraintsTable();
            this.createConstraintColumnsTable();
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Drops the table if present and creates it from alternating name/type entries, with pkCol as
     * its single-column primary key.
     */
    private void createSystemTable(String tableName, String[] columns, String pkCol) throws Exception
      {
        this.openConnection();
        try
          {
            ArrayList bindings = new ArrayList();
            // Existing metadata rows are lost at this point.
            if( this.tableExists( tableName ) )
              {
                this.runUpdate("DROP TABLE " + this.connection.quoteIdentifier( tableName ), bindings);
              }
            StringBuilder cmd = new StringBuilder(Messages.format("CREATE TABLE "));
            cmd.append(this.connection.quoteIdentifier(tableName)).append(" (");
            // columns must hold an even number of entries: {"Id", t1, "Name", t2} gives Id t1,
            // Name t2, and an odd count runs past the end of the array.
            for(int i = 0; i < columns.length; i+=2 )
            {
              if (i > 0)
                cmd.append(", ");
              cmd.append(this.connection.quoteIdentifier(columns[i])).append(" ").append(columns[i + 1]);
            }
            // The comma is added unconditionally, so columns must have at least one pair or the
            // statement would start with ",PRIMARY KEY".
            cmd.append(Messages.format(","));
            cmd.append(Messages.format("PRIMARY KEY ({0}))",
              new Object[] {this.connection.quoteIdentifier(pkCol)}));
            this.log(Messages.format("Running command: {0}",
                                    new Object[] {cmd.toString()}), LEVEL_INFO);
            // Runs between two info log lines, so a failure shows as the first line without the
            // second.
            this.runUpdate(cmd.toString(), bindings);
            this.log(Messages.format("Command completed successfully: {0}",
                                    new Object[] {cmd.toString()}), LEVEL_INFO);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Creates asys_constraintcolumns with three string columns; registerPrimaryKey inserts into it
     * by position, so the order matters.
     */
    private void createConstraintColumnsTable() throws Exception
      {
        String strType = this.connection.getTypeName("string", 200);
        String[] columns = new String[]
          {
            "Id", strType, "ConstraintId", strType, "ColumnId", strType};
        // Its primary key is ConstraintId rather than Id.
        this.createSystemTable("asys_constraintcolumns", columns, "ConstraintId");
      }

    /**
     * Creates asys_constraints; ConstraintType has a 40-wide string type and holds 'PRIMARY KEY'
     * in the rows registerPrimaryKey writes.
     */
    private void createConstraintsTable() throws Exception
      {
        String strType = this.connection.getTypeName("string", 200);
        String strType2 = this.connection.getTypeName("string", 40);
        String[] columns = new String[]
          {
            "Id", strType, "TableName", strType, "ConstraintName", strType, "ConstraintType", strType2
      
          };
        this.createSystemTable("asys_constraints", columns, "Id");
      }

    /**
     * Creates asys_procedureparameters with seven columns in the order registerProcedureParameter
     * binds its values.
     */
    private void createProcedureParametersTable() throws Exception
      {
        String strType = this.connection.getTypeName("string", 200);
        String strType2 = this.connection.getTypeName("string", 10);
        String intType = this.connection.getTypeName("int", 0);
        String[] columns = new String[]
          {
            "Id", strType, "ProcedureName", strType, "ParameterName", strType, "Ordinal", intType, "Direction", strType2, "DataType", strType, "Scale", intType
          };
        this.createSystemTable("asys_procedureparameters", columns, "Id");
      }

    /**
     * Creates asys_procedures, filled by registerProcedureRow.
     */
    private void createProceduresTable() throws Exception
      {
        String strType = this.connection.getTypeName("string", 200);
        String[] columns = new String[]
          {"Id", strType, "ProcedureName", strType, "ProcedureType", strType};
        this.createSystemTable("asys_procedures", columns, "Id");
      }

    /**
     * Creates asys_tablecolumns with nine columns in the order registerColumn binds its values,
     * using integer types for the flag columns.
     */
    private void createTableColumnsTable() throws Exception
      {
        String strType = this.connection.getTypeName("string", 200);
        String intType = this.connection.getTypeName("int", 0);
        // Changing this order requires changing registerColumn's positional insert to match.
        String[] columns = new String[]
          {
            "Id", strType, "TableName", strType, "ColumnName", strType, "Ordinal", intType, "IsNullable", intType, "DataType", strType, "IsDbGenerated", intType, "IsOwnedByDB", intType, "Scale", intType
          };
        this.createSystemTable("asys_tablecolumns", columns, "Id");
      }

    /**
     * Creates asys_tables with five string columns, filled by registerTableRow.
     */
    private void createTablesTable() throws Exception
      {
        String strType = this.connection.getTypeName("string", 200);
        String[] columns = new String[]
          {
            "Id", strType, "TableName", strType, "TableType", strType, "CatalogName", strType, "SchemaName", strType
          };
        this.createSystemTable("asys_tables", columns, "Id");
      }


    /**
     * Writes one table row, one row per column and, for each key column, the constraint rows; the
     * outer open keeps the connection up across all these inserts.
     */
    public void registerTable(String tableName, boolean isView, List<ColumnInfo> columns) throws Exception
      {
        try
          {
            this.openConnection();
            // Views and tables differ only in the TableType value.
            this.registerTableRow( tableName, isView ? "VIEW" : "TABLE");
            
            for(ColumnInfo column : columns)
              this.registerColumn(tableName, column);
            // Runs after the columns, because its constraint-column rows name the column ids just
            // written.
            this.registerPrimaryKey( tableName, columns );
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Prepends the connector's table prefix to a name.
     */
    private String prefixName(String name)
      {
        
        String tablePrefix = this.connection.getTablePrefix();
        return tablePrefix + name;
      }


    /**
     * For each key column, writes one asys_constraints row and one asys_constraintcolumns row
     * under the id "pk_" + table + "_" + column; a column list without keys writes nothing.
     */
    private void registerPrimaryKey(String name, List<ColumnInfo> colCollection) throws Exception
      {
        this.openConnection();
        try
          {
            List<ColumnInfo> pks = new ArrayList<ColumnInfo>();
            for(ColumnInfo col : colCollection)
              {
                if (MetadataRows.isKey(col))
                  pks.add(col);
              }
            if (pks.size() > 0)
              {
                for(ColumnInfo col : pks)
                  {
                    String colName = MetadataRows.getColumnName(col);
                    // Four positional values fill Id, TableName, ConstraintName and
                    // ConstraintType, the last a literal.
                    String cql = "INSERT INTO asys_constraints VALUES (?, ?, ?, 'PRIMARY KEY')";
                    List args = new ArrayList();
                    // For table "orders" and column "id" this gives "pk_orders_id", used as both
                    // the constraint id and its name.
                    String pkIndexName = "pk_" + name + "_" + colName;
                    args.add(new BoundParameter(12, pkIndexName));
                    args.add(new BoundParameter(12, name));
                    args.add(new BoundParameter(12, pkIndexName));
                    this.runUpdate(cql, args);
                    args.clear();
                    // The list is cleared above so this insert gets exactly its three values.
                    cql = "INSERT INTO asys_constraintcolumns VALUES (?, ?, ?)";
                    args.add(new BoundParameter(12, pkIndexName));
                    args.add(new BoundParameter(12, pkIndexName));
                    args.add(new BoundParameter(12, MetadataRows.getId(col)));
                    this.runUpdate(cql, args);
                  }
              }
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Inserts one asys_tablecolumns row using nine positional values in that table's column order.
     */
    private void registerColumn(String tableName, ColumnInfo col) throws Exception
      {
        this.openConnection();
        try
          {
            // Nine placeholders for Id, TableName, ColumnName, Ordinal, IsNullable, DataType,
            // IsDbGenerated, IsOwnedByDB and Scale.
            String cql = "INSERT INTO asys_tablecolumns VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            String typeName = MetadataRows.getSystemDataType(col);
            String lowerCaseType = typeName.toLowerCase();
            // Both checks read the original lower-cased name: "bool" is stored as "boolean" and
            // "decimal" as "double"; other names are kept as given.
            if( lowerCaseType.equals( "bool" ) )
              typeName = "boolean";
            if( lowerCaseType.equals( "decimal" ) )
              typeName = "double";
            List params = new ArrayList();
            params.add(new BoundParameter(12, MetadataRows.getId(col)));
            params.add(new BoundParameter(12, tableName));
            params.add(new BoundParameter(12, MetadataRows.getColumnName(col)));
            // Ordinal, the flags and Scale are bound with type code 4 (INTEGER) to match the
            // integer columns.
            params.add(new BoundParameter(4, Integer.valueOf( MetadataRows.getOrdinal(col))));
            params.add(new BoundParameter(4, Boolean.valueOf(MetadataRows.isNullable(col))));
            params.add(new BoundParameter(12, typeName ));
            params.add(new BoundParameter(4, Boolean.valueOf(MetadataRows.isGeneratedColumn(col))));
            params.add(new BoundParameter(4, Boolean.valueOf(MetadataRows.isOwnedByDB(col))));
            params.add(new BoundParameter(4, Integer.valueOf(MetadataRows.decimalDigitsFor(col))));
            this.runUpdate(cql, params);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Writes one asys_tables row whose Id and TableName are both the table name, followed by the
     * type and fixed catalog and schema strings.
     */
    private void registerTableRow(String name, String type) throws Exception
      {
        this.openConnection();
        try
          {
            String strCql = "INSERT INTO asys_tables VALUES (?, ?, ?, ?, ?)";
            List params = new ArrayList();
            // Using the name as Id means registering the same table twice breaks the Id primary
            // key.
            params.add(new BoundParameter(12, name));
            params.add(new BoundParameter(12, name));
            params.add(new BoundParameter(12, type));
            // The catalog and schema values are constants, the same for every registered table.
            params.add(new BoundParameter(12, "Examplesoft"));
            params.add(new BoundParameter(12, "Magento"));
            this.runUpdate(strCql, params);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Writes the procedure row and then one parameter row per entry, all under one outer
     * connection level.
     */
    public void registerProcedure(String name, List<ColumnInfo> parms) throws Exception
      {
        this.openConnection();
        try
          {
            // Every procedure is stored with the type "PROCEDURE".
            this.registerProcedureRow(name, "PROCEDURE");
            for(ColumnInfo parm : parms)
              this.registerProcedureParameter(name, parm);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Copies seven named values from the parameter's ColumnInfo into asys_procedureparameters in
     * column order.
     */
    private void registerProcedureParameter(String name, ColumnInfo parm) throws Exception
      {
        this.openConnection();
        try
          {
            // Ordinal and Scale are bound as integers (4), the rest as strings (12).
            String strCql = "INSERT INTO asys_procedureparameters VALUES (?,?,?,?,?,?,?)";
            List params = new ArrayList();
            params.add(new BoundParameter(12, parm.get("Id")));
            params.add(new BoundParameter(12, parm.get("ProcedureName")));
            params.add(new BoundParameter(12, parm.get("ParameterName")));
            params.add(new BoundParameter(4, parm.get("Ordinal")));
            params.add(new BoundParameter(12, parm.get("Direction")));
            params.add(new BoundParameter(12, parm.get("DataType")));
            params.add(new BoundParameter(4, parm.get("Scale")));
            this.runUpdate(strCql, params);
          }
        finally
        {
            this.releaseConnection();
        }
      }

    /**
     * Writes one asys_procedures row using the name as both Id and ProcedureName.
     */
    private void registerProcedureRow(String name, String type) throws Exception
      {
        this.openConnection();
        try
          {
            String strCql = "INSERT INTO asys_procedures VALUES (?, ?, ?)";
            List params = new ArrayList();
            params.add(new BoundParameter(12, name));
            params.add(new BoundParameter(12, name));
            params.add(new BoundParameter(12, type));
            this.runUpdate(strCql, params);
          }
        finally
          {
            this.releaseConnection();
          }
      }

    /**
     * Passes the message and level on to the logger; with no logger attached, messages are
     * discarded.
     */
    public void log(String msg, int mode)
      {
        if (this.logger != null )
          this.logger.log(msg, mode);
      }

  }
