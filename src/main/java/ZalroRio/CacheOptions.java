package ZalroRio;

import java.util.BitSet;

/**
 * How the cache database is written: the CacheOptions property list and the Cache* properties
 * (MetadataConnection.createCacheOptions). The setters carry the option names, the getters the
 * names the cache code reads them under; each getter reads what its option sets:
 * CacheTransactionSize/TransactionSize -> getTransactionSize, EnforcePrimaryKeys ->
 * isPrimaryKeyEnabled, AutoTruncateStrings -> isTruncationEnabled, DropExisting -> isDropFirst,
 * WithTruncate -> isCacheAll, AlterSchema -> isCacheSchema, ReplicateInterval/Unit ->
 * getInterval/getIntervalUnit, UseTempTable -> useTempTables/isTempEnabled, CacheCommandTimeout
 * -> getTimeout, SkipDeleted -> skipDeleted, AutoCommit -> isFlushable (batches are committed as
 * they go), ColumnNameMaxSize/ColumnNameIncludeVowels -> getPageSize/isAutoPageSize (the column
 * limit and the keep-whole flag REPLICATE passes to SqlSelect.appendColumn),
 * Stores*Identifiers -> the case the cache's identifiers are quoted in.
 */
public class CacheOptions {
  /** isSet(n): AutoUpdateDateTime. */
  public static final int AUTO_UPDATE_DATETIME = 1;
  /** isSet(n): AutoCreateDateTime. */
  public static final int AUTO_CREATE_DATETIME = 2;

  private final BitSet set = new BitSet();
  private int transactionSize = 0;
  private int timeout = 0;
  private int batchSize = 100;
  private boolean primaryKeys = true;
  private boolean truncateStrings;
  private boolean alterSchema;
  private boolean withTruncate;
  private boolean dropExisting;
  private boolean skipDeleted;
  private boolean continueOnError;
  private boolean autoCommit;
  private boolean useTempTable;
  private boolean replaceInvalidDates;
  private boolean storesUppercase;
  private boolean storesLowercase;
  private boolean includeVowels = true;
  private int columnNameMaxSize = -1;
  private int replicateInterval = 180;
  private String replicateIntervalUnit = "day";
  private boolean cacheRows;
  private int lifetime = -1;
  private boolean autoUpdateDateTime;
  private boolean autoCreateDateTime;
  private Replacement dialectOptions;

  public void setCacheTransactionSize(int value) { this.transactionSize = value; }
  public void setTransactionSize(int value) { this.transactionSize = value; }
  public int getTransactionSize() { return transactionSize; }

  public void setCacheCommandTimeout(int value) { this.timeout = value; }
  public int getTimeout() { return timeout; }

  public void setBatchSize(int value) { this.batchSize = value; }
  public int getBatchSize() { return batchSize; }

  public void setEnforcePrimaryKeys(boolean value) { this.primaryKeys = value; }
  public boolean isPrimaryKeyEnabled() { return primaryKeys; }

  public void setAutoTruncateStrings(boolean value) { this.truncateStrings = value; }
  public boolean isTruncationEnabled() { return truncateStrings; }

  public void setAlterSchema(boolean value) { this.alterSchema = value; }
  public boolean isCacheSchema() { return alterSchema; }

  public void setWithTruncate(boolean value) { this.withTruncate = value; }
  public boolean isCacheAll() { return withTruncate; }

  public void setDropExisting(boolean value) { this.dropExisting = value; }
  public boolean isDropFirst() { return dropExisting; }

  public void setSkipDeleted(boolean value) { this.skipDeleted = value; }
  public boolean skipDeleted() { return skipDeleted; }

  public void setContinueOnError(boolean value) { this.continueOnError = value; }
  public boolean isContinueOnError() { return continueOnError; }

  public void setAutoCommit(boolean value) { this.autoCommit = value; }
  public boolean isFlushable() { return autoCommit; }

  public void setUseTempTable(boolean value) { this.useTempTable = value; }
  public boolean useTempTables() { return useTempTable; }
  public boolean isTempEnabled() { return useTempTable; }

  public void setReplaceInvalidDatesWithNull(boolean value) { this.replaceInvalidDates = value; }
  public boolean isReplaceInvalidDatesWithNull() { return replaceInvalidDates; }

  public void setStoresUppercaseIdentifiers(boolean value) { this.storesUppercase = value; }
  public boolean isStoresUppercaseIdentifiers() { return storesUppercase; }

  public void setStoresLowercaseIdentifiers(boolean value) { this.storesLowercase = value; }
  public boolean isStoresLowercaseIdentifiers() { return storesLowercase; }

  public void setColumnNameIncludeVowels(boolean value) { this.includeVowels = value; }
  public boolean isAutoPageSize() { return includeVowels; }

  public void setColumnNameMaxSize(int value) { this.columnNameMaxSize = value; }
  public int getPageSize() { return columnNameMaxSize; }

  public void setReplicateInterval(int value) { this.replicateInterval = value; }
  public int getInterval() { return replicateInterval; }

  public void setReplicateIntervalUnit(String value) { this.replicateIntervalUnit = value; }
  public String getIntervalUnit() { return replicateIntervalUnit; }

  /** Rows are committed when the caching ends even if it did not end as a whole. */
  public boolean isCacheRows() { return cacheRows; }

  /** How long, in seconds, cached rows live; -1: for ever. */
  public int getLifetime() { return lifetime; }

  public boolean isSet(int option) { return set.get(option); }
  public boolean isAutoUpdateDateTime() { return autoUpdateDateTime; }
  public boolean isAutoCreateDateTime() { return autoCreateDateTime; }

  /** The rendering options of the cache's SQL dialect (Dialect.setOptions). */
  public Replacement getDialectOptions() { return dialectOptions; }
}
