package ZalroRio;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

public class JdbcObjectFactory {

  private static Constructor<?> plainConnectionCtor = null;
  private static Constructor<?> connectionCtor = null;
  private static Constructor<?> emptyResultSetCtor = null;
  private static Constructor<?> sizedEmptyResultSetCtor = null;
  private static Constructor<?> cacheResultSetCtor = null;
  private static Constructor<?> proxyResultSetCtor = null;
  private static Constructor<?> preparedStatementCtor = null;
  private static Constructor<?> callableStatementCtor = null;
  private static Constructor<?> generalDescriptionListCtor = null;
  private static Constructor<?> generalDescriptionArrayCtor = null;
  private static Constructor<?> queryResultFlagCtor = null;
  private static Constructor<?> queryResultTableCtor = null;
  private static Constructor<?> queryResultListCtor = null;
  private static Constructor<?> statementCtor = null;
  private static boolean jdbc4Available = false;

  public static void setJdbc4Available(boolean jdbc4) {
    jdbc4Available = jdbc4;
  }

  public static boolean detectJdbc4() throws SQLException {
    // Check if already loaded.
    if (plainConnectionCtor != null || connectionCtor != null) {
      return jdbc4Available;
    }

    if (!jdbc4Available) {
      // See if JDBC 4 available.
      try {
        Class.forName("java.sql.NClob");
        jdbc4Available = true;
      } catch (Exception e) {
        jdbc4Available = false;
      }
    }

    if (jdbc4Available) {
      try {
        emptyResultSetCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "EmptyResultSet").getConstructor();
        sizedEmptyResultSetCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "EmptyResultSet").getConstructor(int.class);
        cacheResultSetCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "CacheResultSet").getConstructor(CacheDatabase.class, ResultSet.class);
        proxyResultSetCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "ProxyResultSet").getConstructor(QueryResult.class, ColumnMapping.class, ColumnMapping.class, MetadataConnection.class);
        connectionCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "Connection").getConstructor(MetadataConnection.class);
        preparedStatementCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "PreparedStatement").getConstructor(String.class, StatementOptions.class);
        callableStatementCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "CallableStatement").getConstructor(String.class, StatementOptions.class);
        generalDescriptionListCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "GeneralDescription").getConstructor(List.class, ColumnDescriptor[].class, CacheLogger.class);
        generalDescriptionArrayCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "GeneralDescription").getConstructor(String[].class, ColumnDescriptor[].class, CacheLogger.class);
        queryResultFlagCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "QueryResult").getConstructor(List.class, Hashtable.class, NameUtils.class, MetadataConnection.class, boolean.class);
        queryResultTableCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "QueryResult").getConstructor(List.class, Hashtable.class, NameUtils.class, MetadataConnection.class);
        queryResultListCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "QueryResult").getConstructor(List.class, List.class, MetadataConnection.class, SqlSelect.class);
        statementCtor = Class.forName("CData".toLowerCase() + ".jdbc4." + "Magento".toLowerCase() + ".JDBC4" + "Magento" + "Statement").getConstructor(StatementOptions.class);
      } catch (Exception e) {
        throw new FactoryException(e.getMessage());
      }
    } else {
      try {
        plainConnectionCtor = Class.forName("CData".toLowerCase() + ".jdbc." + "Magento".toLowerCase() + "." + "Magento" + "Connection").getConstructor(MetadataConnection.class);
      } catch (Exception e) {
        throw new FactoryException("Unable to load JDBC type: " + e.getMessage());
      }
    }

    return jdbc4Available;
  }

  public static QueryResult newEmptyResultSet() throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (QueryResult) emptyResultSetCtor.newInstance() : new PlainEmptyResultSet();
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static QueryResult newSizedEmptyResultSet(int size) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (QueryResult) sizedEmptyResultSetCtor.newInstance(size) : new PlainEmptyResultSet(size);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }

  }

  public static QueryResult newCacheResultSet(CacheDatabase mdb, ResultSet src) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (QueryResult) cacheResultSetCtor.newInstance(mdb, src) : new PlainCacheResultSet(mdb, src);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static QueryResult newProxyResultSet(QueryResult src, ColumnMapping selectList, ColumnMapping mapping, MetadataConnection con) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (QueryResult) proxyResultSetCtor.newInstance(src, selectList, mapping, con) : new PlainProxyResultSet(src, selectList, mapping, con);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static Connection newConnection(MetadataConnection ctx) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (Connection) connectionCtor.newInstance(ctx) : (Connection) plainConnectionCtor.newInstance(ctx);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static PreparedStatement newPreparedStatement(String sql, StatementOptions options) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (PreparedStatement) preparedStatementCtor.newInstance(sql, options) : new PlainPreparedStatement(sql, options);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static CallableStatement newCallableStatement(String sql, StatementOptions options) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (CallableStatement) callableStatementCtor.newInstance(sql, options) : new PlainCallableStatement(sql, options);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static GeneralDescription newGeneralDescription(List<ColumnInfo> cols, ColumnDescriptor[] rows, CacheLogger logger) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (GeneralDescription) generalDescriptionListCtor.newInstance(cols, rows, logger) : new GeneralDescription(cols, rows, logger);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static GeneralDescription newGeneralDescriptionFromNames(String[] names, ColumnDescriptor[] rows, CacheLogger logger) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (GeneralDescription) generalDescriptionArrayCtor.newInstance(names, rows, logger) : new GeneralDescription(names, rows, logger);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static PlainQueryResult newQueryResult(List<ColumnInfo> rows, Hashtable<String, List<ColumnInfo>> resultSetTables, NameUtils nameUtils, MetadataConnection con, boolean useOwnersAndQualifiers) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (PlainQueryResult) queryResultFlagCtor.newInstance(rows, resultSetTables, nameUtils, con, useOwnersAndQualifiers) : new PlainQueryResult(rows, resultSetTables, nameUtils, con, useOwnersAndQualifiers);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static PlainQueryResult newQueryResultWithTable(List<ColumnInfo> rows, Hashtable<String, List<ColumnInfo>> resultSetTables, NameUtils nameUtils, MetadataConnection con) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (PlainQueryResult) queryResultTableCtor.newInstance(rows, resultSetTables, nameUtils, con) : new PlainQueryResult(rows, resultSetTables, nameUtils, con);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static PlainQueryResult newQueryResultFromLists(List<ColumnInfo> aliases, List<ColumnInfo> schemaColumns, MetadataConnection con, SqlSelect statement) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (PlainQueryResult) queryResultListCtor.newInstance(aliases, schemaColumns, con, statement) : new PlainQueryResult(aliases, schemaColumns, con, statement);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static Statement newStatement(StatementOptions options) throws SQLException {
    boolean jdbc4 = detectJdbc4();

    try {
      return jdbc4 ? (Statement) statementCtor.newInstance(options) : new PlainStatement(options);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

}
