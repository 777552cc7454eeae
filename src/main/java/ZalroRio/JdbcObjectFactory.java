/*
 * Static factory methods that construct the driver's result set objects. Each one wraps its
 * constructor call in a try block, so any exception reaches the caller as a FactoryException that
 * carries only the original exception's message.
 */
package ZalroRio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class JdbcObjectFactory {

  // The driver's JDBC objects are the project's own Plain* classes (they implement JDBC 4).

  public static QueryResult newEmptyResultSet() throws SQLException {
    try {
      return new PlainEmptyResultSet();
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  /**
   * Same as newEmptyResultSet, except that size is passed to the PlainEmptyResultSet constructor.
   */
  public static QueryResult newSizedEmptyResultSet(int size) throws SQLException {
    try {
      return new PlainEmptyResultSet(size);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }

  }

  /**
   * Wraps an existing JDBC ResultSet together with the CacheDatabase mdb.
   */
  public static QueryResult newCacheResultSet(CacheDatabase mdb, ResultSet src) throws SQLException {
    try {
      return new PlainCacheResultSet(mdb, src);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  /**
   * Builds a result set over another QueryResult, passing along the two ResultCallback objects for
   * the select list and the mapping, together with the connection.
   */
  public static QueryResult newProxyResultSet(QueryResult src, ResultCallback selectList, ResultCallback mapping, MetadataConnection con) throws SQLException {
    try {
      return new PlainProxyResultSet(src, selectList, mapping, con);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  /**
   * The three PlainQueryResult factories differ only in which constructor they reach: with the
   * owners-and-qualifiers flag, without it, or from alias and schema column lists plus the
   * SqlSelect statement.
   */
  public static PlainQueryResult newQueryResult(List<ColumnInfo> rows, Hashtable<String, List<ColumnInfo>> resultSetTables, NameUtils nameUtils, MetadataConnection con, boolean useOwnersAndQualifiers) throws SQLException {
    try {
      return new PlainQueryResult(rows, resultSetTables, nameUtils, con, useOwnersAndQualifiers);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static PlainQueryResult newQueryResultWithTable(List<ColumnInfo> rows, Hashtable<String, List<ColumnInfo>> resultSetTables, NameUtils nameUtils, MetadataConnection con) throws SQLException {
    try {
      return new PlainQueryResult(rows, resultSetTables, nameUtils, con);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

  public static PlainQueryResult newQueryResultFromLists(List<ColumnInfo> aliases, List<ColumnInfo> schemaColumns, MetadataConnection con, SqlSelect statement) throws SQLException {
    try {
      return new PlainQueryResult(aliases, schemaColumns, con, statement);
    } catch (Exception e) {
      throw new FactoryException(e.getMessage());
    }
  }

}
