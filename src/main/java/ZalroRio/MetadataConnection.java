/*
 * MetadataConnection turns a set of string properties into a working connection to a folder or
 * registry of schema scripts, and serves table, view, column and procedure metadata and query
 * execution from those scripts. Callers set properties through putProperty and then call open or
 * initializeConnection, which loads extra settings and builds the ScriptExecutor, the cache
 * database, logging and caches; executeQuery and executeScript then send every script run through
 * executeCall with a chain of handlers. Metadata lookups try per-connection-string MetadataCache
 * objects first, shared through static tables under CACHE_LOCK, then an optional JDBC metadata
 * cache, and only then the sys_ scripts. Change events can be written out as SQL replication logs,
 * and closeConnection runs sys_disconnect before releasing resources and clearing every property.
 */
package ZalroRio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Besides running queries, the class receives change events as a ChangeListener through
 * beginChangeSet, fireInsert, fireUpdate, fireDelete and endChangeSet, and acts as the CacheLogger
 * that createCacheDb attaches to its cache database.
 */
public class MetadataConnection implements ConnectionHandle, ChangeListener, CacheLogger
{
  /**
   * Default cache driver: getCacheDriver returns it when neither cachedriver nor cacheprovider is
   * set, and getCacheConnectionString builds a jdbc:derby URL on its own only for this driver.
   */
  public static final String EMBEDDED_DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

  /**
   * Created by initializeConnection through createCacheDb when a cache connection string exists;
   * applyClientFilter borrows its JDBC connection for temporary tables, and closeResources closes
   * it.
   */
  CacheDatabase cacheStore = null;
  CacheDatabase metadataStore = null;
  /**
   * Refers to the same object as cacheStore once initializeConnection has run; syncCacheTables
   * registers schema objects through it.
   */
  CacheDatabase cacheWriter = null;
  /**
   * Set by createTempDatabase and closed by closeResources, where a close failure becomes a
   * DriverException.
   */
  CacheDatabase tempDatabase = null;
  /**
   * Built in initializeConnection after cacheId is known; closeResources closes it.
   */
  TransactionState transactionState = null;
  /**
   * Open only between beginChangeSet and endChangeSet; every writer checks it for null, so change
   * events outside a change set are dropped.
   */
  BufferedWriter replicationLog = null;

  /**
   * Present only when the QueryProcessor plugin option is non-empty; its presence also makes
   * testConnection return at once.
   */
  QueryProcessor queryProcessor = null;
  /**
   * Shared per cacheId through QueryCache.find and getOrCreate, so connections with identical
   * cached properties use one query cache.
   */
  QueryCache queryCache = null;

  /**
   * Global monitor for the static caches, the lock table, the connection sequence and every
   * queryTableSchema call, so table listings from all instances run one at a time.
   */
  private static final Object CACHE_LOCK = new Object();
  /**
   * One monitor object per upper-cased table name, handed out by getNameLock so column lookups for
   * the same table run one at a time while other tables proceed; this class adds entries but
   * removes none.
   */
  private static Hashtable<String, Object> objectLocks = new Hashtable<String, Object>();

  public static final String FEED_KEY = "feed";
  public static final String RSB_FOLDER_KEY = "rsbfolder";
  public static final String RSB_SCRIPT_KEY = "rsbscript";
  public static final String CACHE_PARTIAL_KEY = "cachepartial";
  public static final String CACHE_METADATA_KEY = "cachemetadata";
  public static final String ALLOW_CUSTOM_FUNCTIONS_KEY = "allowcustomfunctions";
  public static final String STORES_UPPERCASE_KEY = "storesuppercaseidentifiers";
  public static final String STORES_LOWERCASE_KEY = "storeslowercaseidentifiers";
  public static final String ENFORCE_PRIMARY_KEYS_KEY = "enforceprimarykeys";
  public static final String CACHE_AUTOCOMMIT_KEY = "cacheautocommit";
  public static final String CACHE_TRANSACTION_SIZE_KEY = "cachetransactionsize";
  public static final String CACHE_COMMAND_TIMEOUT_KEY = "cachecommandtimeout";
  public static final String REPLACE_INVALID_DATES_KEY = "replaceinvaliddateswithnull";
  public static final String ENABLE_MULTIPLE_SYNCS_KEY = "enablemultiplesyncs";
  public static final String SUPPORT_ENHANCED_SQL_KEY = "supportenhancedsql";
  public static final String PRELOAD_DATA_LOCATION_KEY = "preloaddatalocation";
  public static final String REPLICATION_LOG_FOLDER_KEY = "replicationlogfolder";
  public static final String DEFAULT_COLUMN_SIZE_KEY = "defaultcolumnsize";
  public static final String REPORT_INVALID_TYPE_KEY = "reportinvalidtypeasnull";
  public static final String CATALOG_KEY = "catalog";
  public static final String SCHEMA_KEY = "schema";
  public static final String PROFILE_KEY = "profile";
  public static final String ALLOW_READONLY_UPDATE_KEY = "allowreadonlycolumnsinupdate";

  public static final String APPLICATION_SETTINGS_KEY = "applicationsettings";
  public static final String PROFILE_SETTINGS_KEY = "profilesettings";
  public static final String MAX_LOG_FILE_SIZE_KEY = "maxlogfilesize";
  public static final String USER_CONNECTION_KEY = "_userconnection";

  public static final String DEFAULT_CATALOG = "ExampleCo";
  public static final String CONVERT_DATETIME_TO_GMT_KEY = "convertdatetimetogmt";
  public static final String CULTURE_KEY = "culture";

  public static final int METHOD_GET = 0;
  public static final int METHOD_POST = 1;
  public static final int METHOD_MERGE = 2;
  public static final int METHOD_DELETE = 3;
  public static final int METHOD_GET_DELETED = 4;

  public static final int CACHE_MODE_NONE = 0;
  public static final int CACHE_MODE_FULL = 2;

  public static final int NO_LIMIT = -1;

  /**
   * setIsolationLevel accepts 256, 4096, 65536 and 1048576 (and -1) as isolation levels; 16 and
   * 16777216 fall to its default branch and throw.
   */
  public static final int CACHE_FLAG_16 = 16;
  public static final int CACHE_FLAG_256 = 256;
  public static final int CACHE_FLAG_4096 = 4096;
  public static final int CACHE_FLAG_65536 = 65536;
  public static final int CACHE_FLAG_1048576 = 1048576;
  public static final int CACHE_FLAG_16777216 = 16777216;

  /**
   * The same 7200-second span appears as a literal for the per-instance metadataCache in
   * getCachedColumns, getCachedTable and setCacheTimeout.
   */
  public static final int CACHE_TTL_SECONDS = 7200;

  public static final int PHASE_ZERO = 0;
  public static final int PHASE_ONE = 1;
  public static final int PHASE_TWO = 2;
  public static final int PHASE_TWO_ALT = 2;

  /**
   * Read and incremented only inside CACHE_LOCK by nextConnectionId, so each instance gets a
   * distinct _userconnection value, the first being "1".
   */
  private static long CONNECTION_SEQUENCE = 1L;

  public static final int PHASE_ONE_ALT = 1;
  public static final int PHASE_THREE = 2;
  /**
   * Error code that testConnection raises when no sys_connect script exists.
   */
  public static final String ERROR_UNSUPPORTED_PROVIDER = "600";
  /**
   * Folder name that createDefaultCacheLocation appends to place the default Derby cache.
   */
  private String cacheFolderName = "cache";
  /**
   * Pending continuation set by setNextPage and consumed by fetchPage and fetchNextPage; null
   * means no further page is pending.
   */
  PageRequest nextPage = null;
  private SchemaType schemaReader = null;

  ScriptExecutor executor;
  /**
   * Set true at the end of initializeConnection and false by releaseConnection; closeConnection
   * runs sys_disconnect only while it is true.
   */
  private boolean connected = false;

  private int openCount = 0;

  private boolean flatProcedureResults = false;

  /**
   * Set when getCacheConnectionString has to invent the Derby cache location because cachelocation
   * was empty.
   */
  private boolean useTempLocation = false;

  /**
   * Info row captured from the collector at the end of each executeCall.
   */
  private ColumnInfo lastRows = null;
  /**
   * Connection string built with skipVolatile, so it omits "_" keys and keys isCachedProperty
   * rejects; it keys the shared MetadataCache and QueryCache. It stays empty until
   * initializeConnection fills it, and from then on putProperty rebuilds it after each change.
   */
  private String cacheId = "";
  private QueryResult openReader = null;

  /**
   * Keys are normalized by putProperty; resetConnection swaps in an empty table, so a released
   * connection keeps none of its settings.
   */
  private Hashtable<String, String> properties = new Hashtable<String, String>();

  private List<ColumnInfo> lastResultList = null;
  /**
   * Shared by all instances and keyed by the lower-cased cacheId, so connections with the same
   * cached properties reuse one metadata cache.
   */
  static Hashtable<String, MetadataCache> CACHE_BY_CONNECTION = new Hashtable<String, MetadataCache>();

  /**
   * Private cache used in place of the shared one when schemaCacheSeconds is 0, always read with a
   * 7200-second window.
   */
  MetadataCache metadataCache = new MetadataCache();
  public String lastQueryName = null;
  private ResultSet lastResultSet = null;
  private ResultSet keyResultSet = null;

  /**
   * Starts at -1, the same value as NO_LIMIT; this class only stores and returns it.
   */
  private int maxRows = -1;
  /**
   * executeCall places these after its own ConnectionCallHandler, in the order dataReader,
   * extraHandler, auxHandler, skipping any that are null.
   */
  public QueryCallHandler dataReader;
  public ExtraCallHandler extraHandler;
  public AuxiliaryCallHandler auxHandler;
  public static String CONNECTION_OBJECT_KEY = "connectionobject";
  public static String CONNECTION_CODE_KEY = "connectioncode";
  public static String CONNECTION_UID_KEY = "connectionuid";
  public String lastLocation;

  String sessionSchema;

  String userConnectionId;

  /**
   * When not -1, executeCall marks a table-data result as paged once it holds more rows than this.
   */
  public int pageSizeThreshold = -1;

  // The trial state that CachedResultSet's masking reads. This program holds no licence component and
  // none can be had, so every connection is a trial connection: past the first TRIAL_ROW_LIMIT rows,
  // non-key text columns read as MetadataRows.TRIAL_VERSION_TEXT and timestamps are truncated to the day.
  public static final int TRIAL_ROW_LIMIT = 10;
  public final boolean isTrial = true;
  public final int trialLimit = TRIAL_ROW_LIMIT;

  public boolean isTrialMode()
  {
    return isTrial;
  }
  /**
   * Cleared at the end of every executeCall and set again only for oversized table-data results.
   */
  public boolean paged = false;

  /**
   * Read by logQueryResult to time the whole query; this class does not assign it.
   */
  public long queryStartMillis;
  /**
   * Set at the start of each executeCall and used by logQueryResult to time the latest page.
   */
  public long pageStartMillis;
  /**
   * Running row count to which logQueryResult adds each page; the query summary reports this
   * total.
   */
  public long rowsReturned = 0L;

  public int defaultIsolation = 2;

  /**
   * Timestamp name of the current replication log, shared by beginChangeSet and endChangeSet so
   * the closed temp file can be found and renamed.
   */
  private String changeSetTimestamp = "";

  private String sessionLabel = null;
  /**
   * Lower-cased type names from the ignoretypes property; null means not yet read, and an empty
   * list means no type is remapped.
   */
  private ArrayList<String> ignoredTypes = null;
  /**
   * -1 means maxprecision has not been read yet; 0 means no cap applies.
   */
  private int maxPrecision = -1;
  private String lastInfo = null;
  /**
   * Memo of the _userconnection property, used to tag log lines.
   */
  private String userConnectionValue = null;
  private String edition = null;

  /**
   * Filled by loadQueryVariables with one entry per computed select column, keyed by the
   * upper-cased alias.
   */
  private Hashtable<String, FormulaRef> variables = new Hashtable();
  /**
   * Literal select columns from the same pass, also keyed by the upper-cased alias.
   */
  private Hashtable<String, Token> constants = new Hashtable();

  private SchemaRegistry schemaProvider;

  FunctionRegistry customFunctions = null;

  ValueMode emptyValueMode = ValueMode.DEFAULT_EMPTY;
  ValueMode nullValueMode = ValueMode.DEFAULT_NULL;

  /**
   * Unique key under which this instance registers in ConnectionPool; initLogging also uses it to
   * name the event-sink log target.
   */
  String poolKey = IdGenerator.newId();

  OAuthTokenManager oauthHandler = null;

  private String logHandle = null;
  /**
   * -1 until set; initializeConnection and setQueryCacheSize attach the shared QueryCache only for
   * positive values.
   */
  int queryCacheSize = -1;

  /**
   * Lifetime in seconds passed to the shared MetadataCache; 0 routes lookups to the private
   * metadataCache instead. The schemacacheduration property overrides it.
   */
  int schemaCacheSeconds = 3600;
  /**
   * Set by connectWithSettings for connections built outside a normal open sequence.
   */
  boolean standalone = false;

  private static Hashtable<String, Class> classRegistry = null;

  private LogListener logListener = null;
  private EventSink eventSink = null;
  /**
   * Upper-case hex digits used by encodeHexChar.
   */
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Falls back to 15 when the timeout property is missing or cannot be converted, because any
   * exception from ValueConverter.toInt leaves the default in place.
   */
  public int getTimeout()
  {
    int to = 15;
    try
    {
      to = ValueConverter.toInt(getProperty("timeout"));
    }
    catch (Exception ex) {
    }
    return to;
  }

  /**
   * The property is read once and remembered; a null result is not remembered, so the lookup
   * repeats until the property exists.
   */
  private String getUserConnection()
  {
    if (this.userConnectionValue == null)
      this.userConnectionValue = getProperty("_userconnection");
    return this.userConnectionValue;
  }

  public boolean isUpperCaseIdentifiers()
  {
    return getBooleanProperty("UpperCaseIdentifiers", false);
  }

  /**
   * Decides which keys take part in cacheId. With a CacheKeyProperties plugin option, a key counts
   * only when its lower-case form occurs as a substring of that option, so "user" counts for an
   * option holding "username". Without the option every key counts except schemacacheduration and
   * other.
   */
  private boolean isCachedProperty(String key)
  {
    boolean isCached = false;
    String exclusion = Settings.options.getString("CacheKeyProperties");
    if (!StringUtils.isNullOrEmpty(exclusion)) {
      if (exclusion.indexOf(key
        .toLowerCase()) != -1)
        isCached = true;
    }
    else if ((!key.toLowerCase().equals("schemacacheduration")) && (
      !key.toLowerCase().equals("other"))) {
      isCached = true;
    }

    return isCached;
  }

  /**
   * Only decimal, double and float with both values present are touched: a scale larger than the
   * precision is clamped to one below it, so size "5" with scale "8" yields "4", while scale "2"
   * stays "2". Every other case returns null, so callers get a null scale for non-numeric types
   * even when one was given.
   */
  private String adjustScale(String size, String scale, String type)
    throws CacheException
  {
    String newScale = null;
    if ((scale != null) && (!scale.equals("")) && (size != null) && (!size.equals(""))) {
      String lcType = type.toLowerCase();
      if ((lcType.equals("decimal")) || (lcType.equals("double")) || (lcType.equals("float"))) {
        try {
          int s = ValueConverter.toInt(scale);
          int precision = ValueConverter.toInt(size);
          if (s > precision)
            newScale = "" + (precision - 1);
          else
            newScale = "" + scale;
        }
        catch (Exception ex) {
          throw Messages.createException("InvalidConnectionProperty", "Invalid schema configuration: The scale and size (precision) must be numeric.", new Object[0]);
        }
      }
    }

    return newScale;
  }

  /**
   * Size handling has two stages. A string column whose size is empty, zero or negative gets
   * getDefaultColumnSize, so "" becomes "2000" by default, and a parse failure there leaves the
   * size as it was. Then a positive maxprecision replaces the size of every decimal, double and
   * float column.
   */
  private String applyColumnSize(String size, String type)
    throws CacheException
  {
    String newSize = size;
    try {
      int s = 0;
      if ((size != null) && (size.length() > 0))
        s = Integer.parseInt(newSize);

      if ((s <= 0) && (type.equalsIgnoreCase("string"))) {
        int def = getDefaultColumnSize();
        newSize = "" + def;
      }
    }
    catch (Exception ex)
    {
    }

    // maxprecision is parsed once per instance; setting the field to 0 before parsing means a
    // missing property is not looked up again.
    if (this.maxPrecision == -1) {
      String prop = getProperty("maxprecision");
      this.maxPrecision = 0;
      if ((prop != null) && (!prop.equals(""))) {
        try {
          this.maxPrecision = ValueConverter.toInt(prop);
        }
        catch (Exception ex) {
          throw Messages.createException("InvalidConnectionProperty", "Incorrect value for the connection property Max Precision. It requires an integer. The following value was provided: {0}.", new Object[] { prop });
        }
      }
    }

    if (this.maxPrecision > 0) {
      String lcType = type.toLowerCase();
      if ((lcType.equals("decimal")) || (lcType.equals("double")) || (lcType.equals("float")))
        newSize = "" + this.maxPrecision;
    }
    return newSize;
  }

  /**
   * Columns whose type appears in the comma-separated ignoretypes property are reported as string.
   * With ignoretypes "Date,Time", both "date" and "DATE" map to "string" because the list and the
   * input are both lower-cased; other types pass through.
   */
  private String mapIgnoredType(String type)
    throws CacheException
  {
    String newType = type;
    if (this.ignoredTypes == null) {
      this.ignoredTypes = new ArrayList();
      String typeList = getProperty("ignoretypes");
      if ((typeList != null) && (!typeList.equals(""))) {
        typeList = typeList.toLowerCase();
        try {
          String[] types = StringUtils.split(typeList, ',');
          for (int c = 0; c < types.length; c++)
            this.ignoredTypes.add(types[c]);
        }
        catch (Exception ex)
        {
          throw Messages.createException("InvalidConnectionProperty", "Incorrect value for the connection property Ignore Types. It must be a comma-separated string of types. The following value was provided: [{0}].", new Object[] { typeList });
        }
      }

    }

    if (this.ignoredTypes.size() > 0) {
      type = type.toLowerCase();
      if (this.ignoredTypes.contains(type)) {
        newType = "string";
      }
    }
    return newType;
  }

  /**
   * Keys are lower-cased so two cacheIds that differ only in case share a cache; the cache is
   * created on first use inside CACHE_LOCK, so two threads cannot install different instances for
   * one key.
   */
  private static MetadataCache getConnectionCache(String connectionKey)
  {
    connectionKey = connectionKey.toLowerCase();
    synchronized (CACHE_LOCK) {
      MetadataCache cache = (MetadataCache)CACHE_BY_CONNECTION.get(connectionKey);
      if (cache == null) {
        cache = new MetadataCache();
        CACHE_BY_CONNECTION.put(connectionKey, cache);
      }
      return cache;
    }
  }

  private void removeConnectionCache(String connectionKey)
  {
    connectionKey = connectionKey.toLowerCase();
    synchronized (CACHE_LOCK) {
      CACHE_BY_CONNECTION.remove(connectionKey);
    }
  }

  /**
   * A positive value expires entries in every shared cache; the private cache is always expired
   * with 7200 seconds, whatever value is passed.
   */
  private void setCacheTimeout(int seconds)
  {
    synchronized (CACHE_LOCK) {
      if (seconds > 0) {
        Set<String> connectionKeys = CACHE_BY_CONNECTION.keySet();
        for (Iterator<String> it = connectionKeys.iterator(); it.hasNext(); ) {
          String conn = (String)it.next();
          MetadataCache cache = (MetadataCache)CACHE_BY_CONNECTION.get(conn);
          cache.expireAll(seconds);
        }
      }

      this.metadataCache.expireAll(7200);
    }
  }

  /**
   * Text dump of every shared cache: a total count, then one CONN [key] header per connection
   * followed by that cache's describe output.
   */
  static String dumpMetadataCache()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuilder().append("[MetaData Cache Dump Begin], Total: ").append(CACHE_BY_CONNECTION.keySet().size()).toString()).append("\n");
    Iterator<String> connectionKeys = CACHE_BY_CONNECTION.keySet().iterator();
    while (connectionKeys.hasNext()) {
      String connectionKey = (String)connectionKeys.next();
      sb.append("\n").append(new StringBuilder().append("CONN [").append(connectionKey).append("]").toString());
      sb.append(((MetadataCache)CACHE_BY_CONNECTION.get(connectionKey)).describe());
    }

    sb.append("[MetaData Cache Dump End]");

    return sb.toString();
  }

  /**
   * A non-zero duration reads the shared cache for this connection key, zero reads the private
   * cache. Table names are upper-cased so lookups ignore case. A hit is passed through
   * MetadataRows.copyRows before being returned, and is logged at verbosity 5.
   */
  private List<ColumnInfo> getCachedColumns(String connectionKey, String table, int schemaCacheDuration)
  {
    List<ColumnInfo> cached = null;
    MetadataCache cache = null;
    if (schemaCacheDuration != 0) {
      cache = getConnectionCache(connectionKey);
      cached = cache.getColumns(table.toUpperCase(), schemaCacheDuration);
    }
    else {
      cached = this.metadataCache.getColumns(table.toUpperCase(), 7200);
    }

    if (cached != null) {
      cached = MetadataRows.copyRows(cached);
      log(new StringBuilder().append("Retrieved ").append(cached.size()).append(" cached columns of the table ").append(table).append(".").toString(), 5);
    }

    return cached;
  }

  /**
   * Only table and view kinds are looked up; other kinds, a null or empty name, or a miss give
   * null. A hit is rewrapped around RowData.withFlag(row, false), which assumes every cached entry
   * is a RowWrapper.
   */
  private ColumnInfo getCachedTable(String connectionKey, String table, TableKind type, int schemaCacheDuration)
  {
    if ((table != null) && (table.length() > 0)) {
      MetadataCache cache = null;
      ColumnInfo cached = null;
      if (type == TableKind.ST_TABLE) {
        if (schemaCacheDuration != 0) {
          cache = getConnectionCache(connectionKey);
          cached = cache.getTableInfo(table.toUpperCase(), schemaCacheDuration);
        }
        else {
          cached = this.metadataCache.getTableInfo(table.toUpperCase(), 7200);
        }
      }
      else if (type == TableKind.ST_VIEW) {
        if (schemaCacheDuration != 0) {
          cache = getConnectionCache(connectionKey);
          cached = cache.getViewInfo(table, schemaCacheDuration);
        }
        else {
          cached = this.metadataCache.getViewInfo(table.toUpperCase(), 7200);
        }
      }

      if (cached != null) {
        cached = new RowWrapper(RowData.withFlag(((RowWrapper)cached).getRow(), false));
      }
      return cached;
    }

    return null;
  }

  /**
   * Empty column lists and empty names are not cached. The shared cache always receives the list;
   * the private cache gets it too when the duration is 0, since getCachedColumns reads only the
   * private one in that case.
   */
  private void cacheColumns(String connectionKey, String table, List<ColumnInfo> tables, int schemaCacheDuration)
  {
    if ((tables == null) || (tables.size() == 0) || (table == null) || (table.length() == 0)) {
      return;
    }
    getConnectionCache(connectionKey).putColumns(table.toUpperCase(), tables);
    if (schemaCacheDuration == 0) {
      this.metadataCache.putColumns(table.toUpperCase(), tables);
    }

    log(new StringBuilder().append("Caching ").append(tables.size()).append(" columns of the table ").append(table).append(".").toString(), 5);
  }

  /**
   * Same split as cacheColumns, for table and view rows; rows of any other kind are not cached.
   */
  private void cacheTable(String connectionKey, String table, ColumnInfo tableRow, TableKind type, int schemaCacheDuration)
  {
    if ((tableRow == null) || (table.length() == 0)) {
      return;
    }
    MetadataCache cache = getConnectionCache(connectionKey);
    if (type == TableKind.ST_TABLE) {
      cache.putTableInfo(table.toUpperCase(), tableRow);
      if (schemaCacheDuration == 0) {
        this.metadataCache.putTableInfo(table.toUpperCase(), tableRow);
      }
    }
    else if (type == TableKind.ST_VIEW) {
      cache.putViewInfo(table.toUpperCase(), tableRow);
      if (schemaCacheDuration == 0) {
        this.metadataCache.putViewInfo(table.toUpperCase(), tableRow);
      }
    }
  }

  /**
   * Backtick quoting is chosen only when both the open and the close quote options are a backtick;
   * any other pair gives the default style.
   */
  public Replacement getQuoteStyle()
  {
    String openQuote = Settings.options.getString("IdentifierOpenQuote");
    String closeQuote = Settings.options.getString("IdentifierCloseQuote");

    if ((StringUtils.equalsIgnoreCase("`", openQuote)) && (StringUtils.equalsIgnoreCase("`", closeQuote)))
    {
      return Replacement.BACKTICK;
    }

    return Replacement.DEFAULT;
  }

  public void setTimeout(int value)
  {
    putProperty("timeout", new StringBuilder().append("").append(value).toString());
  }

  /**
   * Jar locations are returned as given; other values go through expandPath, and a missing
   * location becomes "" rather than null.
   */
  public String getLocation2()
  {
    String location = getProperty("location");
    if (StringUtils.isJarPath(location))
    {
      return location;
    }
    String path = expandPath(location);
    if (path == null) {
      return "";
    }
    return path;
  }

  /**
   * Script folder for the current schema: the location itself when the schema equals the default
   * schema name (ignoring case), otherwise the location joined with the schema name as a
   * subfolder.
   */
  public String getAccessFolder()
  {
    String tableName = getSchema();
    if (tableName.equalsIgnoreCase("Magento"))
    {
      return getLocation2();
    }
    return StringUtils.combinePath(getLocation2(), tableName);
  }

  public String getLogFile()
  {
    String path = expandPath(getProperty("logfile"));
    if (path == null) {
      return "";
    }
    return path;
  }

  /**
   * Stays false when normalizeschema is unset or empty; otherwise the value is parsed with false
   * as the fallback.
   */
  public boolean isNormalizeSchema()
    throws CacheException
  {
    boolean value = false;
    if (!StringUtils.isNullOrEmpty(getProperty("normalizeschema"))) {
      value = StringUtils.toBoolean(getProperty("normalizeschema"), false);
    }
    return value;
  }

  public String getPseudoColumns()
  {
    return getProperty("PseudoColumns");
  }

  public void setPseudoColumns(String value)
  {
    putProperty("PseudoColumns", value);
  }

  private String resolveTildePath(String path)
  {
    return null;
  }

  /**
   * Null and empty paths come back unchanged; a path starting with ~ is replaced only when
   * resolveTildePath yields a non-null result.
   */
  private String expandPath(String path)
  {
    if ((path == null) || (path.length() <= 0)) {
      return path;
    }

    if (path.charAt(0) == '~') {
      String expanded = resolveTildePath(path);
      if (expanded != null) {
        path = expanded;
      }
    }
    return path;
  }

  String getDefaultLocation()
    throws Exception
  {
    String path = getLocation2();
    if (path != null) {
      return path;
    }
    File f = new File(".");
    String location = f.getCanonicalPath();
    return location;
  }

  /**
   * Resolution order: empty, absolute and jar paths are returned as given; then the tilde form;
   * then the path under the working directory when it exists as a file (only with testExists) or
   * as a directory; otherwise the path under the folder holding this class's code source. Any
   * exception yields null.
   */
  String resolveFilePath(String path, boolean testExists)
  {
    try {
      if (StringUtils.isNullOrEmpty(path)) {
        return path;
      }

      if (StringUtils.isAbsolutePath(path)) {
        return path;
      }

      if (StringUtils.isJarPath(path)) {
        return path;
      }

      String tryTilde = resolveTildePath(path);
      if (tryTilde != null) {
        return tryTilde;
      }

      String defaultLoc = StringUtils.combinePath(new File(".").getCanonicalPath(), path);
      if ((testExists) && (StringUtils.fileExists(defaultLoc)))
      {
        return defaultLoc;
      }

      if (StringUtils.directoryExists(defaultLoc))
      {
        return defaultLoc;
      }

      // Fall back to the folder holding the provider's own jar.
      String jarLoc = "";
      try {
        String jarFile = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        // A URL path such as "/C:/lib/x.jar" carries a slash before the drive letter; dropping it
        // gives "C:/lib/x.jar", so the folder can be cut at the last '/'.
        if (((jarFile.startsWith("\\")) || (jarFile.startsWith("/"))) && (jarFile.indexOf(':') == 2)) {
          jarFile = jarFile.substring(1);
        }
        int last = jarFile.lastIndexOf('/');
        jarLoc = jarFile.substring(0, last);
      } catch (Exception ex) {
      }
      String jarLocation = StringUtils.combinePath(jarLoc, path);

      return jarLocation;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Reads the number after '=': "BatchSize=500" gives 500, while "BatchSize=0" and unparseable
   * numbers both give -1, so zero counts as unset.
   */
  private int parseOptionInt(String cacheOption)
  {
    String[] items = cacheOption.split("=");
    int value = -1;
    try {
      value = StringUtils.parseInt(items[1]);
    }
    catch (CacheException e) {
      value = -1;
    }
    if (value == 0)
      value = -1;
    return value;
  }

  /**
   * Builds the cache database options in two passes: first the individual connection properties
   * (EnforcePrimaryKeys falling back to the plugin option), then the comma list in cacheoptions,
   * whose entries override the first pass. All whitespace is removed from the list first, so
   * "AutoCommit, BatchSize = 100" becomes "AutoCommit,BatchSize=100". Unrecognized entries are
   * ignored.
   */
  protected CacheOptions createCacheOptions()
    throws CacheException
  {
    CacheOptions options = new CacheOptions();

    String value = getStoresUppercaseIdentifiers();
    if ((value != null) && (value.length() > 0)) {
      options.setStoresUppercaseIdentifiers(parseBoolean(value));
    }

    value = getStoresLowercaseIdentifiers();
    if ((value != null) && (value.length() > 0)) {
      options.setStoresLowercaseIdentifiers(parseBoolean(value));
    }

    value = getCacheTransactionSize();
    if ((value != null) && (value.length() > 0)) {
      options.setCacheTransactionSize(parseIntOrDefault(value, 0));
    }

    value = getCacheCommandTimeout();
    if ((value != null) && (value.length() > 0)) {
      options.setCacheCommandTimeout(parseIntOrDefault(value, 0));
    }

    value = getEnforcePrimaryKeys();
    if ((value != null) && (value.length() > 0)) {
      options.setEnforcePrimaryKeys(parseBoolean(value));
    }
    else {
      value = Settings.options.getString("EnforcePrimaryKeys");
      if ((value != null) && (value.length() > 0)) {
        options.setEnforcePrimaryKeys(parseBoolean(value));
      }

    }

    value = this.properties.get("cacheoptions");
    if ((value == null) || (value.length() <= 0)) {
      return options;
    }
    value = StringUtils.replaceAll(value, "\\s+", "");
    String[] cacheOptions = value.split(",");

    // Flag names compare ignoring case, but ColumnNameMaxSize, BatchSize and TransactionSize are
    // matched by a case-sensitive prefix, so "batchsize=10" is ignored.
    for (String cacheOption : cacheOptions) {
      if (cacheOption.equalsIgnoreCase("AutoCommit")) {
        options.setAutoCommit(true);
      }
      else if (cacheOption.equalsIgnoreCase("AutoTruncateStrings")) {
        options.setAutoTruncateStrings(true);
      }
      else if (cacheOption.equalsIgnoreCase("AlterSchema")) {
        options.setAlterSchema(true);
      }
      else if (cacheOption.equalsIgnoreCase("WithTruncate")) {
        options.setWithTruncate(true);
      }
      else if (cacheOption.equalsIgnoreCase("DropExisting")) {
        options.setDropExisting(true);
      }
      else if (cacheOption.equalsIgnoreCase("SkipDeleted")) {
        options.setSkipDeleted(true);
      }
      else if (cacheOption.toLowerCase().startsWith("ColumnNameIncludeVowels".toLowerCase())) {
        String[] items = cacheOption.split("=");
        if (items.length < 2) {
          throw new CacheException("CacheOptions", MessageFormat.format("{0} requires a {1} value to assigned. Please set the option as such: {0}={2}.", new Object[] { "ColumnNameIncludeVowels", "boolean", "True/False" }));
        }

        if ((!items[1].toLowerCase().equals("true")) && (!items[1].toLowerCase().equals("false")))
        {
          throw new CacheException("CacheOptions", MessageFormat.format("The value [{1}] is not supported by {0}. Supported values are: {2}.", new Object[] { "ColumnNameIncludeVowels", items[1], "{True, False}" }));
        }

        options.setColumnNameIncludeVowels(items[1].toLowerCase().equals("true"));
      }
      else if (cacheOption.startsWith("ColumnNameMaxSize")) {
        options.setColumnNameMaxSize(parseOptionInt(cacheOption));
      }
      else if (cacheOption.startsWith("BatchSize")) {
        options.setBatchSize(parseOptionInt(cacheOption));
      }
      else if (cacheOption.startsWith("TransactionSize")) {
        options.setTransactionSize(parseOptionInt(cacheOption));
      }
      else if (cacheOption.toLowerCase().startsWith("enforceprimarykeys")) {
        String[] items = cacheOption.split("=");
        if (items.length < 2) {
          throw new CacheException("CacheOptions", MessageFormat.format("{0} requires a {1} value to assigned. Please set the option as such: {0}={2}.", new Object[] { "EnforcePrimaryKeys", "boolean", "True/False" }));
        }

        if ((!items[1].toLowerCase().equals("true")) && (!items[1].toLowerCase().equals("false")))
        {
          throw new CacheException("CacheOptions", MessageFormat.format("The value [{1}] is not supported by {0}. Supported values are: {2}.", new Object[] { "EnforcePrimaryKeys", items[1], "{True, False}" }));
        }

        options.setEnforcePrimaryKeys(items[1].toLowerCase().equals("true"));
      }
      else if (cacheOption.equalsIgnoreCase("ReplaceInvalidDatesWithNull")) {
        options.setReplaceInvalidDatesWithNull(true);
      }
      else if (cacheOption.equalsIgnoreCase("StoresUppercaseIdentifiers")) {
        options.setStoresUppercaseIdentifiers(true);
      }
      else if (cacheOption.equalsIgnoreCase("StoresLowercaseIdentifiers")) {
        options.setStoresLowercaseIdentifiers(true);
      }
      else if (cacheOption.equalsIgnoreCase("ContinueOnError")) {
        options.setContinueOnError(true);
      }
      else if (cacheOption.toLowerCase().startsWith("replicateintervalunit")) {
        options.setReplicateIntervalUnit(cacheOption.split("=")[1]);
      }
      else if (cacheOption.toLowerCase().startsWith("replicateinterval")) {
        options.setReplicateInterval(parseOptionInt(cacheOption));
      }
      else if ((cacheOption.toLowerCase().startsWith("temp")) || (cacheOption.toLowerCase().startsWith("temporary")) || (cacheOption.toLowerCase().startsWith("usetemptable"))) {
        String[] items = cacheOption.split("=");
        if (items.length == 1) {
          options.setUseTempTable(true);
        }
        else {
          if ((!items[1].toLowerCase().equals("true")) && (!items[1].toLowerCase().equals("false")))
          {
            throw new CacheException("CacheOptions", MessageFormat.format("The value [{1}] is not supported by {0}. Supported values are: {2}.", new Object[] { "UseTempTable", items[1], "{True, False}" }));
          }

          options.setUseTempTable(items[1].toLowerCase().equals("true"));
        }
      }
    }

    return options;
  }

  public void setLocation(String value)
  {
    putProperty("Location", value);
  }

  public void setProperty(String name, String value)
  {
    putProperty(name, value);
  }

  /**
   * Stores a property under its normalized key with all whitespace removed, so "Cache Location"
   * and "cachelocation" meet. A null value stores nothing but still refreshes cacheId.
   * Plugin-configured catalog and schema property names are mirrored to catalog and schema, and
   * the raw names uid and pwd (case-sensitive) are mirrored to user and password.
   */
  public void putProperty(String name, String value)
  {
    String key = StringUtils.replaceAll(StringUtils.normalizeKey(name), "\\s+", "");

    if (this.properties == null) {
      this.properties = new Hashtable();
    }

    if (value != null) {
      String catalogProp = Settings.options.getString("CatalogProperty");
      String schemaProp = Settings.options.getString("SchemaProperty");
      if ((!StringUtils.isNullOrEmpty(catalogProp)) && (StringUtils.equalsIgnoreCase(key, catalogProp))) {
        this.properties.put("catalog", value);
      }
      else if ((!StringUtils.isNullOrEmpty(schemaProp)) && (StringUtils.equalsIgnoreCase(key, schemaProp))) {
        this.properties.put("schema", value);
      }

      this.properties.put(key, value);

      if (name.equals("uid")) {
        this.properties.put("user", value);
      }

      if (name.equals("pwd")) {
        this.properties.put("password", value);
      }

    }

    // cacheId is recomputed only after initializeConnection has set it, so later property changes
    // move this connection to a different shared cache.
    if (!StringUtils.isNullOrEmpty(this.cacheId))
      this.cacheId = getConnectionString(true);
  }

  /**
   * Normalizes the key as putProperty does, but does not strip whitespace.
   */
  public String getProperty(String key)
  {
    return this.properties.get(StringUtils.normalizeKey(key));
  }

  /**
   * The three setting strings are applied in the order other, applicationsettings,
   * profilesettings, so a key in a later string overwrites the same key from an earlier one.
   */
  public void loadOtherSettings()
    throws Exception
  {
    if (this.properties.containsKey("other")) {
      loadSettingsFromString(this.properties.get("other"));
    }

    if (this.properties.containsKey("applicationsettings")) {
      loadSettingsFromString(this.properties.get("applicationsettings"));
    }

    if (this.properties.containsKey("profilesettings"))
      loadSettingsFromString(this.properties.get("profilesettings"));
  }

  /**
   * Every parsed pair goes through putProperty, so keys are normalized and aliases applied exactly
   * as for directly set properties.
   */
  public void loadSettingsFromString(String settings)
    throws Exception
  {
    Hashtable hash = PropertyParser.parse(settings);
    Enumeration e = hash.keys();

    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = (String)hash.get(key);

      putProperty(key, value);
    }
  }

  /**
   * Reads extra properties from the file named by runtimesettings; a missing file is an error,
   * while an unset property is simply ignored.
   */
  public void loadRuntimeSettings()
    throws Exception
  {
    String settingsFile = this.properties.get("runtimesettings");
    if ((settingsFile == null) || (settingsFile.length() <= 0)) {
      return;
    }
    if (!new File(settingsFile).exists()) {
      throw Messages.createException("ConnectionException", "Loading runtime settings failed. The file specified does not exist. File: {0}.", new Object[] { settingsFile });
    }

    String value = StringUtils.readFile(settingsFile);
    // Trims whitespace at both ends and turns each line break into ';', so a file holding
    // "a=1\r\nb=2\n" becomes "a=1;b=2" and parses like a connection string.
    int s = 0;
    while ((s < value.length()) && (Character.isWhitespace(value.charAt(s)) == true)) s++;
    int e = value.length() - 1;
    while ((e > s) && (Character.isWhitespace(value.charAt(e)) == true)) e--;
    value = value.substring(s, e + 1);
    value = value.replaceAll("\r\n", "\n");
    value = value.replaceAll("\n", ";");

    Hashtable hash = PropertyParser.parse(value);
    Enumeration keys = hash.keys();

    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String val = (String)hash.get(key);
      setProperty(key, val);
    }
  }

  /**
   * Adds defaults declared as input rows of the sys_connect script, only when the
   * HasDynamicProperty plugin option is on. Names are lower-cased with whitespace removed, a
   * missing default becomes "", and "option:" names also register a plugin option. Keys that are
   * already set keep their value, so user settings win over script defaults.
   */
  public void loadDynamicProperties()
    throws Exception
  {
    if (!Settings.options.isEnabled("HasDynamicProperty")) {
      return;
    }
    List<ColumnInfo> list = getConnectionInfoItems();
    for (ColumnInfo row : list) {
      String name = row.get("info:name");

      if (name != null) {
        String key = StringUtils.replaceAll(name.toLowerCase(), "\\s+", "");
        String value = row.get("info:default");
        if (value == null) {
          value = "";
        }

        if (key.startsWith("option:")) {
          Settings.options.addOption(new StringBuilder().append(key.substring("option:".length())).append("=").append(value).toString());
        }
        if (!this.properties.containsKey(key)) {
          this.properties.put(key, value);
        }
      }
    }
  }

  /**
   * Runs sys_connect as an info query and keeps only rows whose info:type is input; without a
   * sys_connect script the list is empty.
   */
  public List<ColumnInfo> getConnectionInfoItems()
    throws Exception
  {
    List list = new ArrayList();
    String schemaFile = "sys_connect.rsd";

    if ((StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) || (getSchemaProvider().hasSchema(schemaFile)))
    {
      List<ColumnInfo> items = getSchemaInfoRows("sys_connect", true);
      for (ColumnInfo row : items) {
        String type = null;
        type = row.get("info:type");
        if ((type != null) && (type.equalsIgnoreCase("input")))
        {
          list.add(row);
        }
      }
    }
    return list;
  }

  public String getCacheDriver()
  {
    String driver = null;

    driver = getProperty("cachedriver");
    if (StringUtils.isNullOrEmpty(driver)) {
      driver = getProperty("cacheprovider");
    }
    if ((driver != null) && (driver.length() > 0)) {
      return driver;
    }

    return "org.apache.derby.jdbc.EmbeddedDriver";
  }

  /**
   * An explicit cacheconnection wins. Otherwise, only for the embedded Derby driver, the URL is
   * built from cachelocation, inventing and storing a default location when none is set, so a
   * cache at "/data/cache" gives "jdbc:derby:/data/cache;create=true". Other drivers without
   * cacheconnection get the empty or null value back, which initializeConnection rejects.
   */
  public String getCacheConnectionString()
    throws Exception
  {
    String result = getProperty("cacheconnection");
    if ((StringUtils.isNullOrEmpty(result)) && (getCacheDriver().toLowerCase().equals("org.apache.derby.jdbc.EmbeddedDriver".toLowerCase())))
    {
      String derbyFile = getCacheLocation();
      if (StringUtils.isNullOrEmpty(derbyFile)) {
        this.useTempLocation = true;
        derbyFile = createDefaultCacheLocation();
        putProperty("cachelocation", derbyFile);
      }

      result = new StringBuilder().append("jdbc:derby:").append(derbyFile).append(";create=true").toString();
    }
    return result;
  }

  /**
   * Only the folder part of the location must exist; an empty location passes.
   */
  private void validateLocation()
    throws Exception
  {
    String location = getLocation2();
    if ((!StringUtils.isNullOrEmpty(location)) && (!StringUtils.fileExists(StringUtils.getFolder(location))))
      throw Messages.createException("ConnectionException", "The file or the folder provided in the connection string does not exist. Location: {0}", new Object[] { location });
  }

  /**
   * Picks the default Derby cache folder: the cache folder beside the location's folder, else
   * beside the resolved location, and neither of these for jar locations. Failing both, it takes
   * this class's code source file name without its extension and resolves that through
   * resolveFilePath.
   */
  String createDefaultCacheLocation()
    throws Exception
  {
    validateLocation();
    String fileName = "";
    String parent = getLocation2();
    String grandParent = StringUtils.getFolder(parent);
    String greatGrandParent = resolveFilePath(getLocation2(), false);
    if (StringUtils.isJarPath(parent)) {
      grandParent = "";
      greatGrandParent = "";
    }
    if (!StringUtils.isNullOrEmpty(grandParent)) {
      return StringUtils.combinePath(grandParent, this.cacheFolderName);
    }
    if (!StringUtils.isNullOrEmpty(greatGrandParent)) {
      return StringUtils.combinePath(greatGrandParent, this.cacheFolderName);
    }

    try {
      String jarFile = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
      fileName = new File(jarFile).getName();
      int pos = fileName.lastIndexOf('.');
      if (pos > -1) {
        fileName = fileName.substring(0, pos);
      }
    }
    catch (Exception ex)
    {
    }
    String location = resolveFilePath(fileName, true);

    String def = location;

    File f = new File(location);

    // Probe whether the location can be created.
    boolean writable = true;
    // When nothing exists at the chosen spot, an empty file is created and removed again to probe
    // whether that place can be written.
    if (!f.exists()) {
      try {
        writable = f.createNewFile();
      }
      catch (Exception ex)
      {
      }
      finally
      {
        if (f.exists()) {
          try {
            f.delete();
          } catch (Exception ex) {
          }
        }
      }
      writable = (writable) || (f.exists());
    }

    writable = (writable == true) || (f.canRead()) || (f.canWrite());

    if (!writable) {
      location = def;
    }
    return location;
  }

  public String getCacheLocation()
  {
    String value = getProperty("cachelocation");
    return expandPath(value);
  }

  /**
   * Conversion failures, including unrecognized text, read as false.
   */
  private boolean parseBoolean(String value)
  {
    boolean boolValue = false;
    try {
      boolValue = ValueConverter.toBoolean(value);
    }
    catch (Exception ex)
    {
    }
    return boolValue;
  }

  /**
   * Returns defaultValue when the text is not a plain integer, so "abc" or "1.5" with default 0
   * give 0.
   */
  private int parseIntOrDefault(String value, int defaultValue)
  {
    int intValue = defaultValue;
    try {
      intValue = Integer.parseInt(value);
    }
    catch (Exception ex)
    {
    }
    return intValue;
  }

  public boolean isCacheMetadata()
  {
    return getBooleanProperty("cachemetadata", false);
  }

  /**
   * Any failure while reading replaceinvaliddateswithnull reads as false.
   */
  public boolean isReplaceInvalidDates()
  {
    try {
      return getBooleanProperty("replaceinvaliddateswithnull", false);
    }
    catch (Exception ex) {
    }
    return false;
  }

  public boolean isConvertDateTimeToGmt()
  {
    boolean value = getBooleanProperty("convertdatetimetogmt", false);
    return value;
  }

  public boolean isDateTimeGmt()
  {
    return isConvertDateTimeToGmt();
  }

  /**
   * Defaults to true when enablemultiplesyncs is unset or empty.
   */
  public Boolean isEnableMultipleSyncs()
  {
    String value = getProperty("enablemultiplesyncs");
    boolean v = true;
    if ((value != null) && (value.length() > 0)) {
      v = parseBoolean(value);
    }
    return Boolean.valueOf(v);
  }

  public String getStoresUppercaseIdentifiers()
  {
    return this.properties.get("storesuppercaseidentifiers");
  }

  public String getStoresLowercaseIdentifiers()
  {
    return this.properties.get("storeslowercaseidentifiers");
  }

  public String getEnforcePrimaryKeys()
  {
    return this.properties.get("enforceprimarykeys");
  }

  public String getCacheTransactionSize()
  {
    return this.properties.get("cachetransactionsize");
  }

  public String getCacheCommandTimeout()
  {
    return this.properties.get("cachecommandtimeout");
  }

  /**
   * Defaults to 2000 when defaultcolumnsize is unset; a non-numeric value makes
   * PropertyParser.parseInt throw.
   */
  public int getDefaultColumnSize()
    throws CacheException
  {
    String sizeStr = this.properties.get("defaultcolumnsize");
    if ((sizeStr == null) || (sizeStr.length() <= 0))
      sizeStr = "2000";
    return PropertyParser.parseInt(sizeStr);
  }

  /**
   * Writes the raw key straight into the table, skipping putProperty, so cacheId is not refreshed;
   * empty values are ignored.
   */
  public void setCacheLocation(String value)
  {
    if (!StringUtils.isNullOrEmpty(value)) {
      if (this.properties == null) this.properties = new Hashtable();
      this.properties.put("cachelocation", value);
    }
  }

  public boolean isOffline() {
    String propValue = getProperty("offline");
    return parseBoolean(propValue);
  }

  public void setOffline(boolean value) {
    putProperty("offline", new StringBuilder().append("").append(value).toString());
  }

  List<ColumnInfo> getSchemaRows(String table)
    throws Exception
  {
    return getAdoNetSchema(table);
  }

  /**
   * Uses the property named by the CatalogProperty plugin option when that is set, else catalog; a
   * missing value becomes "" and is upper-cased when UpperCaseIdentifiers is on.
   */
  public String getCatalog() {
    String catalog = null;
    String catalogProp = Settings.options.getString("CatalogProperty");
    if (StringUtils.isNullOrEmpty(catalogProp))
      catalog = getProperty("catalog");
    else {
      catalog = getProperty(catalogProp);
    }

    if (StringUtils.isNullOrEmpty(catalog)) {
      catalog = "";
    }

    if (isUpperCaseIdentifiers()) {
      catalog = catalog.toUpperCase();
    }

    return catalog;
  }

  /**
   * The multi-schema name, when present, takes precedence over the configured schema property; the
   * result is never null and follows UpperCaseIdentifiers.
   */
  public String getSchema()
  {
    String schema = getMultiSchemaName();
    if ((schema == null) || (schema.length() <= 0)) {
      String schemaProp = Settings.options.getString("SchemaProperty");
      if (StringUtils.isNullOrEmpty(schemaProp))
        schema = getProperty("schema");
      else {
        schema = getProperty(schemaProp);
      }
    }

    if (StringUtils.isNullOrEmpty(schema)) {
      schema = "";
    }

    if (isUpperCaseIdentifiers()) {
      schema = schema.toUpperCase();
    }

    return schema;
  }

  /**
   * Returns "" unless the AllowMultipleSchemas plugin option is on; then the schema property,
   * falling back to profile.
   */
  private String getMultiSchemaName() {
    if (!Settings.options.isEnabled("AllowMultipleSchemas")) {
      return "";
    }

    String schema = getProperty("schema");
    if ((schema == null) || (schema.length() <= 0)) {
      schema = getProperty("profile");
    }

    return schema;
  }

  /**
   * Created once from the schema name, or the default schema name when that is empty, and reused
   * until releaseConnection clears it, so schema changes after the first call do not switch
   * registries.
   */
  public SchemaRegistry getSchemaProvider() throws Exception {
    if (this.schemaProvider == null) {
      String schemaKey = getSchema();
      if (StringUtils.isNullOrEmpty(schemaKey)) {
        schemaKey = "Magento";
      }
      this.schemaProvider = SchemaRegistry.forName(schemaKey);
    }
    return this.schemaProvider;
  }

  /**
   * Defaults to 1 for a missing, empty or unparseable verbosity.
   */
  public int getVerbosity()
  {
    int level = 1;
    try {
      if ((getProperty("verbosity") == null) || (getProperty("verbosity").equals("")))
        return 1;
      level = StringUtils.toInt(getProperty("verbosity"), 1);
    }
    catch (CacheException ex) {
      level = 1;
    }
    return level;
  }

  public String getMaxLogFileSize() {
    return getProperty("maxlogfilesize");
  }

  /**
   * Same as passing a null edition.
   */
  public MetadataConnection()
  {
    this(null);
  }

  /**
   * Each instance gets a fresh _userconnection id from the shared sequence, used to tag its log
   * lines.
   */
  public MetadataConnection(String edition) {
    setProperty("_userconnection", nextConnectionId());

    this.edition = edition;
  }

  private String nextConnectionId() {
    String next = "";
    synchronized (CACHE_LOCK) {
      next = "" + CONNECTION_SEQUENCE++;
    }

    return next;
  }

  /**
   * Hands out the same monitor for names that are equal ignoring case, creating it under
   * CACHE_LOCK on first request.
   */
  private Object getNameLock(String key) {
    Object myLock = null;

    synchronized (CACHE_LOCK) {
      key = key.toUpperCase();
      if (objectLocks.containsKey(key))
        myLock = objectLocks.get(key);
      else {
        myLock = new Object();
        objectLocks.put(key, myLock);
      }

    }

    return myLock;
  }

  /**
   * Uses the PseudoColumns property as the filter deciding which input rows appear as columns.
   */
  public List<ColumnInfo> getColumns(String table)
    throws Exception
  {
    String pseudoColumns = getPseudoColumns();
    return getFilteredColumns(table, pseudoColumns);
  }

  public List<ColumnInfo> getFilteredColumns(String table, String pseudoColumns)
    throws Exception
  {
    List columns = getSchemaInfoRows(table, true);
    return filterColumns(table, columns, pseudoColumns);
  }

  /**
   * Turns a script's info rows into column metadata rows. OUTPUT and DATA rows always become
   * columns, INPUT rows only when they match a pseudo-column. Names containing '*' are skipped
   * unless pseudoColumns is "*=*", and a trailing '#' marks a list column, so "tags#" becomes
   * "tags" with islist "true". Hidden columns, by IsHidden or by info:normalized false under
   * normalizeSchema, are dropped; pos counts only kept columns, so ordinals stay contiguous.
   */
  public List<ColumnInfo> filterColumns(String prefix, List<ColumnInfo> columns, String pseudoColumns) throws CacheException
  {
    List pcols = MetadataRows.filterPseudoColumns(pseudoColumns, prefix);
    List result = new ArrayList();
    List keys = new ArrayList();
    int pos = 0;
    boolean normalizeSchema = isNormalizeSchema();

    for (int c = 0; c < columns.size(); c++) {
      String hasList = "false";
      ColumnInfo row = (ColumnInfo)columns.get(c);

      String type = row.get("info:type").toUpperCase();

      if ((type.equals("OUTPUT")) || 
        (type.equals("DATA")) || ((type

        .equals("INPUT")) && (
        (MetadataRows.matchesPseudoColumn(pcols, row)))))
      {
        String name = row.get("info:name");

        if ((!name.contains("*")) || ("*=*".equals(pseudoColumns)))
        {
          if (name.endsWith("#")) {
            name = name.substring(0, name.length() - 1);
            hasList = "true";
          }

          // A missing datatype means string, and ignoretypes may still turn a typed column into
          // string.
          String dataType = row.get("info:datatype");
          if ((dataType == null) || (dataType.equals(""))) {
            dataType = "string";
          }
          dataType = mapIgnoredType(dataType);

          boolean isKey = StringUtils.toBoolean(row.get("info:iskey"), false);
          boolean readOnly = StringUtils.toBoolean(row.get("info:isreadonly"), false);

          String isNullable = row.get("info:isnullable");

          String description = row.get("info:description");
          if ((description == null) || (description.length() <= 0)) {
            description = name;
          }

          String props = row.get("info:properties");
          String columnSize = row.get("info:columnsize");
          // Size and scale are adjusted in this order because adjustScale compares the scale with
          // the size already widened or capped by applyColumnSize.
          columnSize = applyColumnSize(columnSize, dataType);

          String scale = row.get("info:scale");
          scale = adjustScale(columnSize, scale, dataType);

          String ownedByDB = row.get("IsOwnedByDB");

          String isHiddenByDefault = row.get("IsHidden");
          boolean isHidden = StringUtils.toBoolean(isHiddenByDefault, false);

          if ((!isHidden) && (normalizeSchema)) {
            String normalized = row.get("info:normalized");
            if ((!StringUtils.isNullOrEmpty(normalized)) && (!StringUtils.toBoolean(normalized, true))) {
              isHidden = true;
            }

          }

          if (!isHidden) {
            if (isUpperCaseIdentifiers()) {
              prefix = prefix.toUpperCase();
              name = name.toUpperCase();
            }

            ColumnInfo tblRow = MetadataRows.buildColumnRowFull(getCatalog(), getSchema(), prefix, name, columnSize, pos++, dataType, isKey, readOnly, isNullable, description, props, scale, false, ownedByDB, isHidden);

            tblRow.set("islist", hasList);
            tblRow.set("info:type", type);
            if (isKey) {
              keys.add(tblRow);
            }

            String other = row.get("info:other");
            if (other != null) {
              tblRow.set("other", other);
            }

            String alias = row.get("info:alias");
            if (alias != null) {
              tblRow.set("alias", alias);
            }

            String required = row.get("info:required");
            if (required != null) {
              tblRow.set("required", required);
            }

            String references = row.get("info:references");
            if (references != null) {
              tblRow.set("references", references);
            }
            MetadataRows.setForeignKey(tblRow);

            // Every other:* attribute is copied verbatim, so script-specific extras survive into
            // the column row.
            String[] otherFields = row.findNames("other:*");
            for (int o = 0; o < otherFields.length; o++) {
              tblRow.set(otherFields[o], row.get(otherFields[o]));
            }

            result.add(tblRow);
          }
        } }
    }
    return result;
  }

  public List<ColumnInfo> getStoredProcedures()
    throws Exception
  {
    List tables = getAllSchemaObjects(TableKind.ST_STORED_PROCEDURE);
    return tables;
  }

  /**
   * Collects the ProcedureName of each row that getProcedures builds for every known procedure.
   */
  public List<String> getStoredProcedureNames()
    throws Exception
  {
    List result = new ArrayList();
    List spNames = getProcedures(null);

    for (int i = 0; i < spNames.size(); i++) {
      ColumnInfo row = (ColumnInfo)spNames.get(i);
      result.add(row.get("ProcedureName"));
    }

    return result;
  }

  public List<ColumnInfo> getSchemaInfoRows(String table, boolean showInfo)
    throws Exception
  {
    Hashtable params = new Hashtable();
    params.put("@info", "1");

    return executeQuery(getSchemaFile(table, showInfo), params, 1, CallType.CALL_INFO);
  }

  /**
   * Same info query as getSchemaInfoRows, but for a script named directly instead of one derived
   * from a table name.
   */
  public List<ColumnInfo> getScriptInfo(String file)
    throws Exception
  {
    Hashtable params = new Hashtable();
    params.put("@info", "1");

    return executeQuery(file, params, 1, CallType.CALL_INFO);
  }

  /**
   * Chooses the script that describes a table: when the table has no .rsd of its own (on disk or
   * registered), preferSys is set and a sys_data definition exists, the shared sys_data.rsd is
   * used and isSchemaSupported[0] is set true; otherwise the table's own file and false. The array
   * must have at least one slot.
   */
  public String resolveSchemaFile(String table, boolean preferSys, Boolean[] isSchemaSupported)
    throws Exception
  {
    String tableSchemaFile = new StringBuilder().append(table).append(".").append("rsd").toString();

    boolean tableSchemaExists = (StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), tableSchemaFile))) || (getSchemaProvider().hasSchema(tableSchemaFile));

    boolean useSysData = (!tableSchemaExists) && (preferSys) && (MetadataRows.hasSysDataDefinition(getAccessFolder(), getSchemaProvider()));
    String schemaFile;
    if (useSysData) {
      isSchemaSupported[0] = Boolean.valueOf(true);

      schemaFile = StringUtils.combinePath(getAccessFolder(), "sys_data.rsd");
    }
    else {
      isSchemaSupported[0] = Boolean.valueOf(false);

      schemaFile = getSchemaFile(table, preferSys);
    }

    return schemaFile;
  }

  /**
   * Parses raw query text when no statement has been built yet. A select whose rewrittenQuery is
   * set is reparsed from that text, and a failed reparse throws the parser's own error or a
   * generic one.
   */
  public NameUtils resolveQuery(NameUtils query)
    throws Exception
  {
    if ((query.statement == null) && (StringUtils.isQuery(query.getText()))) {
      query = NameUtils.parse(query.getText());
    }

    boolean offsetQuery = query.getSelect() != null;
    if ((offsetQuery) && (query.getSelect().rewrittenQuery != null)) {
      query = NameUtils.parse(query.getRewrittenQuery());
      if (query.statement == null) {
        if (query.getError() != null) {
          throw query.getError();
        }
        throw new CacheException("SQLParser", "The query could not be processed.");
      }
    }

    return query;
  }

  /**
   * Rebuilds the computed-column and constant tables for a query, dropping those of the previous
   * query. Declarations come from the select, or from the select inside an update. Function
   * columns become FormulaRef entries given the default table's SYS_SCRIPT columns, which are
   * fetched at most once per call and only when needed. Finally the WHERE condition is bound to
   * the custom functions.
   */
  public void loadQueryVariables(NameUtils query)
    throws Exception
  {
    this.variables.clear();
    this.constants.clear();
    ArrayList declarations = null;
    String tableName = "";
    if (query.getSelect() != null) {
      declarations = query.getSelect().declarations;
      tableName = query.getSelect().defaultTable;
    }
    else if ((query.getUpdate() != null) && (query.getUpdate().select != null)) {
      declarations = query.getUpdate().select.declarations;
      tableName = query.getUpdate().select.defaultTable;
    }

    if (declarations != null) {
      List columns = null;

      for (Column r : (ArrayList<Column>)declarations) {
        if ((r instanceof FunctionCall)) {
          if ((columns == null) && (!StringUtils.isNullOrEmpty(tableName))) {
            columns = getSchemaForType(MetadataRows.toBaseTableName(tableName), SchemaType.Kind.SYS_SCRIPT_SCHEMA);
          }

          this.variables.put(r.alias.toUpperCase(), FormulaRef.create((FunctionCall)r, this.customFunctions, tableName, columns));
        }

        else if (r.kind == ColumnKind.Constant) {
          this.constants.put(r.alias.toUpperCase(), r.value);
        }
      }
    }

    if ((query.getSelect() != null) && (query.getSelect().condition != null))
      query.getSelect().condition.bind(this.customFunctions);
  }

  /**
   * Lookup ignores case because keys were stored upper-cased; unknown names give null.
   */
  public FormulaRef getVariable(String name)
  {
    name = name.toUpperCase();
    if (this.variables.containsKey(name)) {
      return (FormulaRef)this.variables.get(name);
    }

    return null;
  }

  public Token getConstant(String name)
  {
    name = name.toUpperCase();
    if (this.constants.containsKey(name)) {
      return (Token)this.constants.get(name);
    }

    return null;
  }

  /**
   * Dotted names are treated as already carrying their extension; bare names get ".rsd" when
   * rsdOnly is set and ".rsb" otherwise, so "Orders" becomes "<access folder>/Orders.rsd".
   */
  public String getSchemaFile(String table, boolean rsdOnly)
  {
    String resolved = "";
    if (table.indexOf('.') >= 0) {
      resolved = joinPath(getAccessFolder(), table);
    }
    else {
      resolved = joinPath(getAccessFolder(), table);

      resolved = resolved + (rsdOnly ? ".rsd" : ".rsb");
    }
    return resolved;
  }

  /**
   * Returns the folder of the location, or defaultLocation when that folder is empty.
   */
  public String getLocationOrDefault(String defaultLocation)
  {
    String dbFolder = StringUtils.getFolder(getLocation2());
    if (!StringUtils.isNullOrEmpty(dbFolder)) {
      return dbFolder;
    }

    return defaultLocation;
  }

  /**
   * Joins url-encoded key=value pairs with '&' in the Hashtable's enumeration order, which is not
   * insertion order.
   */
  public static String buildQueryString(Hashtable table) throws CacheException {
    String result = "";

    Enumeration e = table.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();

      if (result != "") {
        result = new StringBuilder().append(result).append("&").toString();
      }

      result = new StringBuilder().append(result).append(StringUtils.urlEncode(key)).toString();
      result = new StringBuilder().append(result).append("=").toString();
      String data = (String)table.get(key);
      result = new StringBuilder().append(result).append(StringUtils.urlEncode(data)).toString();
    }

    return result;
  }

  /**
   * Drops one trailing '/' and then a trailing "db.rsc" file name before joining. ("/a/", "x.rsd")
   * gives "/a/x.rsd", a file name starting with '/' is appended without an extra slash, and an
   * empty location returns the file name alone.
   */
  public static String joinPath(String location, String fileName)
  {
    if (location.endsWith("/")) {
      location = location.substring(0, location.length() - 1);
    }
    if (location.endsWith("db.rsc")) {
      location = location.substring(0, location.length() - "db.rsc".length());
    }
    if (fileName.startsWith("/")) {
      return new StringBuilder().append(location).append(fileName).toString();
    }
    if (!StringUtils.isNullOrEmpty(location)) {
      return new StringBuilder().append(location).append("/").append(fileName).toString();
    }
    return fileName;
  }

  /**
   * Looks for .dll files beside the location: its folder when it holds any, else a bin subfolder
   * that does, else no path. Errors during the search leave path null, and the executor is built
   * either way.
   */
  void initExecutor()
    throws CacheException
  {
    String path = null;
    try {
      String folder = StringUtils.getFolder(getLocation2());

      if (!StringUtils.isNullOrEmpty(folder)) {
        String binFolder = StringUtils.combinePath(folder, "bin");
        if (StringUtils.listFiles(folder, "*.dll").length != 0)
          path = folder;
        else if ((StringUtils.directoryExists(binFolder)) && 
          (StringUtils
          .listFiles(binFolder, 
          "*.dll").length != 0)) {
          path = binFolder;
        }
      }
    }
    catch (Exception ex)
    {
    }
    this.executor = new ScriptExecutor(null, path, getLogProvider());
  }

  public ColumnInfo getLastRow()
  {
    return this.lastRows;
  }

  /**
   * Handles properties that need conversion: a read returns the value as text, a write applies it
   * and returns "". A write to OAuthRefreshToken is not stored, and unknown names return "".
   */
  String handleSpecialProperty(PropertyRequest pr) {
    if (pr.isNamed("Timeout")) {
      if (pr.isRead()) {
        return String.valueOf(getTimeout());
      }
      setTimeout(pr.getIntValue());
    }
    else if (pr.isNamed("FlatProcedureResults")) {
      if (pr.isRead()) {
        return getFlatProcedureResults() ? "True" : "False";
      }
      setFlatProcedureResults(pr.getBooleanValue());
    }
    else if (pr.isNamed("OAuthRefreshToken")) {
      if (pr.isRead()) {
        return getProperty("OAuthRefreshToken");
      }
    }
    else if (pr.isNamed("OAuthAccessToken")) {
      if (pr.isRead()) {
        return getProperty("OAuthAccessToken");
      }
      setProperty("OAuthAccessToken", pr.getStringValue());
    }

    return "";
  }

  /**
   * Does nothing unless replicationlogfolder is set. The file name comes from a millisecond
   * timestamp and ends in .log.tmp until endChangeSet decides its fate; the folder is created when
   * missing and the file is opened for appending.
   */
  public void beginChangeSet(String name, KeyInfo keyInfo, boolean canReplace)
    throws CacheException
  {
    if (!isReplicationEnabled()) return;

    this.changeSetTimestamp = new DateFormatter().format("yyyy_MM_dd_HH_mm_ss_SSS");

    String fileName = "";
    String logFolder = getStringProperty("replicationlogfolder", "");
    File f = new File(logFolder);
    f.mkdirs();
    fileName = StringUtils.combinePath(logFolder, new StringBuilder().append(this.changeSetTimestamp).append(".log.tmp").toString());

    try
    {
      this.replicationLog = new BufferedWriter(new FileWriter(fileName, true));
    }
    catch (Exception ex) {
      throw new CacheException("fireBeginChangeSet", StringUtils.getMessage(ex));
    }
  }

  /**
   * Closes the change set's log: an insert set is renamed from .log.tmp to .log, any other is
   * deleted. Failures are only logged at level 0, and the writer is always cleared, so later
   * events are dropped until the next beginChangeSet.
   */
  public void endChangeSet(String name, boolean isInsert)
  {
    if (!isReplicationEnabled()) return;

    if (this.replicationLog != null)
      try {
        this.replicationLog.close();
        String tempFile = StringUtils.combinePath(getStringProperty("replicationlogfolder", ""), new StringBuilder().append(this.changeSetTimestamp).append(".log.tmp").toString());

        String logFile = StringUtils.combinePath(getStringProperty("replicationlogfolder", ""), new StringBuilder().append(this.changeSetTimestamp).append(".log").toString());

        if (isInsert) {
          File temp = new File(tempFile);
          File log = new File(logFile);
          temp.renameTo(log);
        }
        else {
          StringUtils.deleteFile(tempFile);
        }
      }
      catch (Exception ex)
      {
        log(new StringBuilder().append("FireEndChangeSet: ").append(StringUtils.getMessage(ex)).toString(), 0);
      }
      finally {
        this.replicationLog = null;
      }
  }

  public void fireInsert(String table, ResultSet rs)
    throws Exception
  {
    writeInsertOrReplace(table, rs);
  }

  public void fireUpdate(String table, ResultSet rs) throws Exception {
    writeInsertOrReplace(table, rs);
  }

  /**
   * Appends one INSERT OR REPLACE statement holding every column of the current row, with values
   * rendered by formatValue; nothing is written outside a change set.
   */
  private void writeInsertOrReplace(String table, ResultSet rs)
    throws Exception {
    if (!isReplicationEnabled()) return;

    if (this.replicationLog != null) {
      String columnList = "";
      String valueList = "";
      for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
        if (c > 1) {
          columnList = new StringBuilder().append(columnList).append(",").toString();
          valueList = new StringBuilder().append(valueList).append(",").toString();
        }
        String name = rs.getMetaData().getColumnName(c);
        columnList = new StringBuilder().append(columnList).append(name).toString();
        String value = formatValue(rs.getObject(c), rs
          .getMetaData().getColumnTypeName(
          c));
        valueList = new StringBuilder().append(valueList).append(value).toString();
      }
      try {
        this.replicationLog.write(new StringBuilder().append("INSERT OR REPLACE INTO [").append(table).append("] (").append(columnList).append(") VALUES (").append(valueList).append(");").append(StringUtils.NEWLINE).toString());
      }
      catch (Exception ex)
      {
        throw new CacheException("fireInsertOrUpdate", StringUtils.getMessage(ex));
      }
    }
  }

  /**
   * Only the first column of the row is used as the key in the DELETE condition.
   */
  public void fireDelete(String table, ResultSet rs) throws Exception {
    if (!isReplicationEnabled()) return;

    if (this.replicationLog != null) {
      String columnName = null;
      String value = null;
      columnName = rs.getMetaData().getColumnName(1);
      value = formatValue(rs.getObject(1), rs
        .getMetaData().getColumnTypeName(
        1));
      try {
        this.replicationLog.write(new StringBuilder().append("DELETE FROM [").append(table).append("] WHERE ").append(columnName).append("=").append(value).append(";").append(StringUtils.NEWLINE).toString());
      }
      catch (Exception ex)
      {
        throw new CacheException("fireDelete", StringUtils.getMessage(ex));
      }
    }
  }

  /**
   * Only verbosity 3 messages are copied into an open replication log, each ended with ';'.
   */
  public void writeLogLine(int verbosity, String value) throws CacheException
  {
    if (verbosity == 3) {
      if ((this.replicationLog == null) || (!isReplicationEnabled()))
      {
        return;
      }try {
        this.replicationLog.write(new StringBuilder().append(value).append(";").append(StringUtils.NEWLINE).toString());
      }
      catch (Exception ex)
      {
        throw new CacheException("fireInfo", StringUtils.getMessage(ex));
      }
    }
  }

  /**
   * Renders a value as a SQL literal. Null becomes the bare keyword NULL, and text that is empty
   * or equals NULL ignoring case is returned untouched. Boolean true and false become 1 and 0;
   * datetime text is reparsed, as GMT when it ends in 'Z', and written quoted as "yyyy-MM-dd
   * HH:mm:ss"; string is quoted by escapeString; every other type name is written raw.
   */
  private String formatValue(Object value, String typeName) throws CacheException {
    String result = "";
    if (value == null) {
      result = "NULL";
    }
    else {
      result = value.toString();
    }

    if ((StringUtils.isNullOrEmpty(result)) || (result.equalsIgnoreCase("NULL"))) {
      return result;
    }
    String type = null;
    if (StringUtils.isNullOrEmpty(typeName)) {
      type = "string";
    }
    else {
      type = typeName.toLowerCase();
    }

    if (type.equals("boolean")) {
      if (result.toLowerCase().equals("true")) {
        result = "1";
      }
      else if (result.toLowerCase().equals("false"))
        result = "0";
    }
    else if (type.equals("datetime")) {
      try {
        boolean gmt = false;
        if (result.endsWith("Z")) {
          gmt = true;
        }
        result = escapeString(DateFormatter.parse(result, gmt, true).format("yyyy-MM-dd HH:mm:ss"));
      }
      catch (Exception ex)
      {
        throw new CacheException("normalizeValue", StringUtils.getMessage(ex));
      }
    }
    else if (type.equals("string"))
      result = escapeString(result);
    return result;
  }

  // Builds a SQL string expression; quotes, semicolons and line breaks are concatenated as hex literals.
  private String escapeString(String value)
  {
    // Plain runs go in single quotes and every tab, line break, quote or semicolon becomes its own
    // hex literal, joined with ||. Tracing "O'Neil": 'O' opens a quote, the quote character closes
    // it and adds || x'27', and "Neil" reopens one, giving 'O' || x'27' || 'Neil'. An empty input
    // returns "".
    String combine = "||";

    boolean quoteOpen = false;
    String newValue = "";
    for (int p = 0; p < value.length(); p++) {
      char ch = value.charAt(p);
      switch (ch) {
      case '\t':
      case '\n':
      case '\r':
      case '\'':
      case ';':
        if (quoteOpen) {
          newValue = new StringBuilder().append(newValue).append("' ").toString();
          quoteOpen = false;
        }
        if (newValue.length() > 0) {
          newValue = new StringBuilder().append(newValue).append(combine).append(" ").toString();
        }
        newValue = new StringBuilder().append(newValue).append(encodeHexChar(ch)).append(" ").toString();

        break;
      default:
        if (!quoteOpen) {
          if (newValue.length() > 0) {
            newValue = new StringBuilder().append(newValue).append(combine).append(" ").toString();
          }
          newValue = new StringBuilder().append(newValue).append("'").toString();
          quoteOpen = true;
        }
        newValue = new StringBuilder().append(newValue).append(ch).toString();
      }

    }

    if (quoteOpen) {
      newValue = new StringBuilder().append(newValue).append("'").toString();
    }
    return newValue;
  }

  /**
   * Keeps the low eight bits of the character and writes them as two hex digits, so ';' (0x3B)
   * becomes x'3B'.
   */
  private String encodeHexChar(char ch) {
    byte b = (byte)ch;

    return "x'" + HEX_DIGITS[(b >> 4 & 0xF)] + HEX_DIGITS[(b & 0xF)] + "'";
  }

  protected Boolean isRsdFile(String filename)
  {
    return Boolean.valueOf(getFileExtensionLower(filename).equals(".rsd"));
  }

  public List<ColumnInfo> getViewSchema(String table)
    throws Exception
  {
    return getSchemaObjectsWithOptions(TableKind.ST_VIEW, table, false, false);
  }

  public List<ColumnInfo> getTableSchema(String table)
    throws Exception
  {
    return getSchemaObjectsWithOptions(TableKind.ST_TABLE, table, false, false);
  }

  /**
   * Skips the check when a query processor is active. Otherwise it runs sys_connect as a connect
   * call, using a copy of a precompiled script from Settings.scripts when one is registered, and
   * throws the unsupported-provider error when no sys_connect script exists.
   */
  public void testConnection()
    throws Exception
  {
    if (this.queryProcessor != null)
    {
      return;
    }
    String schemaFile = "sys_connect.rsd";
    if ((StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) || (getSchemaProvider().hasSchema(schemaFile)))
    {
      String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
      CompiledScript item = null;
      if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
      {
        item = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
      }

      if (item == null)
        executeQuery(scriptFile, null, 0, CallType.CALL_CONNECT);
      else
        executeScript(item, null, 0, CallType.CALL_CONNECT);
    }
    else {
      throw Messages.createException(ERROR_UNSUPPORTED_PROVIDER, "This provider does not support testing connections.", new Object[0]);
    }
  }

  private String getFileExtensionLower(String fileName)
  {
    String extension = null;
    extension = getFileExtension(fileName);
    return extension != null ? extension.toLowerCase() : extension;
  }

  /**
   * The extension keeps its dot and starts at the last dot, so "a.b.RSD" gives ".RSD"; no dot
   * gives "" and null gives null.
   */
  private String getFileExtension(String fileName)
  {
    if (fileName == null) {
      return null;
    }
    int pos = fileName.lastIndexOf('.');
    if (pos == -1) {
      return "";
    }

    return fileName.substring(pos, fileName.length());
  }

  /**
   * Replication is on exactly when replicationlogfolder is non-empty.
   */
  private boolean isReplicationEnabled()
  {
    boolean value = false;
    try {
      value = !StringUtils.isNullOrEmpty(getStringProperty("replicationlogfolder", ""));
    }
    catch (Exception ex)
    {
    }
    return value;
  }

  /**
   * The name is only lower-cased, not normalized as in getProperty; empty, missing or
   * unconvertible values return defaultValue.
   */
  public boolean getBooleanProperty(String name, boolean defaultValue)
  {
    try {
      String value = (String)this.properties.get(name.toLowerCase());
      if ((value != null) && (value.length() > 0))
        return ValueConverter.toBoolean(value);
    }
    catch (Exception ex) {
      return defaultValue;
    }
    return defaultValue;
  }

  public String getStringProperty(String name, String defaultValue)
  {
    String value = (String)this.properties.get(name.toLowerCase());
    return value == null ? defaultValue : value;
  }

  public String getPluginSetting(String name)
  {
    return Settings.options.getString(name);
  }

  public void setAutoCache(boolean value) {
    putProperty("autoCache", new StringBuilder().append("").append(value).toString());
  }

  public List<String> getPropertyNames() {
    List names = new ArrayList();
    Enumeration e = this.properties.keys();
    while (e.hasMoreElements()) {
      names.add((String)e.nextElement());
    }

    return names;
  }

  /**
   * Refreshes OAuth and pushes params into the data reader before the script runs, since the
   * script may need both.
   */
  public List<ColumnInfo> executeQuery(String scriptFile, Hashtable params, int command, CallType callType) throws Exception
  {
    refreshOAuthIfNeeded(callType);

    if (this.dataReader != null) {
      this.dataReader.applyParameters(params);
    }

    return executeCall(scriptFile, params, command, callType);
  }

  public List<ColumnInfo> executeScript(CompiledScript sc, Hashtable params, int command, CallType callType)
    throws Exception
  {
    refreshOAuthIfNeeded(callType);

    if (this.dataReader != null) {
      this.dataReader.applyParameters(params);
    }

    return executeCall(sc, params, command, callType);
  }

  /**
   * Authorization runs for call types other than info and disconnect, for schema calls only when
   * UseOAuthForSchemaQuery is on, and then only if the OAuth manager reports itself enabled. Token
   * values are masked in the log line; only the timestamp and expiry appear.
   */
  private void refreshOAuthIfNeeded(CallType callType) throws Exception {
    boolean useSysAuth = Settings.options.isEnabled("UseOAuthForSchemaQuery");

    boolean isSchemaQuery = (callType == CallType.CALL_TABLE_META);
    boolean isSysInfoQuery = callType == CallType.CALL_INFO;
    boolean isDisconnectQuery = callType == CallType.CALL_DISCONNECT;

    // Info and disconnect calls never authorize; schema calls only when the provider asks for it.
    boolean skipAuth = (isSysInfoQuery) || ((isSchemaQuery) && (!useSysAuth)) || (isDisconnectQuery);

    if ((!skipAuth) && (this.oauthHandler != null) && (this.oauthHandler.isOAuthEnabled())) {
      this.oauthHandler.authorize();
      log(new StringBuilder().append("_persist_oauthaccesstoken: [*****], ").append("_persist_oauthaccesstokensecret: [*****]").append(", ").append("_persist_token_timestamp: [").append(getProperty("_persist_token_timestamp")).append("], ").append("_persist_oauthexpiresin: [").append(getProperty("_persist_oauthexpiresin")).append("], ").append("_persist_oauthrefreshtoken: [*****]").toString(), 5);
    }
  }

  List<ColumnInfo> executeCall(Object scriptOrFile, Hashtable params, int method, CallType callType)
    throws Exception
  {
    if (params == null) {
      params = new Hashtable();
    }
    // executor is created by initializeConnection, so the first call on a never-opened connection
    // opens it here.
    if (this.executor == null)
      initializeConnection();
    this.executor.reset();

    ((RssCallHelper)this.executor.getContext()).getCallback().settings.trackInputs = true;
    ((RssCallHelper)this.executor.getContext()).getCallback().settings.trackOutputs = true;

    boolean isInfoQuery = false;
    this.pageStartMillis = System.currentTimeMillis();
    // Any @info parameter, whatever its value, switches the collector to info mode.
    if (params.containsKey("@info")) {
      isInfoQuery = true;
    }
    ResultCollector collector = new ResultCollector(this.executor.getContext(), isInfoQuery);
    this.executor.setCollector(collector);
    if (this.properties != null)
    {
      // Connect calls receive every property as a parameter so the sys_connect script sees the
      // full configuration; these overwrite same-named entries already in params.
      if (callType == CallType.CALL_CONNECT) {
        this.executor.getInfoItem().copyFrom(this.executor.getInputItem());
        Enumeration e = this.properties.keys();
        while (e.hasMoreElements()) {
          String key = (String)e.nextElement();
          String value = (String)this.properties.get(key);
          params.put(key, value);
        }
      }
      // The array size counts ConnectionCallHandler plus each non-null handler, matching the fill
      // order below.
      int handlerCount = 1;
      if (this.dataReader != null) {
        this.dataReader.getQuery();
        handlerCount++;
      }
      if (this.extraHandler != null) {
        handlerCount++;
      }
      if (this.auxHandler != null) {
        handlerCount++;
      }

      CallHandler[] handlers = new CallHandler[handlerCount];
      int pos = 0;
      handlers[(pos++)] = new ConnectionCallHandler(this);
      if (this.dataReader != null) {
        handlers[(pos++)] = this.dataReader;
      }
      if (this.extraHandler != null) {
        handlers[(pos++)] = this.extraHandler;
      }
      if (this.auxHandler != null) {
        handlers[(pos++)] = this.auxHandler;
      }

      this.executor.setHandlers(handlers);
    }

    // Method codes outside 0 to 4 leave @x-http-method unset.
    switch (method) {
    case 0:
      params.put("@x-http-method", "GET");
      break;
    case 1:
      params.put("@x-http-method", "POST");
      break;
    case 2:
      params.put("@x-http-method", "MERGE");
      break;
    case 3:
      params.put("@x-http-method", "DELETE");
      break;
    case 4:
      params.put("@x-http-method", "GETDELETED");
    }

    this.executor.setParameters(params);

    Enumeration keys = this.properties.keys();
    ((RowWrapper)this.executor.getInputItem()).setIgnoreCase(true);

    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();

      String value = null;
      // A property such as "pseudo:Region" sets the input value Region, so connection properties
      // can supply pseudo-column values to every script.
      if (key.toLowerCase().startsWith("pseudo:")) {
        String col = key.substring("pseudo:".length());
        value = (String)this.properties.get(key);
        this.executor.getInputItem().set(col, value);
      }
    }
    if ((callType == CallType.CALL_TABLE_DATA) && (this.dataReader != null))
    {
      NameUtils query = this.dataReader.getQuery();

      // A WHERE condition that evaluates without row data short-circuits: false switches the
      // reader to mode 2 and returns no rows unless ResultsIncludeSchema is set, and true removes
      // the condition so it is not applied again.
      if ((query.getSelect() != null) && (query.getSelect().condition != null)) {
        Object conditionValue = query.getSelect().condition.evaluate(this.customFunctions);

        if (conditionValue != null) {
          if (conditionValue.equals(Boolean.valueOf(false))) {
            this.dataReader.setMode(2);
            if (Settings.options.getValue("ResultsIncludeSchema", null) == null)
            {
              return new ArrayList();
            }
          }
          else if (conditionValue.equals(Boolean.valueOf(true))) {
            query.getSelect().condition = null;
          }

        }

      }

      // For a CREATE TABLE statement each column definition is written into the input item under
      // '#'-suffixed keys for the script to read.
      if (query.getTableDefinition() != null) {
        ColumnInfo row = this.executor.getInputItem();
        ((RowWrapper)row).setIgnoreCase(true);
        List<ColumnDefinition> cols = query.getTableDefinition().columns;
        for (ColumnDefinition col : cols) {
          row.set("columnname#", col.name);
          row.set("datatype#", col.dataType);
          row.set("rsbdatatype#", col.getRsbDataType());

          row.set("iskey#", "" + col.isKey);
          row.set("columnsize#", "" + col.size);
          row.set("isnullable#", "" + col.nullable);
          row.set("columndefault#", "" + col.defaultValue);
          row.set("autoincrement#", "" + col.autoIncrement);
        }
      }

    }

    if ((scriptOrFile instanceof CompiledScript)) {
      this.executor.run((CompiledScript)scriptOrFile);
    }
    else {
      String scriptFile = (String)scriptOrFile;
      // A file name that does not exist as given (operation calls excepted) is looked for in the
      // access folder, then as an embedded script from the schema provider; if neither has it, the
      // error names the object, prefixed with the multi-schema name when one is in effect.
      if ((callType != CallType.CALL_OPERATION) && (!StringUtils.fileExists(scriptFile)))
      {
        String dir = resolveFilePath(getAccessFolder(), false);

        String fileName = StringUtils.resolveFileName(this.executor.getContext(), scriptFile);

        String table = StringUtils.resolveObjectName(this.executor.getContext(), scriptFile);

        String fullPath = StringUtils.combinePath(dir, fileName);

        if (StringUtils.fileExists(fullPath))
        {
          executeRawScript(fullPath);
        }
        else {
          String script = getSchemaProvider().getScript(fileName);
          if (StringUtils.isNullOrEmpty(script)) {
            String objectName = table;
            String schemaName = getMultiSchemaName();
            if ((schemaName != null) && (schemaName.length() > 0)) {
              objectName = new StringBuilder().append(schemaName).append(".").append(objectName).toString();
            }

            throw Messages.createException("ConnectionException", "Invalid object name '{0}'.", new String[] { objectName });
          }

          buildFilteredScript(script, fileName, dir);
        }
      }
      else
      {
        executeRawScript(scriptFile);
      }

    }

    this.lastRows = collector.getInfoRow();
    List tables = collector.getRows();

    // Client-side filtering runs only for GET calls on a file script whose last row carries
    // filter@client and whose reader names a Table attribute.
    if ((method == 0) && 
      (tables.size() > 0) && (!StringUtils.isNullOrEmpty(((ColumnInfo)tables.get(tables.size() - 1)).get("filter@client"))) && 
      (!StringUtils.isNullOrEmpty(this.dataReader.getAttribute("Table"))) && ((scriptOrFile instanceof String)))
    {
      try {
        tables = runPaginatedQuery(tables, params, (String)scriptOrFile);
      }
      catch (Exception ex) {
        throw ex;
      }
    }
    collector.close();
    this.executor.reset();
    this.paged = false;
    // An oversized table-data result marks the connection paged; smaller or non-data results leave
    // it false.
    if ((this.pageSizeThreshold != -1) && 
      (tables.size() > this.pageSizeThreshold) && 
      (callType == CallType.CALL_TABLE_DATA)) {
      this.paged = true;
    }
    return tables;
  }

  /**
   * Applies a filter@client expression to a page of rows by loading them into a temporary table,
   * using a separate throwaway connection that is released in finally. The last row's rows@next
   * token is carried in params so that, when filtering leaves no rows and more pages exist, the
   * next page is fetched directly.
   */
  private List<ColumnInfo> runPaginatedQuery(List<ColumnInfo> tables, Hashtable params, String scriptFile)
    throws Exception
  {
    MetadataConnection clone = new MetadataConnection();
    try {
      try {
        clone.initializeConnection();

        if (params == null) {
          params = new Hashtable();
        }
        ScriptExecutor pageExecutor = new ScriptExecutor(null, null, getLogProvider());
        ConnectionCallHandler handler = new ConnectionCallHandler(clone);
        ConnectionCallHandler[] handlers = { handler };
        pageExecutor.setHandlers(handlers);

        TempTableManager db = new TempTableManager(pageExecutor.getContext());

        PageRequest next = new PageRequest();
        next.nextToken = tables.get(tables.size() - 1).get("rows@next");
        if (next.nextToken == null) next.nextToken = "";
        params.put("rows@next", next.nextToken);
        next.params = params;
        next.script = scriptFile;
        next.handler = this.dataReader;
        List newtables = applyClientFilter(tables, db, this.dataReader.getAttribute("Table"));

        if (((newtables == null) || (newtables.size() == 0)) && (!StringUtils.isNullOrEmpty(next.nextToken)))
        {
          newtables = fetchPage(next);
        }
        return newtables;
      }
      catch (Exception ex)
      {
        throw ex;
      }
    }
    finally {
      clone.releaseConnection();
    }
  }

  /**
   * Copies the rows into a table named by temptable, using that table's ADO_NET_SCHEMA columns and
   * the cacheStore's JDBC connection, filters them with the last row's filter@client, then drops
   * the table. Requires cacheStore to exist.
   */
  private List<ColumnInfo> applyClientFilter(List<ColumnInfo> tables, TempTableManager db, String temptable)
    throws Exception
  {
    List newtables = db.copyRowsToTable(tables, getAdoNetSchema(temptable), temptable, ((ColumnInfo)tables
      .get(tables
      .size() - 1))
      .get("filter@client"), 
      this.cacheStore.getConnection());

    db.dropTable(temptable);

    return newtables;
  }

  /**
   * Runs an embedded script: the parser loads the text as if it lived in dir, and the callback
   * scope inherits the current context together with the connection's location.
   */
  private void buildFilteredScript(String script, String fileName, String dir)
    throws CacheException
  {
    ScriptCallback callback = ((RssCallHelper)this.executor.getContext()).getCallback();
    ScriptReader parser = new ScriptReader(null);

    callback.getScope().inherited = true;
    callback.getScope().location = getLocation2();

    parser.load(dir, fileName, script, null, null);
    parser.apply(callback);
  }

  private void executeRawScript(String sql) throws CacheException {
    ((RssCallHelper)this.executor.getContext()).execute(sql);
  }

  public void clearPendingPage()
  {
    this.nextPage = null;
  }

  String getConnectionString(boolean skipVolatile)
  {
    return buildConnectionString(skipVolatile, false);
  }

  /**
   * Produces key="value" pairs joined by ';' in sorted key order, so equal properties always give
   * the same string whatever order they were set in. Empty values and the connection object and
   * code keys are left out; skipVolatile also drops "_" keys and keys isCachedProperty rejects.
   * Inner quotes are doubled: timeout 30 and user a"b give timeout="30";user="a""b". encodePath
   * masks values for logging.
   */
  String buildConnectionString(boolean skipVolatile, boolean encodePath) {
    StringBuilder propSettings = new StringBuilder();

    Vector sortedKeys = new Vector();
    Enumeration e = this.properties.keys();
    while (e.hasMoreElements()) {
      sortedKeys.add((String)e.nextElement());
    }

    Collections.sort(sortedKeys);
    String value;
    for (int i = 0; i < sortedKeys.size(); i++) {
      String key = (String)sortedKeys.elementAt(i);
      value = (String)this.properties.get(key);

      if ((!value.equals("")) && 
        (!key.equals(CONNECTION_OBJECT_KEY)) && 
        (!key.equals(CONNECTION_CODE_KEY)) && ((
        (!skipVolatile) || (!key
        .startsWith("_")))) && ((
        (!skipVolatile) || 
        (isCachedProperty(key))))) {
        if (encodePath) {
          value = StringUtils.maskValue(key, value);

          if (key.toLowerCase().equals("cacheconnection")) {
            value = StringUtils.toDisplayString(value);
          }

        }

        value = new StringBuilder().append("\"").append(value.replaceAll("\"", "\"\"")).append("\"").toString();

        if (propSettings.length() > 0) {
          propSettings.append(";");
        }
        propSettings.append(StringUtils.format("{0}={1}", new String[] { key, value }));
      }

    }

    return propSettings.toString();
  }

  /**
   * Records where the next page starts. An empty token, or one equal to the pending page's token,
   * clears nextPage so the same page is not fetched in a loop. params gets rows@next in place, so
   * the same table is shared with the page request.
   */
  public void setNextPage(ColumnInfo row, Hashtable params, String table, QueryCallHandler handler)
    throws CacheException
  {
    String page = row.get("rows@next");
    if ((page == null) || (page.equals("")) || 
      ((this.nextPage != null) && (
      (page.equals(this.nextPage.nextToken))))) {
      this.nextPage = null;
      return;
    }

    params.put("rows@next", page);
    PageRequest next = new PageRequest();
    next.nextToken = page;
    next.params = params;
    next.handler = handler;
    next.script = table;

    this.nextPage = next;
  }

  public List<ColumnInfo> getSchemaObjects(TableKind objType, String table)
    throws Exception
  {
    return getSchemaObjectsWithOptions(objType, table, false, false);
  }

  public List<ColumnInfo> getSchemaObjectsWithOptions(TableKind objType, String table, boolean exhaustive, boolean includeHidden)
    throws Exception
  {
    return getSchemaObjectsWithHidden(objType, table, exhaustive, true, includeHidden);
  }

  public List<ColumnInfo> getSchemaObjectsWithHidden(TableKind objType, String table, boolean exhaustive, boolean logResult, boolean includeHidden)
    throws Exception {
    // Mode 3 sets both bits, consulting script files first and then the sys_tables or sys_views
    // script.
    return queryTableSchema(objType, table, exhaustive, logResult, 
      includeHidden, 3);
  }

  /**
   * Lists tables or views, optionally one by name, with the whole lookup under CACHE_LOCK. A
   * cached row answers an exact request; otherwise script files are read (mode bit 1) and then,
   * unless an exact name was already found, the sys script, whose full listing is stored in the
   * JDBC metadata cache when cachemetadata is on. Every row found also goes into the shared
   * metadata cache. Names are deduplicated ignoring case, sorted unless SortTables is false, and
   * returned as standard table rows, or as raw rows when exhaustive.
   */
  public List<ColumnInfo> queryTableSchema(TableKind objType, String table, boolean exhaustive, boolean logResult, boolean includeHidden, int mode)
    throws Exception
  {
    List tables;
    synchronized (CACHE_LOCK)
    {
      StringBuffer message = new StringBuffer();
      message.append(Messages.format("Executed table schema query: Table Pattern: [{0}], ", new Object[] { table }));
      long start = System.currentTimeMillis();

      boolean exact = !StringUtils.isNullOrEmpty(table);
      tables = new ArrayList();

      try
      {
        Hashtable hash = new Hashtable();
        List<ColumnInfo> rows = new ArrayList();
        List<String> tableNames = new ArrayList();
        ColumnInfo cached = getCachedTable(this.cacheId, table, objType, this.schemaCacheSeconds);

        if ((cached != null) && (
          (!ValueConverter.toBoolean(cached.get("IsHidden"))) || (includeHidden))) {
          rows.add(cached);
          tableNames.add(table.toUpperCase());
        }

        if (rows.size() <= 0) {
          String schemaFile = "sys_tables.rsd";
          String table_name = "sys_tables";

          // Only views switch to sys_views; tables and any other kind use sys_tables.
          switch (objType) { case ST_VIEW:
            schemaFile = "sys_views.rsd";
            table_name = "sys_views";
            break;
          }

          // Mode bit 1 reads script files, bit 2 the sys_tables/sys_views script.
          boolean schemaCached = false;
          if ((mode & 0x1) > 0) {
            List<ColumnInfo> tableRows = listSchemaObjects(objType, table);

            for (ColumnInfo tableRow : tableRows) {
              String tableName = tableRow.get("TableName");
              boolean isHidden = ValueConverter.toBoolean(tableRow.get("IsHidden"));

              cacheTable(this.cacheId, tableName, tableRow, objType, this.schemaCacheSeconds);

              if (((!isHidden) || (includeHidden)) && 
                (tableName != null) && (tableName.length() > 0)) {
                rows.add(tableRow);
                tableNames.add(tableName.toUpperCase());
              }

            }

            if (exact) {
              schemaCached = tableNames.size() > 0;
            }
          }

          if (((mode & 0x2) > 0) && (!schemaCached))
          {
            if ((StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) || (getSchemaProvider().hasSchema(schemaFile)))
            {
              String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
              if (exact) {
                hash.put("TableName", table);
              }
              CompiledScript scriptObj = null;
              CacheConnector cacheStore = null;
              List<ColumnInfo> tblRows = null;
              try {
                // An empty or failed cache read falls back to running the script, and a failed
                // cache write is ignored. Only full listings are written, so a single-table answer
                // never stands in for the whole list.
                if (isCacheMetadata()) {
                  cacheStore = openCacheConnection(getCacheDriver(), getCacheConnectionString());

                  try
                  {
                    tblRows = readCachedRows(cacheStore, table_name, table);
                  }
                  catch (Exception ex)
                  {
                    tblRows = null;
                  }
                }

                if ((tblRows == null) || (tblRows.size() < 1)) {
                  if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
                  {
                    scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
                  }
                  if (scriptObj == null) {
                    tblRows = executeQuery(scriptFile, hash, 0, CallType.CALL_TABLE_META);
                  }
                  else {
                    tblRows = executeScript(scriptObj, hash, 0, CallType.CALL_TABLE_META);
                  }
                  if ((isCacheMetadata()) && (!exact))
                    try
                    {
                      createCacheTable(cacheStore, table_name, tblRows);
                    }
                    catch (Exception ex)
                    {
                    }
                }
              }
              finally {
                closeCacheConnection(cacheStore);
              }

              for (ColumnInfo tableRow : tblRows) {
                String tableName = tableRow.get("TableName");

                if ((tableName != null) && (tableName.length() > 0))
                {
                  // Rows already supplied by script files win over sys script rows of the same
                  // name.
                  if (!tableNames.contains(tableName.toUpperCase()))
                  {
                    String name = tableRow.get("TableName");
                    boolean isHidden = ValueConverter.toBoolean(tableRow.get("IsHidden"));

                    cacheTable(this.cacheId, tableName, tableRow, objType, this.schemaCacheSeconds);

                    if ((!isHidden) || (includeHidden))
                    {
                      tableNames.add(name);
                      rows.add(tableRow);
                    }
                  }
                }
              }
            }
          }
        }
        if ((Settings.options.getBoolean("SortTables", true)) && (tableNames.size() > 1)) {
          Collections.sort(tableNames);
        }

        String key = "TableName";
        // For each name only the first matching row is emitted; an exact request also requires the
        // row name to equal the requested table and stops after the first hit.
        for (String tableName : tableNames) {
          for (ColumnInfo tblRow : rows) {
            String name = tblRow.get(key);
            if ((!StringUtils.equalsIgnoreCase(name, tableName)) || ((exact) && 
              (!StringUtils.equalsIgnoreCase(name, table)))) {
              continue;
            }
            if (exhaustive) {
              tables.add(tblRow);
            }
            else
            {
              String catalog = getCatalog();
              String owner = getSchema();
              if (isUpperCaseIdentifiers()) {
                if (name != null) {
                  name = name.toUpperCase();
                }
                if (owner != null) {
                  owner = owner.toUpperCase();
                }
              }
              String desc = tblRow.get("Properties");
              ColumnInfo row = MetadataRows.buildTableRow(catalog, owner, name, objType, desc);
              tables.add(row);
            }
            break;
          }

          if ((exact) && (tables.size() > 0))
          {
            break;
          }
        }
      }
      catch (Exception ex) {
        message.append(Messages.format("Error: {0}", new Object[] { StringUtils.getMessage(ex) }));
        if (logResult) {
          log(message.toString(), 0);
        }
        throw ex;
      }

      long end = System.currentTimeMillis();
      message.append(Messages.format("Success: {0} results ({1} ms)", new Object[] { Integer.valueOf(tables.size()), Long.valueOf(end - start) }));
      if (logResult) {
        log(message.toString(), 1);
      }

    }

    return tables;
  }

  public List<ColumnInfo> getAllSchemaObjects(TableKind objType)
    throws Exception
  {
    return listSchemaObjects(objType, null);
  }

  /**
   * Finds schema objects in script files, then in embedded schemas. For table and view kinds only
   * .rsd files are used and classified by their methods; for stored procedures only other files.
   * An exact name stops at the first file of that name, even when its kind does not match, and
   * embedded schemas are then not consulted. Embedded schemas are skipped when
   * ExcludeEmbeddedSchemas is true, and names starting with SYS_ or already found on disk are left
   * out.
   */
  public List<ColumnInfo> listSchemaObjects(TableKind type, String table)
    throws Exception
  {
    boolean tables = type != TableKind.ST_STORED_PROCEDURE;

    List rsdTables = new ArrayList();
    List tableRows = new ArrayList();

    List resourceRows = new ArrayList();
    if ((getLocation2() != null) && (getLocation2() != "")) {
      resourceRows = listSchemaFiles();
    }
    boolean found = false;
    int i = 0;

    boolean exact = !StringUtils.isNullOrEmpty(table);

    for (i = 0; i < resourceRows.size(); i++) {
      ColumnInfo r = (ColumnInfo)resourceRows.get(i);

      String filename = stripExtension(r.get("rsb:filename"));

      if ((!exact) || (filename.toLowerCase().equals(table.toLowerCase())))
      {
        if ((filename != null) && (isUpperCaseIdentifiers())) {
          filename = filename.toUpperCase();
        }

        boolean isrsd = isRsdFile(r.get("rsb:filename")).booleanValue();
        if ((tables) && (isrsd)) {
          TableKind kind = parseMethodType(r.get("rsb:methods"));
          ColumnInfo cr = RowFactory.create();
          if (type == kind) {
            rsdTables.add(filename.toUpperCase());
            cr.set("TableName", filename);
            cr.set("Properties", r.get("rsb:properties"));

            tableRows.add(cr);
          }
        }
        else if ((!tables) && (!isrsd)) {
          ColumnInfo cr = RowFactory.create();
          rsdTables.add(filename.toUpperCase());
          cr.set("TableName", filename);
          cr.set("Properties", r.get("rsb:properties"));

          tableRows.add(cr);
        }

        if (exact) {
          found = true;
          break;
        }

      }

    }

    if ((!found) && 
      (!getBooleanProperty("ExcludeEmbeddedSchemas", false))) {
      List embedded = getEmbeddedInfoRows(table);
      for (i = 0; i < embedded.size(); i++) {
        ColumnInfo er = (ColumnInfo)embedded.get(i);
        String filename = er.get("embeddedname");

        String objectName = stripExtension(filename);
        if ((objectName != null) && (isUpperCaseIdentifiers())) {
          objectName = objectName.toUpperCase();
        }

        if (!rsdTables.contains(stripExtension(filename.toUpperCase()))) {
          if (!filename.toUpperCase().startsWith("SYS_")) {
            if ((tables) && (filename.endsWith(".RSD"))) {
              ColumnInfo cr = RowFactory.create();
              if (type == parseMethodType(((ColumnInfo)embedded
                .get(i)).get("info:methods"))) {
                rsdTables.add(stripExtension(filename).toUpperCase());
                cr.set("TableName", objectName);
                cr.set("Properties", ((ColumnInfo)embedded
                  .get(i)).get("info:properties"));

                tableRows.add(cr);
              }
            }
            else if ((!tables) && (!filename.endsWith(".RSD"))) {
              ColumnInfo cr = RowFactory.create();
              rsdTables.add(stripExtension(filename).toUpperCase());
              cr.set("TableName", objectName);
              cr.set("Properties", ((ColumnInfo)embedded
                .get(i)).get("info:properties"));

              tableRows.add(cr);
            }
          }
        }
      }
    }
    return tableRows;
  }

  private List<ColumnInfo> getAllEmbeddedInfo()
    throws Exception
  {
    return getEmbeddedInfoRows(null);
  }

  /**
   * Runs each registered embedded script as an info query and tags its first info row with
   * embeddedname: the info:name with spaces removed, plus ".RSD" or ".RSB" taken from the source
   * name. A script returning no info row is an error, and an exact name returns after its one
   * match.
   */
  private List<ColumnInfo> getEmbeddedInfoRows(String table) throws Exception
  {
    Hashtable hash = new Hashtable();

    SchemaRegistry schemaObj = getSchemaProvider();
    List embInfoRows = new ArrayList();

    String[] tables = schemaObj.getTableNames();

    boolean exact = false;

    hash.put("@info", "1");
    exact = !StringUtils.isNullOrEmpty(table);

    for (String schema : tables) {
      String name = stripExtension(schema);
      if ((!exact) || (name.toLowerCase().equals(table.toLowerCase())))
      {
        String scriptFile = schema;
        List tRows = executeQuery(scriptFile, hash, 1, CallType.CALL_INFO);

        if (tRows.size() > 0) {
          ColumnInfo r = (ColumnInfo)tRows.get(0);
          String embName = r.get("info:name").replace(" ", "");

          if (schema.endsWith(".RSD"))
            embName = new StringBuilder().append(embName).append(".RSD").toString();
          else {
            embName = new StringBuilder().append(embName).append(".RSB").toString();
          }
          r.set("embeddedname", embName);
          embInfoRows.add(r);
        }
        else {
          throw Messages.createException("ConnectionException", "Unable to get the info item.", new Object[0]);
        }

        if (exact) {
          return embInfoRows;
        }
      }
    }

    return embInfoRows;
  }

  /**
   * Cuts at the last dot only when that dot is not the first character, so "Orders.rsd" gives
   * "Orders" and ".rsd" stays as it is.
   */
  private String stripExtension(String filename)
  {
    int pos = filename.lastIndexOf('.');
    if (pos > 0) {
      return filename.substring(0, pos);
    }
    return filename;
  }

  // A script that only supports GET is a view; GET together with other methods is a table.
  private TableKind parseMethodType(String methodList) throws CacheException
  {
    String[] methods = (String[])null;
    Vector mlist = new Vector();
    // An empty method list means a view. "GET" alone is a view and "GET,POST,MERGE,DELETE" a
    // table; a single method other than GET, or a list without GET, throws. The list is split on
    // commas and spaces.
    if ((methodList == null) || (methodList == "")) {
      return TableKind.ST_VIEW;
    }

    if (!methodList.contains(",")) {
      if (methodList.equalsIgnoreCase("GET")) {
        return TableKind.ST_VIEW;
      }
      throw Messages.createException("ConnectionException", "Invalid method {0} found in the script.", new Object[] { methodList });
    }
    methods = StringUtils.split(methodList, true, ", ");

    for (String method : methods) {
      mlist.add(method.toUpperCase());
    }

    if (mlist.contains("GET")) {
      if (mlist.size() > 1) {
        return TableKind.ST_TABLE;
      }
      return TableKind.ST_VIEW;
    }

    throw Messages.createException("ConnectionException", "Invalid method {0} found in the script.", new Object[] { methodList });
  }

  /**
   * Lists non-sys .rsb and .rsd files from the folder of the access folder (when a multi-schema
   * name is set) or of the location, reading jar entries or a directory. Each file is then parsed
   * so its info methods and properties can be copied into its row for listSchemaObjects to
   * classify. An empty folder setting yields an empty list.
   */
  private List<ColumnInfo> listSchemaFiles()
    throws Exception
  {
    String schemaName = getMultiSchemaName();

    String accessFolder = "";
    if (!StringUtils.isNullOrEmpty(schemaName))
      accessFolder = StringUtils.getFolder(getAccessFolder());
    else {
      accessFolder = StringUtils.getFolder(getLocation2());
    }

    List<ColumnInfo> result = new ArrayList();

    if ((accessFolder == null) || (accessFolder.equals("")))
    {
      return result;
    }

    if (StringUtils.isJarPath(accessFolder)) {
      String[] fileNames = StringUtils.listJarEntries(accessFolder);
      for (String fileName : fileNames) {
        String testName = fileName.toLowerCase();
        if (((testName.endsWith(".rsb")) || (testName.endsWith(".rsd"))) && (!testName.startsWith("sys_"))) {
          ColumnInfo row = RowFactory.create();
          row.set("rsb:fullpath", new StringBuilder().append("jar://").append(fileName).toString());
          row.set("rsb:filename", new File(fileName).getName());
          result.add(row);
        }
      }
    }
    else {
      File[] files = new File(accessFolder).listFiles();

      for (int i = 0; i < files.length; i++) {
        String testName = files[i].getName().toLowerCase();
        if (((testName.endsWith(".rsb")) || (testName.endsWith(".rsd"))) && (!testName.startsWith("sys_"))) {
          ColumnInfo row = RowFactory.create();
          row.set("rsb:fullpath", files[i].getAbsolutePath());
          row.set("rsb:filename", files[i].getName());
          result.add(row);
        }

      }

    }

    for (ColumnInfo rsd : result) {
      String fullPath = rsd.get("rsb:fullpath");

      ScriptReader sr = null;
      if (StringUtils.isJarPath(fullPath)) {
        String fileName = StringUtils.stripJarPrefix(fullPath);
        sr = new ScriptReader(null);
        sr.checkFile = false;
        sr.load(null, fileName, ResourceLoader.readText(fileName), null, null);
      }
      else
      {
        sr = new ScriptReader(fullPath);
        sr.read();
      }

      ScriptInfo r = sr.document.getInfo();
      if (r != null) {
        rsd.set("rsb:methods", r.methods);

        rsd.set("rsb:properties", r.properties);
      }

    }

    return result;
  }

  public List<ColumnInfo> getAdoNetSchema(String tableName)
    throws Exception
  {
    return getSchemaForType(tableName, SchemaType.Kind.ADO_NET_SCHEMA);
  }

  /**
   * For script-described tables this returns the INPUT columns, wildcard names included since the
   * filter is "*=*". For column-listed tables it builds one string column per name in the
   * PseudoColumns plugin option. Other sources give an empty list.
   */
  public List<ColumnInfo> getQueryColumns(String tableName)
    throws Exception
  {
    MetadataSource source = MetadataRows.resolveMetadataSource(getAccessFolder(), getSchemaProvider(), tableName);

    List result = new ArrayList();
    if (source == MetadataSource.FROM_SCRIPTINFO) {
      List<ColumnInfo> cols = getFilteredColumns(tableName, "*=*");
      for (ColumnInfo col : cols) {
        String type = col.get("info:type");
        if ("INPUT".equals(type.toUpperCase())) {
          result.add(col);
        }
      }
    }
    else if (source == MetadataSource.FROM_COLUMNS) {
      if ((tableName != null) && (isUpperCaseIdentifiers())) {
        tableName = tableName.toUpperCase();
      }
      String[] cols = StringUtils.split(Settings.options.getString("PseudoColumns"), true, ',');
      for (String col : cols) {
        if ((col != null) && (isUpperCaseIdentifiers())) {
          col = col.toUpperCase();
        }
        result.add(MetadataRows.buildColumnRow(getCatalog(), getSchema(), tableName, col, 0, "string", false, false));
      }
    }

    return result;
  }

  /**
   * 0 selects the ADO_NET_SCHEMA shape and 1 the raw script shape; any other value also gets the
   * ADO_NET_SCHEMA shape.
   */
  public List<ColumnInfo> getColumnsBySchemaType(String tableName, int schemaType)
    throws Exception
  {
    SchemaType.Kind type = SchemaType.Kind.ADO_NET_SCHEMA;

    if (schemaType == 0) {
      type = SchemaType.Kind.ADO_NET_SCHEMA;
    }
    else if (schemaType == 1) {
      type = SchemaType.Kind.SYS_SCRIPT_SCHEMA;
    }
    return getSchemaForType(tableName, type);
  }

  public List<ColumnInfo> getSchemaForType(String tableName, SchemaType.Kind type)
    throws Exception
  {
    return getColumnSchema(tableName, type, false, true);
  }

  /**
   * Returns a table's columns under that table's name lock. Cached columns are used first and
   * logged at level 4; otherwise they come from sys_tablecolumns or from the table's script info
   * and are cached. SYS_SCRIPT callers get the rows as read; other callers get script rows
   * unchanged and sys_tablecolumns rows converted by convertColumnsWithHidden. The data reader's
   * column map always receives the unconverted rows, and an empty result is an error.
   */
  public List<ColumnInfo> getColumnSchema(String tableName, SchemaType.Kind schemaType, boolean includeHidden, boolean logResult) throws Exception
  {
    Object lock = getNameLock(tableName);

    int level = 1;
    List newColumns;
    synchronized (lock)
    {
      StringBuffer message = new StringBuffer();
      message.append(Messages.format("Executed column schema query: [{0}].", new Object[] { tableName }));
      long start = System.currentTimeMillis();

      List results = null;
      List columns = new ArrayList();
      List tables = new ArrayList();

      try
      {
        MetadataSource source = MetadataRows.resolveMetadataSource(getAccessFolder(), getSchemaProvider(), tableName);

        // Expiring the caches on each lookup keeps entries from being served past their window.
        setCacheTimeout(7200);

        results = getCachedColumns(this.cacheId, tableName, this.schemaCacheSeconds);
        if (results != null) {
          columns = results;
          level = 4;
        }
        else {
          if (source == MetadataSource.FROM_COLUMNS) {
            results = getTableColumns(tableName);
          }
          else if (source == MetadataSource.FROM_SCRIPTINFO) {
            results = getColumns(tableName);
          }
          else if (source == MetadataSource.FROM_DATA)
          {
          }

          cacheColumns(this.cacheId, tableName, results, this.schemaCacheSeconds);
        }

        if (schemaType == SchemaType.Kind.SYS_SCRIPT_SCHEMA) {
          newColumns = results;
        }
        else {
          if (source == MetadataSource.FROM_COLUMNS) {
            columns = convertColumnsWithHidden(tableName, results, includeHidden);
          }
          else if (source == MetadataSource.FROM_SCRIPTINFO) {
            columns = results;
          }
          newColumns = columns;
        }

        if (this.dataReader != null) {
          this.dataReader.columns.put(tableName.toLowerCase(), results);
        }
        if (newColumns.size() <= 0)
        {
          throw Messages.createException("ConnectionException", "Unable to retrieve columns for table [{0}].", new Object[] { tableName });
        }
      }
      catch (Exception ex)
      {
        message.append(Messages.format("Error: {0}", new Object[] { StringUtils.getMessage(ex) }));
        if (logResult) {
          log(message.toString(), 0);
        }
        throw ex;
      }

      long end = System.currentTimeMillis();
      message.append(Messages.format("Success: {0} results ({1} ms)", new Object[] { Integer.valueOf(newColumns.size()), Long.valueOf(end - start) }));
      if (logResult) {
        log(message.toString(), level);
      }
    }
    return newColumns;
  }

  /**
   * Keeps columns that are keys or carry a References value, which must have the form
   * "table.column": "Customers.Id" yields ReferencedTableName Customers and ReferencedColumnName
   * Id, and a reference without a dot throws.
   */
  public List<ColumnInfo> getForeignKeyInfo(String table, SchemaType.Kind type)
    throws Exception
  {
    List<ColumnInfo> results = new ArrayList();

    List<ColumnInfo> tblRows = getSchemaForType(table, type);

    for (int r = 0; r < tblRows.size(); r++) {
      ColumnInfo row = (ColumnInfo)tblRows.get(r);

      boolean isKey = StringUtils.toBoolean(row.get("IsKey"), false);
      String references = row.get("References");
      boolean hasFK = !StringUtils.isNullOrEmpty(references);
      if ((hasFK) && (references.indexOf('.') == -1)) {
        String message = new StringBuilder().append("Reference (").append(references).append(") doesn't contain tablename and colname.").toString();

        throw Messages.createException("ConnectionException", "Reference [{0}] does not contain table name and column name.", new Object[] { references });
      }

      if ((isKey) || (hasFK)) {
        ColumnInfo keyRow = RowFactory.create();

        keyRow.set("TABLE_CAT", row.get("TABLE_CAT"));
        keyRow.set("TABLE_SCHEM", row.get("TABLE_SCHEM"));
        keyRow.set("TableName", row.get("TableName"));
        keyRow.set("ColumnName", row.get("ColumnName"));
        keyRow.set("IsKey", row.get("IsKey"));

        if (hasFK) {
          keyRow.set("IsForeignKey", "True");
          keyRow.set("References", references);
          keyRow.set("ReferencedTableName", StringUtils.split(references, '.')[0]);
          keyRow.set("ReferencedColumnName", StringUtils.split(references, '.')[1]);
        }
        results.add(keyRow);
      }
    }

    return results;
  }

  public List<ColumnInfo> convertColumns(String tablename, List<ColumnInfo> oldColumns) throws CacheException
  {
    return convertColumnsWithHidden(tablename, oldColumns, false);
  }

  /**
   * Converts sys_tablecolumns rows into standard column rows. Scale is read from DECIMAL_DIGITS,
   * then NumericScale, then scale; nullability from IsNullable, then IS_NULLABLE. With
   * SupportsMultipleSchemas each row keeps its own TableName, catalog and schema. Hidden rows are
   * kept only with includeHidden, and pos numbers only the rows kept.
   */
  public List<ColumnInfo> convertColumnsWithHidden(String tableName, List<ColumnInfo> oldColumns, boolean includeHidden) throws CacheException
  {
    List result = new ArrayList();

    int pos = 0;
    boolean hasTC = Settings.options.isEnabled("SupportsMultipleSchemas");
    boolean normalizeSchema = isNormalizeSchema();

    for (int c = 0; c < oldColumns.size(); c++) {
      ColumnInfo row = (ColumnInfo)oldColumns.get(c);

      String type = row.get("SystemDataType");
      type = mapIgnoredType(type);

      String scale = row.get("DECIMAL_DIGITS");
      if (scale == null) {
        scale = row.get("NumericScale");
      }
      if (scale == null) {
        scale = row.get("scale");
      }

      String size = row.get("ColumnSize");
      size = applyColumnSize(size, type);
      scale = adjustScale(size, scale, type);

      String isNullable = row.get("IsNullable");
      if (isNullable == null) {
        isNullable = row.get("IS_NULLABLE");
      }

      String prefix = tableName;
      if (hasTC) {
        prefix = row.get("TableName");
        if (StringUtils.isNullOrEmpty(prefix)) {
          prefix = tableName;
        }
      }

      String ownedByDB = row.get("IsOwnedByDB");

      String isHiddenByDefault = row.get("IsHidden");
      boolean isHidden = StringUtils.toBoolean(isHiddenByDefault, false);

      if ((!isHidden) && (normalizeSchema)) {
        String normalized = row.get("Normalized");
        if ((!StringUtils.isNullOrEmpty(normalized)) && (!StringUtils.toBoolean(normalized, true))) {
          isHidden = true;
        }

      }

      if ((includeHidden) || (!isHidden)) {
        String rname = row.get("ColumnName");
        if (isUpperCaseIdentifiers()) {
          if (rname != null) {
            rname = rname.toUpperCase();
          }
          if (prefix != null) {
            prefix = prefix.toUpperCase();
          }
        }
        ColumnInfo tblRow = MetadataRows.buildColumnRowFull(getCatalog(), 
          getSchema(), prefix, rname, size, pos++, type, StringUtils
          .toBoolean(row.get("IsKey"), false), 
          StringUtils.toBoolean(
          row.get("IsReadOnly"), 
          false), isNullable, 
          row.get("Description"), row.get("Properties"), scale, 
          StringUtils.toBoolean(row.get("IsDBGenerated"), false), ownedByDB, isHidden);

        if (hasTC) {
          copyAttribute(row, tblRow, "TableName");
          copyAttribute(row, tblRow, "TABLE_CAT");
          copyAttribute(row, tblRow, "TABLE_SCHEM");
        }

        tblRow.set("References", row.get("References"));
        MetadataRows.setForeignKey(tblRow);
        result.add(tblRow);
      }
    }
    return result;
  }

  private static void copyAttribute(ColumnInfo oldRow, ColumnInfo newRow, String attributeName) throws CacheException
  {
    String value = oldRow.get(attributeName);
    if (value != null)
      newRow.set(attributeName, value);
  }

  /**
   * Reads a table's columns from the JDBC metadata cache when cachemetadata is on; otherwise, or
   * on a miss, runs sys_tablecolumns unless the connection is offline. Fresh rows are tagged with
   * tablename so replaceCachedRows can delete just this table's rows before storing them. Offline
   * with an empty cache returns an empty list.
   */
  public List<ColumnInfo> getTableColumns(String tableName)
    throws Exception
  {
    List<ColumnInfo> results = new ArrayList();

    String schemaFile = "sys_tablecolumns.rsd";
    schemaFile = StringUtils.combinePath(getAccessFolder(), schemaFile);

    Hashtable hash = new Hashtable();
    hash.put("TableName", tableName);

    CacheConnector cacheStore = null;
    try {
      if (isCacheMetadata()) {
        cacheStore = openCacheConnection(getCacheDriver(), getCacheConnectionString());

        try
        {
          results = readCachedRows(cacheStore, "sys_tablecolumns", tableName);
        }
        catch (Exception ex) {
        }
      }
      if (((results == null) || (results.size() == 0)) && 
        (!isOffline())) {
        CompiledScript scriptObj = null;
        if ((Settings.scripts != null) && (Settings.scripts.containsKey(schemaFile)))
        {
          scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(schemaFile));
        }
        if (scriptObj == null) {
          results = executeQuery(schemaFile, hash, 0, CallType.CALL_TABLE_META);
        }
        else {
          results = executeScript(scriptObj, hash, 0, CallType.CALL_TABLE_META);
        }
        if (isCacheMetadata()) {
          for (ColumnInfo row : results) {
            row.set("tablename", tableName);
          }
          try
          {
            replaceCachedRows(cacheStore, "sys_tablecolumns", results, tableName);
          }
          catch (Exception ex)
          {
          }
        }

      }

      return results;
    }
    finally {
      closeCacheConnection(cacheStore);
    }
  }

  /**
   * Disconnect failures are logged and swallowed so closing continues.
   */
  private void runSysDisconnect()
    throws Exception
  {
    StringBuffer message = new StringBuffer();
    message.append("Executing sys_disconnect: ");
    long start = System.currentTimeMillis();

    String schemaFile = "sys_disconnect.rsd";
    SchemaRegistry schemaObj = getSchemaProvider();
    if ((StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) || (schemaObj.hasSchema(schemaFile)))
    {
      String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
      Hashtable hash = new Hashtable();
      CompiledScript scriptObj = null;
      if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
      {
        scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
      }
      try
      {
        if (scriptObj == null)
          executeQuery(scriptFile, hash, 0, CallType.CALL_DISCONNECT);
        else
          executeScript(scriptObj, hash, 0, CallType.CALL_DISCONNECT);
      }
      catch (Exception ex) {
        message.append(new StringBuilder().append(" Error: ").append(StringUtils.getMessage(ex)).toString());
        log(message.toString(), 0);
        return;
      }
    }

    long end = System.currentTimeMillis();
    message.append(new StringBuilder().append("Success: (").append(end - start).append(" ms)").toString());
    log(message.toString(), 4);
  }

  private void closeCacheConnection(CacheConnector conn)
    throws SQLException
  {
    if (conn != null) conn.close();
  }

  /**
   * Replaces one table's cached rows: existing rows whose tablename equals tablePattern are
   * deleted, with quotes doubled so "O'Brien" becomes 'O''Brien', and the new rows are inserted.
   * The pattern follows the store's upper- or lower-case setting, and any failure returns false.
   */
  protected boolean replaceCachedRows(CacheConnector conn, String tableName, List<ColumnInfo> results, String tablePattern)
  {
    boolean success = false;

    if ((conn == null) || (results == null) || (results.size() == 0) || (tableName == null) || (tableName.equals(""))) {
      return success;
    }

    boolean shouldUppercase = getBooleanProperty(STORES_UPPERCASE_KEY, false);
    boolean shouldLowercase = getBooleanProperty(STORES_LOWERCASE_KEY, false);

    if (shouldUppercase) {
      tablePattern = tablePattern.toUpperCase();
    }
    if (shouldLowercase) {
      tablePattern = tablePattern.toLowerCase();
    }

    try
    {
      if (CacheSql.tableExists(conn, tableName))
      {
        if ((tablePattern != null) && (tablePattern.length() > 0)) {
          tablePattern = new StringBuilder().append("tablename").append(" = '").append(tablePattern.replace("'", "''")).append("'").toString();
        }

        CacheSql.executeUpdate(conn, StringUtils.format("DELETE FROM {0} WHERE ({1})", new String[] { conn.quote(tableName), tablePattern }));
      }

      success = createCacheTable(conn, tableName, results);
    }
    catch (Exception ex)
    {
      success = false;
    }

    return success;
  }

  /**
   * Creates the cache table when missing, with one string column of size 2000 per attribute name
   * of the first row, and inserts every row through an insert with one placeholder per column;
   * only the first row's names are read from each row. On any failure the table is dropped so a
   * partial cache is not read later, and false is returned.
   */
  private boolean createCacheTable(CacheConnector conn, String tableName, List<ColumnInfo> results)
    throws SQLException
  {
    boolean shouldUppercase = getBooleanProperty(STORES_UPPERCASE_KEY, false);
    boolean shouldLowercase = getBooleanProperty(STORES_LOWERCASE_KEY, false);

    if (shouldUppercase) {
      tableName = tableName.toUpperCase();
    }
    else if (shouldLowercase) {
      tableName = tableName.toLowerCase();
    }
    boolean success = false;

    conn.ensureOpen();
    if ((conn == null) || (results == null) || (results.size() == 0) || (tableName == null) || (tableName.equals("")))
    {
      return success;
    }
    try
    {
      String alterCommand = "";
      String insertCommand = "";
      String values = "";
      List columnNames = new Vector();
      for (String f : ((ColumnInfo)results.get(0)).getNames()) {
        if (!insertCommand.equals("")) {
          alterCommand = new StringBuilder().append(alterCommand).append(",").toString();
          insertCommand = new StringBuilder().append(insertCommand).append(",").toString();
          values = new StringBuilder().append(values).append(",").toString();
        }
        columnNames.add(f);
        alterCommand = new StringBuilder().append(alterCommand).append(conn.quote(f)).append(" ").toString();

        alterCommand = new StringBuilder().append(alterCommand).append(conn.getTypeName("string", 2000)).toString();

        insertCommand = new StringBuilder().append(insertCommand).append(conn.quote(f)).toString();
        values = new StringBuilder().append(values).append("?").toString();
      }
      insertCommand = new StringBuilder().append("INSERT INTO ").append(conn.quote(tableName)).append(" (").append(insertCommand).append(") VALUES (").append(values).append(")").toString();

      alterCommand = new StringBuilder().append("CREATE TABLE ").append(conn.quote(tableName)).append(" (").append(alterCommand).append(")").toString();
      try
      {
        if (!CacheSql.tableExists(conn, tableName)) {
          CacheSql.executeUpdate(conn, alterCommand);
        }

        for (ColumnInfo row : results) {
          Vector data = new Vector();
          for (int i = 0; i < columnNames.size(); i++) {
            data.add(row.get((String)columnNames.get(i)));
          }

          CacheSql.insert(conn, insertCommand, data);
        }
      }
      catch (Throwable ex)
      {
        throw ex;
      }
      success = true;
    } catch (Exception ex) {
      if (this.logHandle != null) {
        LogManager.get(this.logHandle).log(1, Messages.format(" [Connection: {0}]\t{1}: {2}"), new String[] { getUserConnection(), Messages.format("Failed to cache metadata"), ex.getMessage() });
      }

      if (conn != null) {
        CacheSql.dropTable(conn, tableName);
      }
    }

    return success;
  }

  /**
   * Reads cached rows into case-insensitive rows, turning null values into "". A missing name or
   * connection returns null, a missing table an empty list, and a non-empty pattern limits rows to
   * that tablename. On error the cache table is dropped so the next lookup rebuilds it, and an
   * empty list is returned.
   */
  private List<ColumnInfo> readCachedRows(CacheConnector conn, String tableName, String tablePattern)
  {
    List result = new ArrayList();
    if ((tableName == null) || (tableName.length() == 0)) return null;

    if (tablePattern == null) {
      tablePattern = "";
    }

    boolean shouldUppercase = getBooleanProperty(STORES_UPPERCASE_KEY, false);
    boolean shouldLowercase = getBooleanProperty(STORES_LOWERCASE_KEY, false);
    try
    {
      if (conn == null) {
        return null;
      }

      if (shouldUppercase) {
        tableName = tableName.toUpperCase();
        tablePattern = tablePattern.toUpperCase();
      }
      else if (shouldLowercase) {
        tableName = tableName.toLowerCase();
        tablePattern = tablePattern.toLowerCase();
      }

      if (CacheSql.tableExists(conn, tableName)) {
        if ((tablePattern != null) && (tablePattern.length() > 0)) {
          tablePattern = new StringBuilder().append(conn.quote("tablename")).append("= '").append(tablePattern.replace("'", "''")).append("'").toString();
        }

        conn.execute(CacheSql.buildSelect(conn, tableName, tablePattern), false);
        conn.prepareResults();
        while (conn.next()) {
          RowData r = new RowData();
          RowWrapper rw = new RowWrapper(r);
          rw.setIgnoreCase(true);
          ColumnInfo row = rw;
          int columnCount = conn.getColumnCount();
          for (int i = 0; i < columnCount; i++) {
            Object v = conn.getValue(i);
            String value = v == null ? "" : v.toString();
            String name = conn.getColumnName(i);
            row.set(name, value);
          }
          result.add(row);
        }

      }

    }
    catch (Exception ex)
    {
      if (this.logHandle != null) {
        LogManager.get(this.logHandle).log(1, Messages.format(" [Connection: {0}]\t{1}: {2}"), new String[] { getUserConnection(), Messages.format("Failed to open metadata cache"), ex.getMessage() });
      }

      result.clear();
      try {
        CacheSql.dropTable(conn, tableName);
      }
      catch (Exception e)
      {
      }
    }

    return result;
  }

  /**
   * Returns null on failure, which every caller treats as having no metadata cache.
   */
  private CacheConnector openCacheConnection(String driver, String connect)
  {
    CacheConnector cacheStore = null;
    try {
      cacheStore = CacheSql.open(driver, connect, 
        createCacheOptions());
    }
    catch (Exception ex)
    {
      cacheStore = null;
    }
    return cacheStore;
  }

  /**
   * On failure the error is logged with the masked connection string and rethrown. On success the
   * open is logged at level 1, and ConnectOnOpen also runs testConnection.
   */
  public void open()
    throws Exception
  {
    StringBuilder message = new StringBuilder();
    try {
      initializeConnection();
    } catch (Exception ex) {
      message.append("Failed to open Magento connection. Version: [6089].");
      if (!StringUtils.isNullOrEmpty(this.edition)) {
        message.append(" Edition: [" + this.edition + "].");
      }

      log(message.toString(), 0);
      log(new StringBuilder().append("Connection String: ").append(buildConnectionString(false, true)).toString(), 0);
      throw ex;
    }

    message.append(Messages.format("Opened {0} connection. Version: [{1}].", new Object[] { "Magento", "6089" }));
    if (!StringUtils.isNullOrEmpty(this.edition)) {
      message.append(Messages.format(" Edition: [ {0} ].", new Object[] { this.edition }));
    }
    log(message.toString(), 1);
    log(Messages.format("Connection String: {0}.", new Object[] { buildConnectionString(false, true) }), 1);

    boolean ConnectOnOpen = getBooleanProperty("ConnectOnOpen", false);
    if (ConnectOnOpen)
      testConnection();
  }

  /**
   * Builds the working connection, and the order matters. Settings from other, the runtime file
   * and script defaults are loaded before cacheId is computed, so they become part of the cache
   * identity, and the executor exists before loadDynamicProperties runs sys_connect through
   * executeCall. Catalog and schema are resolved after the pooled connect and before initLogging.
   * The instance is registered in ConnectionPool and marked connected last.
   */
  public void initializeConnection()
    throws Exception
  {
    validateLocation();

    this.schemaReader = new SchemaType(this);
    this.oauthHandler = new OAuthTokenManager(this);

    loadOtherSettings();

    loadRuntimeSettings();

    initExecutor();

    loadDynamicProperties();
    // A cache driver other than embedded Derby requires an explicit cache connection string.
    String provider = getCacheDriver();
    String connection = getCacheConnectionString();

    if ((!provider.equalsIgnoreCase("org.apache.derby.jdbc.EmbeddedDriver")) && 
      (StringUtils.isNullOrEmpty(connection))) {
      throw Messages.createException("ConnectionException", "The Cache Connection property was not set.", new Object[0]);
    }

    // Derby always yields a connection string here, so a cache store exists by default.
    if (!StringUtils.isNullOrEmpty(connection))
    {
      this.cacheStore = createCacheDb();
      this.cacheWriter = this.cacheStore;
    }

    this.cacheId = getConnectionString(true);

    this.transactionState = new TransactionState(this);

    if (!Settings.options.getString("QueryProcessor").equals(""))
    {
      this.queryProcessor = QueryProcessorFactory.getInstance()
        .create(this.properties);
      this.queryProcessor.setConnection(this);
      this.queryProcessor.owner = this;
      this.queryProcessor.open();
    }

    if (Settings.options.isEnabled("UseConnectionPooling")) {
      try {
        openPooledConnection();
      }
      catch (Exception ex)
      {
        if (!getBooleanProperty("OpenConnectionInQuiet", false)) {
          throw ex;
        }
      }
    }

    resolveCatalog();
    resolveSchema();

    initLogging();

    String qCache = getProperty("querycache");
    if ((qCache != null) && (qCache.length() > 0)) {
      this.queryCacheSize = 0;
      try {
        this.queryCacheSize = Integer.parseInt(qCache);
      }
      catch (Exception ex) {
        throw Messages.createException("ConnectionException", "The QueryCache property requires a numeric value.", new Object[0]);
      }

      if (this.queryCacheSize > 0) {
        this.queryCache = QueryCache.find(this.cacheId);

        if (this.queryCache == null) {
          this.queryCache = QueryCache.getOrCreate(this.cacheId);
        }

      }

    }

    // Zero is accepted and switches metadata lookups to the private cache.
    String cache = getProperty("schemacacheduration");
    if ((cache != null) && (cache.length() > 0)) {
      this.schemaCacheSeconds = 0;
      try {
        this.schemaCacheSeconds = Integer.parseInt(cache);
      }
      catch (Exception ex) {
        throw Messages.createException("ConnectionException", "The SchemaCacheDuration property requires an integer value.", new Object[0]);
      }

    }

    if (this.properties.containsKey("emptyvaluemode")) {
      this.emptyValueMode = ValueMode.parseEmptyMode(this.properties.get("emptyvaluemode"));
    }

    if (this.properties.containsKey("nullvaluemode")) {
      this.nullValueMode = ValueMode.parseNullMode(this.properties.get("nullvaluemode"));
    }

    // maxconnections sets a limit on ConnectionPool that all connections share.
    String max = this.properties.get("maxconnections");
    if ((max != null) && (max.length() > 0)) {
      try {
        ConnectionPool.setMaxConnections(Integer.valueOf(Integer.parseInt(max)).intValue());
      }
      catch (Exception ex)
      {
        throw Messages.createException("ConnectionException", "The MaxConnections property requires an integer value.", new Object[0]);
      }

    }

    initCustomFunctions();

    boolean useSysAuth = Settings.options.isEnabled("UseOAuthForSchemaQuery");
    if ((this.oauthHandler.isOAuthEnabled()) && (useSysAuth)) {
      this.oauthHandler.authorize();
      log(new StringBuilder().append("_persist_oauthaccesstoken: [*****], ").append("_persist_oauthaccesstokensecret: [*****]").append(", ").append("_persist_token_timestamp: [").append(getProperty("_persist_token_timestamp")).append("], ").append("_persist_oauthexpiresin: [").append(getProperty("_persist_oauthexpiresin")).append("], ").append("_persist_oauthrefreshtoken: [*****]").toString(), 5);
    }

    ConnectionPool.getInstance().register(this.poolKey, this);
    this.connected = true;

    // Restores a connection id when none is present, so later log lines stay tagged.
    if (getProperty("_userconnection") == null)
      setProperty("_userconnection", nextConnectionId());
  }

  /**
   * When no catalog is configured, the first row's name from sys_catalogs is used, or the default
   * catalog constant when the script is missing, fails or returns nothing; the value is stored
   * under the plugin-configured catalog property when there is one. A configured catalog is left
   * untouched.
   */
  private void resolveCatalog()
    throws CacheException
  {
    String catalog = null;

    if (StringUtils.isNullOrEmpty(getCatalog())) {
      List results = null;
      try {
        results = executeSysCommand("sys_catalogs.rsd", (Hashtable)null);
      }
      catch (Exception ex)
      {
      }
      if ((results != null) && (results.size() > 0)) {
        catalog = ((ColumnInfo)results.get(0)).get("name");
      }
      else {
        catalog = "ExampleCo";
      }
    }

    if (catalog != null) {
      String key = "catalog";
      String catalogProp = Settings.options.getString("CatalogProperty");
      if (!StringUtils.isNullOrEmpty(catalogProp)) {
        key = catalogProp;
      }
      setProperty(key.toLowerCase(), catalog);
    }
  }

  /**
   * Same scheme as resolveCatalog, using sys_schemas and the default schema name.
   */
  private void resolveSchema()
    throws CacheException
  {
    String schema = null;

    if (StringUtils.isNullOrEmpty(getSchema())) {
      List results = null;
      try {
        results = executeSysCommand("sys_schemas.rsd", (Hashtable)null);
      }
      catch (Exception ex)
      {
      }
      if ((results != null) && (results.size() > 0)) {
        schema = ((ColumnInfo)results.get(0)).get("name");
      }
      else {
        schema = "Magento";
      }
    }

    if (schema != null) {
      String key = "schema";
      String schemaProp = Settings.options.getString("SchemaProperty");
      if (!StringUtils.isNullOrEmpty(schemaProp)) {
        key = schemaProp;
      }
      setProperty(key.toLowerCase(), schema);
    }
  }

  /**
   * An unset cachedbtype means Generic; names match ignoring case and any other value throws.
   */
  private DriverType getCacheDbType() throws Exception
  {
    String type = this.properties.get("cachedbtype");
    DriverType connectType = DriverType.Generic;
    if ((type == null) || (type.length() <= 0))
      return connectType;
    if (type.equalsIgnoreCase("MySQL"))
      return DriverType.MySQL;
    if (type.equalsIgnoreCase("SQLServer"))
      return DriverType.SQLServer;
    if (type.equalsIgnoreCase("Derby"))
      return DriverType.Derby;
    if (type.equalsIgnoreCase("Oracle"))
      return DriverType.Oracle;
    if (type.equalsIgnoreCase("PostgreSQL"))
      return DriverType.PostgreSQL;
    if (type.equalsIgnoreCase("Generic")) {
      return DriverType.Generic;
    }
    throw Messages.createException("ConnectionException", "The value for Cache DB Type was not recognized: [{0}]. Possible values are 'MySQL', 'SQLServer', 'Oracle' and 'Generic'.", new Object[] { type });
  }

  /**
   * Opens a Derby scratch database named "C" plus the connection id, in memory by default: with id
   * "1" the URL is "jdbc:derby:memory:C1;create=true". A tempdblocation folder places it on disk
   * under that folder instead. Primary keys are not enforced there.
   */
  CacheDatabase createTempDatabase()
    throws Exception
  {
    String location = getProperty("tempdblocation");
    try
    {
      if ((location == null) || (location.length() <= 0)) {
        location = ":memory:";
      }
      String dbName = 'C' + getUserConnection();
      this.tempDatabase = new CacheDatabase("org.apache.derby.jdbc.EmbeddedDriver", new StringBuilder().append("jdbc:derby").append(location.startsWith(":") ? location + dbName : ":" + StringUtils.combinePath(location, dbName)).append(";create=true").toString());
      CacheOptions options = new CacheOptions();
      options.setEnforcePrimaryKeys(false);
      this.tempDatabase.applyOptions(options);
      this.tempDatabase.openConnection();
    }
    catch (Exception ex) {
      log(new StringBuilder().append("Temp database creation failed. Error: ").append(StringUtils.getMessage(ex)).toString(), 3);
      throw Messages.createException("ConnectionException", "Temp database creation failed. Error: {0}", new Object[] { StringUtils.getMessage(ex) });
    }

    log("Temp database created successfully.", 3);
    return this.tempDatabase;
  }

  /**
   * SCOPE_IDENTITY is always registered; the enhanced set only when supportenhancedsql is true.
   */
  private void initCustomFunctions()
    throws CacheException
  {
    this.customFunctions = new FunctionRegistry(this);

    this.customFunctions.register("SCOPE_IDENTITY", new ScopeIdentityFunction(this));

    if (isEnhancedSql())
      this.customFunctions.registerEnhancedFunctions();
  }

  /**
   * Unregistration sits in finally so the pool drops the instance even when resetting fails; the
   * schema registry is dropped so a reopen looks it up again.
   */
  public void releaseConnection()
    throws Exception
  {
    try
    {
      this.schemaProvider = null;

      resetConnection();
      this.connected = false;
    }
    finally
    {
      ConnectionPool.getInstance().unregister(this.poolKey);
    }
  }

  /**
   * Runs sys_disconnect and releases only for an open connection; the log handle is closed last so
   * the close message is still written.
   */
  public void closeConnection()
    throws Exception
  {
    try
    {
      if (this.connected) {
        runSysDisconnect();
        releaseConnection();
      }
    }
    catch (SQLException ex)
    {
      log(new StringBuilder().append("Failed to close Magento connection. ").append(StringUtils.getMessage(ex)).toString(), 0);
      throw ex;
    }

    log(Messages.format("Closed {0} connection.", new Object[] { "Magento" }), 1);
    LogManager.close(this.logHandle);

    this.logHandle = null;
  }

  /**
   * Properties are discarded, so reopening requires setting them again.
   */
  protected void resetConnection()
    throws Exception
  {
    closeResources();
    if (this.queryProcessor != null) {
      this.queryProcessor.close();
    }
    this.properties = new Hashtable();
  }

  /**
   * Removes every key starting with "_persist", such as stored OAuth tokens.
   */
  protected void removePersistedProperties()
  {
    Enumeration e = this.properties.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      if (key.startsWith("_persist"))
        this.properties.remove(key);
    }
  }

  protected String getPropertyOrEmpty(String key)
  {
    return StringUtils.isNullOrEmpty((String)this.properties.get(key)) ? "" : (String)this.properties
      .get(key);
  }

  /**
   * Closes the open reader, the metadata and cache stores, the transaction state, then the temp
   * database; only a temp database failure is wrapped and rethrown as DriverException.
   */
  protected void closeResources()
    throws SQLException
  {
    if (this.openReader != null) {
      this.openReader.close();
      this.openReader = null;
    }

    if (this.metadataStore != null) {
      this.metadataStore.closeConnection();
    }

    if (this.cacheStore != null) {
      this.cacheStore.closeConnection();
    }

    if (this.transactionState != null) {
      this.transactionState.close();
    }

    if (this.tempDatabase != null) {
      try {
        this.tempDatabase.closeConnection();
      }
      catch (Exception ex)
      {
        log(new StringBuilder().append("Temp database failed to close. Error: ").append(StringUtils.getMessage(ex)).toString(), 3);
        throw new DriverException(Messages.format("Temp database creation failed. Error: {0}", new Object[] { StringUtils.getMessage(ex) }));
      }

      log("Temp database closed successfully.", 3);
    }
  }

  public void setOpenReader(QueryResult value)
  {
    this.openReader = value;
  }

  /**
   * Returns the remembered rows when the name is empty or matches the last query ignoring case,
   * else a new empty list. At verbosity 5 or more with a log file, the last row is logged as name
   * : value pairs.
   */
  public List<ColumnInfo> getLastResults(String query) {
    if ((!StringUtils.isNullOrEmpty(this.lastQueryName)) && (this.lastResultList != null) && (this.lastResultList.size() > 0))
    {
      if (((query == null) || (query.equals("")) || 
        (query
        .equalsIgnoreCase(this.lastQueryName))) && 
        (getVerbosity() >= 5) && (!StringUtils.isNullOrEmpty(getLogFile()))) {
        ColumnInfo row = null;
        String all = "";
        try {
          row = (ColumnInfo)this.lastResultList.get(this.lastResultList.size() - 1);

          String[] cols = row.getNames();
          for (int c = 0; c < cols.length; c++) {
            if (all.length() > 0)
              all = new StringBuilder().append(all).append(" ; ").toString();
            all = new StringBuilder().append(all).append(cols[c]).append(" : ").append(row.getValue(cols[c], 0)).toString();
          }

          log(new StringBuilder().append("[LastResults] ").append(all).append("\r\n").toString(), 5);
        }
        catch (CacheException ex)
        {
        }
      }

      return this.lastResultList;
    }

    return new ArrayList();
  }

  public List<ColumnInfo> getLastResultList()
  {
    return this.lastResultList;
  }

  public void setLastResults(String query, List<ColumnInfo> rows)
  {
    this.lastQueryName = query;
    this.lastResultList = rows;
  }

  public void clearLastResults()
  {
    this.lastQueryName = null;
    this.lastResultList = null;
    this.lastResultSet = null;
  }

  public ResultSet getLastResultSet()
  {
    return this.lastResultSet;
  }

  public void openResultSet(List<ColumnInfo> rows, List<ColumnInfo> columns) throws CacheException
  {
    try {
      this.lastResultSet = JdbcObjectFactory.newQueryResultFromLists(rows, columns, this, null);
    }
    catch (SQLException ex) {
      log(ex.getMessage(), 0);
    }
  }

  /**
   * Builds a result set holding only the key columns: columns whose IsKey is true, and for each
   * row just those values, looked up by COLUMN_NAME.
   */
  public void openKeyResultSet(List<ColumnInfo> allRows, List<ColumnInfo> allColumns) throws CacheException
  {
    List newRows = new ArrayList();
    List<ColumnInfo> columns = new ArrayList();

    for (ColumnInfo col : allColumns) {
      if (ValueConverter.toBoolean(col.get("IsKey")))
      {
        columns.add(col);
      }
    }

    for (ColumnInfo row : allRows)
    {
      RowData r = new RowData();
      RowWrapper wrapper = new RowWrapper(r);
      wrapper.setIgnoreCase(true);
      for (ColumnInfo col : columns) {
        String name = col.get("COLUMN_NAME");
        wrapper.set(name, row.get(name));
      }
      newRows.add(wrapper);

    }

    try
    {
      this.keyResultSet = JdbcObjectFactory.newQueryResultFromLists(newRows, columns, this, null);
    }
    catch (SQLException ex) {
      log(ex.getMessage(), 0);
    }
  }

  public ResultSet getKeyResultSet()
  {
    return this.keyResultSet;
  }

  public void setMaxRows(int value)
  {
    this.maxRows = value;
  }

  public int getMaxRows()
  {
    return this.maxRows;
  }

  /**
   * After fetching, the reader's continuation moves to whatever fetchPage left in nextPage, null
   * on the last page.
   */
  public List<ColumnInfo> fetchNextPage(QueryResult reader)
    throws Exception
  {
    List newTables = new ArrayList();

    if (reader.nextPage == null) {
      return newTables;
    }
    newTables = fetchPage(reader.nextPage);
    reader.nextPage = this.nextPage;
    return newTables;
  }

  /**
   * Makes the page's handler the active data reader and reruns its script with the saved
   * parameters, using method 4 (GETDELETED) when the query selects deleted rows. The last row's
   * rows@next then sets or clears the next page, and the page is logged through logQueryResult.
   */
  public List<ColumnInfo> fetchPage(PageRequest nextPage) throws Exception
  {
    List tables = new ArrayList();

    if (nextPage == null) {
      return tables;
    }
    this.nextPage = nextPage;
    this.dataReader = this.nextPage.handler;
    StringBuilder message = new StringBuilder();
    try {
      int cmd = 0;
      if ((this.nextPage.handler != null) && (this.nextPage.handler.getQuery() != null) && (this.nextPage.handler.getQuery().getDeletedSelect() != null))
      {
        cmd = 4;
      }
      tables = executeQuery(this.nextPage.script, this.nextPage.params, cmd, CallType.CALL_TABLE_DATA);

      if (tables.size() > 0) {
        setNextPage((ColumnInfo)tables.get(tables.size() - 1), 
          this.nextPage.params, this.nextPage.script, 
          this.nextPage.handler);
      }
      else
        clearPendingPage();
    }
    catch (Exception ex)
    {
      message.append(new StringBuilder().append("Error: ").append(StringUtils.getMessage(ex)).toString());
      log(message.toString(), 0);
      throw ex;
    }
    logQueryResult(0, tables.size());

    return tables;
  }

  /**
   * Looks for the table's script file in the access folder, then among embedded schemas; needs the
   * executor to exist.
   */
  boolean hasSchemaFile(String table_name) throws Exception {
    String dir = resolveFilePath(getAccessFolder(), false);

    String filename = StringUtils.resolveFileName(this.executor.getContext(), table_name);

    String fullPath = StringUtils.combinePath(dir, filename);

    if (StringUtils.fileExists(fullPath)) {
      return true;
    }
    return getSchemaProvider().hasSchema(filename);
  }

  QueryResult planQuery(NameUtils sqlQuery, List<Parameter> params) throws Exception {
    return this.schemaReader.plan(sqlQuery, params);
  }

  /**
   * Fills a fresh cache database's system tables once: when they already exist nothing happens.
   * Tables, then views, then stored procedures with their parameters are registered.
   */
  void syncCacheTables()
    throws Exception
  {
    if ((this.cacheWriter == null) || (this.cacheWriter.hasSystemTables()))
    {
      return;
    }
    this.cacheWriter.createSystemTables();

    List<String> tables = new ArrayList();
    List<ColumnInfo> rTables = getTableSchema(null);

    String name = null;
    for (ColumnInfo row : rTables) {
      name = MetadataRows.getTableName(row);
      tables.add(name);
    }

    for (String table : tables) {
      List tableList = getSchemaRows(table);
      this.cacheWriter.registerTable(table, false, tableList);
    }

    tables.clear();

    rTables = getViewSchema(null);

    for (ColumnInfo row : rTables) {
      name = MetadataRows.getTableName(row);
      tables.add(name);
    }

    for (String table : tables) {
      List tableList = getSchemaRows(table);
      this.cacheWriter.registerTable(table, true, tableList);
    }

    List<ColumnInfo> procs = getStoredProcedures();
    for (ColumnInfo sprow : procs) {
      String procedure = sprow.get("TableName");
      List procList = getProcedureParameters(procedure);

      this.cacheWriter.registerProcedure(procedure, procList);
    }
  }

  public void setFlatProcedureResults(boolean on)
  {
    this.flatProcedureResults = on;
  }

  public boolean getFlatProcedureResults()
  {
    return this.flatProcedureResults;
  }

  /**
   * Combines procedures from script files with rows from sys_sps, read through the JDBC metadata
   * cache when cachemetadata is on. Names come from TableName or ProcedureName, follow
   * UpperCaseIdentifiers, and are matched ignoring case when a procedure name is given; each match
   * becomes a standard procedure row.
   */
  public List<ColumnInfo> getProcedures(String procedure)
    throws Exception
  {
    List resultTables = new ArrayList();
    List rows = getAllSchemaObjects(TableKind.ST_STORED_PROCEDURE);

    Hashtable hash = new Hashtable();
    String schemaFile = "sys_sps.rsd";
    String table_name = "sys_sps";
    if ((StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) || (getSchemaProvider().hasSchema(schemaFile)))
    {
      String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
      List<ColumnInfo> sysRows = null;
      CacheConnector cacheStore = null;
      try {
        if (isCacheMetadata()) {
          cacheStore = openCacheConnection(getCacheDriver(), getCacheConnectionString());

          try
          {
            sysRows = readCachedRows(cacheStore, table_name, procedure);
          }
          catch (Exception ex)
          {
            sysRows = null;
          }
        }

        if ((sysRows == null) || (sysRows.size() < 1)) {
          CompiledScript scriptObj = null;
          if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
          {
            scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
          }
          if (scriptObj == null) {
            sysRows = executeQuery(scriptFile, hash, 0, CallType.CALL_TABLE_META);
          }
          else {
            sysRows = executeScript(scriptObj, hash, 0, CallType.CALL_TABLE_META);
          }
          if (isCacheMetadata())
            try
            {
              createCacheTable(cacheStore, table_name, sysRows);
            }
            catch (Exception ex)
            {
            }
        }

        if (sysRows != null)
          rows.addAll(sysRows);
      }
      finally {
        closeCacheConnection(cacheStore);
      }
    }

    for (int i = 0; i < rows.size(); i++) {
      ColumnInfo row = (ColumnInfo)rows.get(i);
      String name = row.get("TableName");
      if (name == null) {
        name = row.get("ProcedureName");
      }
      if ((isUpperCaseIdentifiers()) && (name != null)) {
        name = name.toUpperCase();
      }

      if ((StringUtils.isNullOrEmpty(procedure)) || 
        (procedure
        .equalsIgnoreCase(name)))
      {
        String catalog = getCatalog();
        String schema = getSchema();
        row = MetadataRows.buildProcedureRow(catalog, schema, name);
        resultTables.add(row);
      }
    }
    return resultTables;
  }

  public List<ColumnInfo> getProcedureParameters(String procedure) throws Exception
  {
    List parameters = new ArrayList();

    List rows = getProcedureParamRows(procedure);
    int pos = 0;

    for (int i = 0; i < rows.size(); i++) {
      ColumnInfo row = (ColumnInfo)rows.get(i);
      String direction = row.get("info:type");
      if ((direction == null) || 
        (!direction
        .equalsIgnoreCase("INPUT")))
        continue;
      String name = row.get("info:name");
      if ((name != null) && (name.contains("*")))
        continue;
      if (name == null) {
        name = row.get("ParameterName");
      }
      String dataType = row.get("xs:type");
      if (name != null) {
        if (isUpperCaseIdentifiers()) {
          name = name.toUpperCase();
          if (procedure != null)
            procedure = procedure.toUpperCase();
        }
        ColumnInfo paramRow = RowFactory.create();
        paramRow.set("Id", new StringBuilder().append("[").append(procedure).append("][@").append(name).append("]").toString());

        paramRow.set("ProcedureName", procedure);

        paramRow.set("ParameterName", new StringBuilder().append("@").append(name).toString());

        paramRow.set("DataType", (dataType == null) || (dataType.equals("")) ? "string" : dataType);
        paramRow.set("SystemDataType", (dataType == null) || (dataType.equals("")) ? "string" : dataType);
        paramRow.set("Description", row.get("info:description"));

        paramRow.set("Direction", "IN");
        paramRow.set("Ordinal", new StringBuilder().append("").append(pos++).toString());
        paramRow.set("Scale", new StringBuilder().append("").append(MetadataRows.decimalDigitsFor(paramRow)).toString());
        parameters.add(paramRow);
      }
    }
    return parameters;
  }

  /**
   * Without a sys_sps script, a known procedure's own script is read as info rows and any other
   * name is read as a script file. With sys_sps, rows come from the metadata cache or from running
   * the script with sp set, and are given info:name, info:type and xs:type so
   * getProcedureParameters reads both shapes alike. The executor's info item is placed first in
   * the list.
   */
  public List<ColumnInfo> getProcedureParamRows(String procedure) throws Exception
  {
    List<ColumnInfo> newRows = null;
    String schemaFile = "sys_sps.rsd";
    String table_name = "sys_spparams";

    if ((!StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) && 
      (!getSchemaProvider().hasSchema(schemaFile))) {
      List sps = getAllSchemaObjects(TableKind.ST_STORED_PROCEDURE);

      List spNames = new ArrayList();
      for (int i = 0; i < sps.size(); i++) {
        ColumnInfo row = (ColumnInfo)sps.get(i);
        String name = row.get("ParameterName");
        if (name == null) {
          name = row.get("TableName");
        }
        spNames.add(name.toUpperCase());
      }

      if (spNames.contains(procedure.toUpperCase()))
        newRows = getSchemaInfoRows(procedure, false);
      else {
        newRows = getScriptInfo(procedure);
      }

      return newRows;
    }
    CacheConnector cacheStore = null;
    try {
      if (isCacheMetadata()) {
        cacheStore = openCacheConnection(getCacheDriver(), getCacheConnectionString());

        try
        {
          newRows = readCachedRows(cacheStore, table_name, procedure);
        }
        catch (Exception ex)
        {
          newRows = null;
        }
      }

      Hashtable hash = new Hashtable();
      ColumnInfo infoRow = this.executor.getInfoItem();
      infoRow.set("description", "Stored procedure listing from sys script.");
      if ((newRows == null) || (newRows.size() == 0)) {
        String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
        hash.put("sp", procedure);
        CompiledScript scriptObj = null;
        if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
        {
          scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
        }
        if (scriptObj == null) {
          newRows = executeQuery(scriptFile, hash, 0, CallType.CALL_TABLE_DATA);
        }
        else {
          newRows = executeScript(scriptObj, hash, 0, CallType.CALL_TABLE_DATA);
        }
        for (ColumnInfo row : newRows) {
          row.set("info:name", row.get("ParameterName"));
          row.set("info:type", row.get("Direction"));

          row.set("xs:type", row.get("SystemDataType"));

          row.set("tablename", procedure);
        }

        if (isCacheMetadata())
          try
          {
            createCacheTable(cacheStore, table_name, newRows);
          }
          catch (Exception ex)
          {
          }
      }
      newRows.add(0, infoRow);
      return newRows;
    }
    finally
    {
      closeCacheConnection(cacheStore);
    }
  }

  /**
   * Returns stored persisted values with the "_persist_" prefix removed, so
   * "_persist_oauthaccesstoken" becomes "oauthaccesstoken".
   */
  public Hashtable getPersistedProperties()
  {
    Enumeration keys = this.properties.keys();

    Hashtable props = new Hashtable();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (key.startsWith("_persist_")) {
        props.put(key.substring("_persist_".length()), (String)this.properties.get(key));
      }
    }
    return props;
  }

  /**
   * Passthrough is on when QueryPassthrough is true or the ParseSql plugin option is false.
   */
  public boolean isQueryPassthrough()
  {
    boolean passthrough = parseBoolean(getProperty("QueryPassthrough"));

    if (!passthrough)
      passthrough = !Settings.options.getBoolean("ParseSql", true);
    return passthrough;
  }

  /**
   * Defaults to false when NormalizeQuery is unset or empty.
   */
  public boolean isNormalizeQuery()
  {
    boolean defaultValue = false;
    String setting = getProperty("NormalizeQuery");
    if ((setting != null) && (setting.length() > 0)) {
      defaultValue = parseBoolean(setting);
    }

    return defaultValue;
  }

  public void setQueryPassthrough(boolean value)
  {
    putProperty("QueryPassthrough", new StringBuilder().append("").append(value).toString());
  }

  public boolean isAutoCache() {
    return parseBoolean(getProperty("AutoCache"));
  }

  public boolean isEnhancedSql()
  {
    boolean enhancedSql = false;
    try
    {
      enhancedSql = getBooleanProperty("supportenhancedsql", false);
    }
    catch (Exception ex) {
    }
    return enhancedSql;
  }

  public String getPreloadDataLocation() {
    return getProperty("preloaddatalocation");
  }

  public boolean isOpen()
  {
    return this.connected;
  }

  /**
   * Writes to the log file handle whenever one exists, and to a listener only when the verbosity
   * is -1 or within the configured level. Any exception while logging is swallowed so callers are
   * not interrupted by it.
   */
  public void log(String message, int verbosity)
  {
    try
    {
      if (this.logHandle != null) {
        LogManager.get(this.logHandle).log(verbosity, Messages.format("[Connection: {0}]\t{1}"), new String[] { getUserConnection(), message });
      }

      if (this.logListener == null) {
        return;
      }
      if ((verbosity == -1) || (verbosity <= getVerbosity()))
      {
        this.logListener.log(message, verbosity);
      }
    }
    catch (Exception ex)
    {
    }
  }

  private void initLogging()
  {
    try
    {
      String logFilePath = getLogFilePath();
      int level = getVerbosity();
      if ((StringUtils.isNullOrEmpty(logFilePath)) && (this.eventSink != null)) {
        logFilePath = new StringBuilder().append("sinkevent://").append(this.poolKey).toString();
      }
      if ((logFilePath != null) && (logFilePath.length() > 0)) {
        if (this.eventSink != null) {
          setProperty("logfile", logFilePath);

          int verbosity = StringUtils.toInt(getProperty("Verbosity"), 3);
          if (verbosity < 3) {
            verbosity = 3;
          }
          setProperty("verbosity", String.valueOf(verbosity));
        }

        LogManager lm = LogManager.create(logFilePath, level, getMaxLogFileSize());

        if (this.eventSink != null) {
          lm.setSink(this.eventSink);
        }
        this.logHandle = lm.getHandle();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * A log file name is joined with the default location; an empty name stays empty.
   */
  private String getLogFilePath() throws Exception {
    String logFile = getLogFile();
    if ((logFile != null) && (logFile.length() > 0)) {
      logFile = StringUtils.combinePath(getDefaultLocation(), logFile);
    }
    return logFile;
  }

  /**
   * Positive sizes attach this connection's shared QueryCache, found or created by cacheId; zero
   * or negative sizes drop the reference.
   */
  public void setQueryCacheSize(int value) throws Exception {
    if (this.queryCacheSize != value) {
      this.queryCacheSize = value;
      setProperty("QueryCache", this.queryCacheSize > 0 ? new StringBuilder().append(value).append("").toString() : null);
    }

    if (this.queryCacheSize > 0)
    {
      if (this.queryCache == null) {
        this.queryCache = QueryCache.find(this.cacheId);
        if (this.queryCache == null) {
          this.queryCache = QueryCache.getOrCreate(this.cacheId);
        }
      }
    }
    else this.queryCache = null;
  }

  /**
   * Builds the cache database from the driver, connection string, database type and cache options,
   * and makes this connection its logger.
   */
  CacheDatabase createCacheDb()
    throws Exception
  {
    CacheDatabase cacheStore = new CacheDatabase(
      getCacheDriver(), 
      getCacheConnectionString(), 
      getCacheDbType(), 
      createCacheOptions());

    cacheStore.logger = this;

    return cacheStore;
  }

  /**
   * Runs sys_connect once when pooling is on, preferring a copy of a precompiled script; without
   * the script nothing happens.
   */
  void openPooledConnection()
    throws Exception
  {
    String schemaFile = "sys_connect.rsd";
    if ((!StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) && 
      (!getSchemaProvider().hasSchema(schemaFile)))
    {
      return;
    }
    String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
    CompiledScript scriptObj = null;
    if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
    {
      scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
    }
    if (scriptObj == null)
      executeQuery(scriptFile, null, 0, CallType.CALL_CONNECT);
    else
      executeScript(scriptObj, null, 0, CallType.CALL_CONNECT);
  }

  private static LogProvider getLogProvider()
  {
    return LogProviders.getDefault();
  }

  public static CallHandler connect(String cacheLocation, String query) throws Exception {
    return connectWithSettings(cacheLocation, query, null);
  }

  /**
   * Builds a standalone connection from a settings string, with a metadata cache at cacheLocation
   * when one is given, opens it and executes the query. Each table the parsed query refers to then
   * gets its raw script columns stored in the data reader, and a table whose columns cannot be
   * read raises an error naming it. Returns that data reader.
   */
  public static CallHandler connectWithSettings(String cacheLocation, String query, String settings) throws Exception
  {
    MetadataConnection cache = new MetadataConnection();
    Hashtable hash;
    if (settings != null) {
      hash = PropertyParser.parse(settings);
      Enumeration e = hash.keys();

      while (e.hasMoreElements()) {
        String key = (String)e.nextElement();
        String value = (String)hash.get(key);
        cache.setProperty(key, value);
      }
    }
    if (!StringUtils.isNullOrEmpty(cacheLocation)) {
      cache.setProperty("cachemetadata", "true");
      cache.setProperty("cachelocation", cacheLocation);
    }

    cache.standalone = true;

    StatementBuilder executor = new StatementBuilder();
    executor.setConnection(cache);
    CacheQueryExecutor qp = new CacheQueryExecutor(cache);

    qp.cache = executor;
    cache.open();
    NameUtils qu = NameUtils.parse(query);
    qp.execute(qu);

    Enumeration en = qu.statement.tokenMap.keys();

    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();

      List columns = null;
      try {
        columns = cache.getColumnsBySchemaType(key, 1);
        cache.dataReader.columns.put(key.toLowerCase(), columns);
      }
      catch (Exception ex) {
        throw Messages.createException("GetTableColumns", "The table '{0}' was not found in the metadata database.", new Object[] { key });
      }
    }

    return cache.dataReader;
  }

  /**
   * Transaction control goes through sys_transaction with a Verb parameter; without that script
   * these calls do nothing.
   */
  public void setAutoCommit(boolean autoCommit)
    throws Exception
  {
    Hashtable hash = new Hashtable();
    hash.put("Verb", "SETAUTOCOMMIT");
    hash.put("AutoCommit", autoCommit ? "true" : "false");

    runTransactionCommand(hash);
  }

  /**
   * Defaults to true when the script is missing or returns no rows.
   */
  public boolean getAutoCommit() throws Exception {
    Hashtable hash = new Hashtable();
    hash.put("Verb", "GETAUTOCOMMIT");
    List rows = runTransactionCommand(hash);
    if ((rows != null) && (rows.size() > 0)) {
      return StringUtils.toBoolean(((ColumnInfo)rows.get(0)).get("autocommit"), true);
    }

    return true;
  }

  /**
   * 256 maps to READ UNCOMMITTED, 4096 to READ COMMITTED, 65536 and -1 to REPEATABLE READ, 1048576
   * to SERIALIZABLE; any other level throws.
   */
  public void setIsolationLevel(int level)
    throws Exception
  {
    Hashtable hash = new Hashtable();
    hash.put("Verb", "SETISOLATIONLEVEL");

    switch (level) {
    case 256:
      hash.put("IsolationLevel", "READ UNCOMMITTED");

      break;
    case 4096:
      hash.put("IsolationLevel", "READ COMMITTED");

      break;
    case -1:
    case 65536:
      hash.put("IsolationLevel", "REPEATABLE READ");

      break;
    case 1048576:
      hash.put("IsolationLevel", "SERIALIZABLE");
      break;
    default:
      throw new DriverException(Messages.format("Feature is not supported.", new Object[] { "" }));
    }

    runTransactionCommand(hash);
  }

  public void beginTransaction() throws Exception {
    Hashtable hash = new Hashtable();
    hash.put("Verb", "BEGIN");

    runTransactionCommand(hash);
  }

  public void commitTransaction() throws Exception {
    Hashtable hash = new Hashtable();
    hash.put("Verb", "COMMIT");

    runTransactionCommand(hash);
  }

  public void rollbackTransaction() throws Exception {
    Hashtable hash = new Hashtable();
    hash.put("Verb", "ROLLBACK");

    runTransactionCommand(hash);
  }

  private List<ColumnInfo> runTransactionCommand(Hashtable hash) throws Exception
  {
    return executeSysCommand("sys_transaction.rsd", hash);
  }

  /**
   * Returns null when the script exists neither on disk nor in the registry. Runs as a
   * table-metadata call, so OAuth is refreshed only when UseOAuthForSchemaQuery is on.
   */
  private List<ColumnInfo> executeSysCommand(String schemaFile, Hashtable hash) throws Exception
  {
    if ((StringUtils.fileExists(StringUtils.combinePath(getAccessFolder(), schemaFile))) || 
      (getSchemaProvider().hasSchema(schemaFile))) {
      List rows = null;
      String scriptFile = StringUtils.combinePath(getAccessFolder(), schemaFile);
      CompiledScript scriptObj = null;
      if ((Settings.scripts != null) && (Settings.scripts.containsKey(scriptFile)))
      {
        scriptObj = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(scriptFile));
      }
      if (scriptObj == null)
        rows = executeQuery(scriptFile, hash, 0, CallType.CALL_TABLE_META);
      else {
        rows = executeScript(scriptObj, hash, 0, CallType.CALL_TABLE_META);
      }
      return rows;
    }
    return null;
  }

  public void setLogListener(LogListener value)
  {
    this.logListener = value;
  }

  public void setEventSink(EventSink value)
  {
    this.eventSink = value;
  }

  /**
   * Logs a page line whenever more pages follow or this page is smaller than the running total,
   * and the query summary once no page is pending. Pages of 50, 50 and 20 rows log three page
   * lines and then "120 results"; a single page of 30 logs only the summary. A returnRows of 2
   * marks the summary as schema only. The total is read from rowsReturned, so it must be zero when
   * the query starts.
   */
  public void logQueryResult(int returnRows, int rows)
  {
    StringBuilder message = new StringBuilder();
    NameUtils query = this.dataReader.getQuery();

    this.rowsReturned += rows;
    if ((this.nextPage != null) || (rows < this.rowsReturned)) {
      message.append(Messages.format("Page successful: {0} results ({1} ms) ", new Object[] { Integer.valueOf(rows), Long.valueOf(System.currentTimeMillis() - this.pageStartMillis) }));

      if (this.nextPage != null) {
        message.append(Messages.format("NextPage: [ {0} ]. ", new Object[] { this.nextPage.nextToken }));
      }

      log(message.toString(), 2);
      message.setLength(0);
    }

    if (this.nextPage == null) {
      message.append(Messages.format("Executed query: [ {0} ].", new Object[] { query.getText() }));

      if (returnRows == 2) {
        message.append(Messages.format(new StringBuilder().append(" ").append("Mode: [Schema Only].").toString()));
      }

      message.append(Messages.format(" Success: "));

      if (query.getSelect() != null) {
        message.append(Messages.format("{0} results ", new Object[] { Long.valueOf(this.rowsReturned) }));
      }

      message.append(Messages.format("( {0} ) ms", new Object[] { Long.valueOf(System.currentTimeMillis() - this.queryStartMillis) }));
      log(message.toString(), 1);
    }
  }
}
