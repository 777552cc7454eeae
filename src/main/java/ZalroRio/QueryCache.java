/*
 * Keeps per-key caches of query results in a local SQLite database: a query's data is copied into
 * a cache table, the query is then run against that table, and the table is dropped when it
 * expires, fails or comes back empty. Callers get a shared instance through getOrCreate or find,
 * then call query. The call goes through dispatch, under the instance lock, to fetchResult, which
 * asks prepareCache to reuse or refill the table through fillCache. fetchResult then runs the
 * original SQL on the cache connection. Tables are tracked by lower-cased name, each with an
 * ExpiryTimer, and reset clears the connection, sweeper and table map together.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class QueryCache
{
    /**
     * Registry shared by all callers; getOrCreate and find lock on it so callers with the same key
     * get the same instance.
     */
    private static final Hashtable<String, QueryCache> instances = new Hashtable<String, QueryCache>();
    public static final int MODE_LOAD = 0;
    private static final int MODE_DROP = 1;
    public static final int MODE_PRELOAD = 2;
    public static final int MODE_PRELOAD_ALL = 3;
    /**
     * While true, the maximum age is read from the executor's context on each query; setLifetime
     * switches to the fixed lifetime value.
     */
    private boolean useConfigLifetime = true;
    private int lifetime = -1;
    private final Object lock = new Object();
    /**
     * Keys are lower-cased table names so hasTable, getEntry and dropTable match regardless of
     * case.
     */
    private Hashtable<String, ExpiryTimer> tables = new Hashtable<String, ExpiryTimer>();
    private TableSweeper sweeper = null;
    /**
     * Opened lazily by prepareCache and set back to null by reset, so a null connection means no
     * cache table exists.
     */
    private CacheDatabase connection = null;
    
    private QueryCache() throws Exception {
        this.sweeper = new TableSweeper(this);
    }
    
    public static QueryCache find(final String key) {
        synchronized (ZalroRio.QueryCache.instances) {
            return ZalroRio.QueryCache.instances.get(key);
        }
    }
    
    public void setLifetime(final int lifetime) {
        this.lifetime = lifetime;
        this.useConfigLifetime = false;
    }
    
    public static QueryCache getOrCreate(final String key) throws Exception {
        synchronized (ZalroRio.QueryCache.instances) {
            if (ZalroRio.QueryCache.instances.containsKey(key)) {
                return ZalroRio.QueryCache.instances.get(key);
            }
            // Creating and storing inside the registry lock stops two concurrent callers from
            // creating separate instances for one key.
            final QueryCache value = new QueryCache();
            ZalroRio.QueryCache.instances.put(key, value);
            return value;
        }
    }
    
    public void drop(final String tableName) {
        try {
            // Mode 1 is MODE_DROP; going through dispatch takes the instance lock, so a drop
            // cannot interleave with a fill, and any exception is discarded.
            this.dispatch(1, tableName);
        }
        catch (Exception ex) {}
    }
    
    public String[] getTableNames() {
        final List<String> list = new ArrayList<String>();
        final Enumeration<String> keys = this.tables.keys();
        while (keys.hasMoreElements()) {
            list.add(keys.nextElement());
        }
        return list.toArray(new String[list.size()]);
    }
    
    public ExpiryTimer getEntry(final String key) {
        return this.tables.get(key.toLowerCase());
    }
    
    public QueryResult query(final CacheQueryExecutor queryExecutor) throws Exception {
        return this.query(0, queryExecutor);
    }
    
    public QueryResult query(final int mode, final CacheQueryExecutor queryExecutor) throws Exception {
        // When at least one function is selected and every selected function is in the configured
        // list, the cache is skipped and null returned.
        if (isCacheable(queryExecutor)) {
            return null;
        }
        final Object result = this.dispatch(mode, queryExecutor);
        if (result == null) {
            return null;
        }
        return (QueryResult)result;
    }
    
    // True only when the query selects at least one function call and every such call is in the configured list.
    private boolean isCacheable(final CacheQueryExecutor queryExecutor) {
        // Names compare case-insensitively; with "COUNT" listed, COUNT(x) gives true, COUNT(x)
        // with MAX(y) gives false at MAX, and a select without function calls gives false.
        boolean found = false;
        if (Settings.excludedFunctions != null) {
            for (final Column column : queryExecutor.currentCommand.getSelect().columns) {
                if (column instanceof FunctionCall) {
                    final String name = ((FunctionCall)column).name;
                    boolean matched = false;
                    final String[] allowed = Settings.excludedFunctions;
                    for (int length = allowed.length, i = 0; i < length; ++i) {
                        if (allowed[i].equalsIgnoreCase(name)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        return false;
                    }
                    found = true;
                }
            }
            return found;
        }
        return found;
    }
    
    public boolean hasTable(final String key) {
        return this.tables.containsKey(key.toLowerCase());
    }
    
    /**
     * Returns true only when the cache table ended up with at least one row and was registered
     * with maxAge.
     */
    private boolean fillCache(final int mode, final CacheQueryExecutor queryExecutor, final int maxAge) throws Exception {
        if (this.connection == null) {
            return false;
        }
        if (queryExecutor.currentCommand.getSelect() == null) {
            return false;
        }
        try {
            this.connection.openConnection();
            // receives the number of rows written to the cache
            final int[] rowCount = new int[1];
            final String tableName = queryExecutor.currentCommand.getSelect().defaultTable;
            List<Parameter> list = new ArrayList<Parameter>();
            NameUtils statement;
            // Preload modes cache the caller's own statement with its parameters; other modes copy
            // the whole default table, truncating earlier contents, with the name formatted by the
            // current dialect.
            if (mode == 2 || mode == 3) {
                final NameUtils source = queryExecutor.currentCommand;
                statement = NameUtils.parse("CACHE " + source.toSql());
                list = queryExecutor.getParameters();
            }
            else {
                statement = NameUtils.parse("CACHE WITH TRUNCATE SELECT * FROM " + String.format(Dialect.current.getTableNameFormat(), tableName));
            }
            // Only MODE_PRELOAD_ALL goes through executeInCache; every other mode uses
            // executeCachedUpdate.
            if (mode == 3) {
                queryExecutor.executeInCache(this.connection, statement, list, rowCount, false);
            }
            else {
                queryExecutor.executeCachedUpdate(this.connection, statement, list, rowCount, false);
            }
            // An empty copy is not kept, so the next query tries to fill the table again.
            if (rowCount[0] <= 0) {
                this.dropTable(tableName);
                return false;
            }
            this.registerTable(tableName, maxAge);
            return true;
        }
        finally {
            // Release errors are swallowed so they cannot replace the fill result or an exception
            // thrown in the try.
            try {
                this.connection.releaseConnection();
            }
            catch (Exception ex) {}
        }
    }
    
    private void registerTable(final String key, final int maxAge) {
        this.tables.put(key.toLowerCase(), new ExpiryTimer(maxAge));
        this.sweeper.start();
    }
    
    private Object dispatch(final int mode, final Object argument) throws Exception {
        // Drops, fills and reads for one instance run one at a time under this lock.
        synchronized (this.lock) {
            switch (mode) {
                case 1: {
                    this.dropTable((String)argument);
                    return null;
                }
                default: {
                    return this.fetchResult(mode, argument);
                }
            }
        }
    }
    
    private Object fetchResult(final int mode, final Object argument) throws Exception {
        final CacheQueryExecutor queryExecutor = (CacheQueryExecutor)argument;
        final String tableName = queryExecutor.currentCommand.getSelect().defaultTable;
        // Null covers both a failed preparation and a fill that produced no rows.
        if (!this.prepareCache(queryExecutor, mode)) {
            return null;
        }
        try {
            this.connection.openConnection();
            // The caller's original SQL and parameters run against the SQLite cache connection
            // rather than the source.
            final List pseudoColumn = MetadataRows.readResultSet(this.connection.executeQuery(queryExecutor.currentCommand.getSqlText(), queryExecutor.commandType, queryExecutor.getParameters()), queryExecutor.context);
            final List columnNames = queryExecutor.context.getColumns(tableName);
            final Hashtable hashtable = new Hashtable();
            hashtable.put(tableName.toLowerCase(), columnNames);
            if (pseudoColumn == null) {
                return null;
            }
            return JdbcObjectFactory.newQueryResult(pseudoColumn, hashtable, queryExecutor.currentCommand, queryExecutor.context, true);
        }
        catch (Exception ex) {
            // Any failure while reading drops the table so a later query rebuilds it.
            this.dropTable(tableName);
            return null;
        }
        finally {
            if (this.connection != null) {
                this.connection.releaseConnection();
            }
        }
    }
    
    private void dropTable(final String tableName) {
        if (this.connection == null) {
            return;
        }
        if (this.tables.containsKey(tableName.toLowerCase())) {
            try {
                // The name is bracketed with "]" doubled, so a]b becomes [a]]b].
                this.connection.executeUpdate("DROP TABLE [" + tableName.replace("]", "]]") + "]", (List<Parameter>)null);
            }
            catch (Exception ex) {
                // A failed DROP resets the whole cache, closing the connection and clearing the
                // map.
                this.reset();
            }
            this.tables.remove(tableName.toLowerCase());
        }
        // Once no tables remain, the connection is closed and the sweeper stopped, so an idle
        // cache holds no database open.
        if (this.tables.size() <= 0) {
            this.reset();
        }
    }
    
    private boolean prepareCache(final CacheQueryExecutor queryExecutor, final int mode) throws Exception {
        final SelectStatement block = queryExecutor.currentCommand.getSelect();
        final int maxAge = this.useConfigLifetime ? queryExecutor.context.queryCacheSize : this.lifetime;
        // Only MODE_LOAD reuses an existing table: unexpired means true without refilling, expired
        // means drop then refill; preload modes always refill.
        if (mode == 0 && this.hasTable(block.defaultTable)) {
            if (!this.getEntry(block.defaultTable).isExpiredAfter(maxAge)) {
                return true;
            }
            this.dropTable(block.defaultTable);
        }
        String location = queryExecutor.context.getProperty("QueryCacheLocation");
        if (location == null || location.length() <= 0) {
            // Without a configured location the database lives in memory, so its contents are lost
            // when reset closes the connection.
            location = ":memory:";
        }
        try {
            if (this.connection == null) {
                (this.connection = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite:" + location)).openConnection();
                // The logger is assigned only when the connection is first created.
                this.connection.logger = queryExecutor.context;
            }
        }
        catch (Exception ex) {
            // The partial connection is cleared before the error, which names the supported
            // driver.
            this.reset();
            throw Messages.createException("ConnectionException", "Unable to establish a connection. The following drivers are supported with QueryCache: [{0}].", new Object[] { "org.sqlite.JDBC" });
        }
        return this.fillCache(mode, queryExecutor, maxAge);
    }
    
    /**
     * Close errors are ignored; state is cleared anyway so the next prepareCache starts from a
     * fresh connection.
     */
    private void reset() {
        try {
            if (this.connection != null) {
                this.connection.closeConnection();
            }
        }
        catch (Exception ex) {}
        this.connection = null;
        this.sweeper.stop();
        this.tables.clear();
    }
}
