/*
 * Keeps a status table named CDATA_SYNC_STATUS, with one row per table name holding last
 * modification and run times, a status string and free text. The constructor calls connect, which
 * gets or creates a CacheManager for the url, opens a connection for the user and creates the
 * table when a probe query fails. updateStatus and dropAllTables call connect again first, so they
 * reopen the connection; the other public methods use the current one. All writes go through
 * executeUpdate.
 */
package ZalroRio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

public class CacheStatusTable {
  public final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private CacheManager cache;
  private String cacheName;

  private Connection connection;
  private String url;
  private String user;

  public CacheStatusTable(String url, String user) throws Exception {
    this.url = url;
    this.user = user;
    connect();
  }

  /**
   * Reuses the cache registered for url, or creates a generic one pointed at url. Any open
   * connection is closed before a new one is opened, so each call swaps the connection. Throws
   * when the cache or connection is still null, such as when user is empty on the first call;
   * otherwise returns ensureStatusTable's result.
   */
  private boolean connect() throws Exception {
    if (!StringUtils.isEmpty(url)) {
      //Get the cache
      cache = CacheManager.getCache(url);
      // If the cache does not exist then create a new one
      if (cache == null) {
        cache = CacheManager.createCache(DriverType.Generic);
        // Set the connection string
        cache.setUrl(url);
      }
    }

    if (cache != null && !StringUtils.isEmpty(user)) {
      if (connection != null) {
        connection.close();
      }
      connection = cache.openConnection(user);
    }

    if (connection == null || cache == null) {
      throw new Exception("Couldn't create a cache connection, make sure you have set the cache settings properly.");
    } else {
      cacheName = cache.getName();
      //Make sure we have the status table
      return this.ensureStatusTable();
    }
  }

  /**
   * The WHERE 0=1 query matches no rows, so it only tests whether the table can be queried; any
   * SQLException, such as a missing table, gives false.
   */
  private boolean tableExists(String tableName) {
    if (connection == null || cache == null) {
      return false;
    }

    String sql = "SELECT * FROM " + tableName + " WHERE 0=1";

    boolean result;

    try {
      result = connection.prepareStatement(sql).execute();
    } catch (SQLException sqlex) {
      result = false;
    }
    return result;
  }

  /**
   * Column types come from the cache so the statement suits its database, and the same timestamp
   * type fills {1} for both time columns. TableName is the primary key, which is why updateStatus
   * looks for an existing row before choosing INSERT or UPDATE.
   */
  private boolean ensureStatusTable() throws Exception {
    if (connection == null || cache == null) return false;

    if (!tableExists("CDATA_SYNC_STATUS")) {

      String sql = StringUtils.format(
          "CREATE TABLE CDATA_SYNC_STATUS (TableName {0}, LastModTime {1}, LastRunTime {1}, Status {2}, Info {3}, PRIMARY KEY (TableName))",
          new String[]{
              cache.getColumnType(100),
              cache.getTimestampType(),
              cache.getColumnType(1),
              cache.getTextType()
          }
      );


      sql = cache.toSql(sql);

      return this.executeUpdate(sql, new ArrayList<Object>());
    } else
      return true;
  }

  private boolean appendAssignment(boolean hasPrevious, String name, String value, StringBuilder sb) {
    if (!StringUtils.isEmpty(name)) {
      if (hasPrevious) {
        sb.append(", ");
      }

      sb.append(name).append(" = '").append(value).append("'");

      return true;
    }

    return false;
  }

  /**
   * Binds params by position from 1: DateFormatter values become Timestamps and anything else is
   * cast to String. Any failure is rethrown as an Exception carrying the query text, so a normal
   * return is always true.
   */
  private boolean executeUpdate(String sql, ArrayList<Object> params) throws Exception {

    try {
      sql = cache.toSql(sql);

      PreparedStatement preparedStatement = connection.prepareStatement(sql);

      for (int i = 0; i < params.size(); i++) {
        if (params.get(i) instanceof DateFormatter) {
          preparedStatement.setTimestamp(i + 1, new Timestamp(((DateFormatter) params.get(i)).toDate().getTime()));
        } else {
          preparedStatement.setString(i + 1, (String) params.get(i));
        }
      }

      preparedStatement.executeUpdate();
    } catch (Exception e) {
      throw new Exception("Query: [" + sql + "] failed. Details: " + e.getMessage());
    }
    return true;
  }

  /**
   * An empty or null tableName deletes every row.
   */
  public boolean clearStatus(String tableName) throws Exception {

    ArrayList<Object> params = new ArrayList<Object>();
    String sql;
    if (StringUtils.isEmpty(tableName)) {
      sql = "DELETE FROM CDATA_SYNC_STATUS";
    } else {
      sql = "DELETE FROM CDATA_SYNC_STATUS WHERE TableName = ?";
      params.add(tableName);
    }

    return this.executeUpdate(sql, params);
  }

  /**
   * getAllStatus returns null when there are no rows, hence the null check before iterating.
   * Tables named in status rows are dropped first, then the status table itself.
   */
  public boolean dropAllTables() throws Exception {
    if (!connect()) {
      return false;
    }

    if (this.getAllStatus() != null) {
      for (StatusRecord record : this.getAllStatus()) {
        if (tableExists(record.tableName)) {
          String sql = "DROP TABLE " + record.tableName;
          this.executeUpdate(sql, new ArrayList<Object>());
        }
      }
    }

    if (tableExists("CDATA_SYNC_STATUS")) {
      String sql = "DROP TABLE CDATA_SYNC_STATUS";
      this.executeUpdate(sql, new ArrayList<Object>());
    }

    return true;
  }

  private void appendField(StringBuilder sb, ArrayList<Object> params, String name, Object value) {
    this.appendField(sb, params, name, value, false);
  }

  /**
   * Null values are skipped, so their columns keep their stored values. isXid suppresses the
   * comma, which the TableName condition needs because the buffer already holds " WHERE ".
   */
  private void appendField(StringBuilder sb, ArrayList<Object> params, String name, Object value, boolean isXid) {
    if (value != null) {
      if (sb.length() > 0 && !isXid) {
        sb.append(",");
      }

      params.add(value);
      sb.append(name)
          .append("=")
          .append((isXid) ? "" : "")
          .append("?");
    }
  }

  /**
   * Updates only non-null fields. With lastModTime and status set and the rest null, the SQL is
   * SET LastModTime=?,Status=? WHERE TableName=? with params [lastModTime, status, tableName]. If
   * tableName is empty, or no time is set and status and info are empty, the && skips
   * executeUpdate and false is returned.
   */
  public boolean updateStatus(StatusRecord record) throws Exception {
    if (!connect()) {
      return false;
    }

    String sql = "";

    boolean updated = (record.lastModTime != null || record.lastRunTime != null || !StringUtils.isEmpty(record.status) || !StringUtils.isEmpty(record.info)) &&
        !StringUtils.isEmpty(record.tableName);
    ArrayList<Object> params = new ArrayList<Object>();
    if (getStatus(record.tableName) == null) {
      sql = "INSERT INTO CDATA_SYNC_STATUS (TableName, LastModTime, LastRunTime, Status, Info) VALUES (?, ?, ?, ?, ?)";
      params.add(record.tableName);
      params.add(record.lastModTime);
      params.add(record.lastRunTime);
      params.add(record.status);
      params.add(record.info);
    } else {
      StringBuilder sb = new StringBuilder();

      this.appendField(sb, params, "LastModTime", record.lastModTime);
      this.appendField(sb, params, "LastRunTime", record.lastRunTime);
      this.appendField(sb, params, "Status", record.status);
      this.appendField(sb, params, "Info", record.info);
      sb.append(" WHERE ");
      this.appendField(sb, params, "TableName", record.tableName, true);

      // The prefix goes in last because appendField decides on commas from the buffer length,
      // which must be zero for the first SET field.
      sb.insert(0, "UPDATE CDATA_SYNC_STATUS SET ");

      sql = sb.toString();
    }
    return updated && this.executeUpdate(sql, params);
  }

  /**
   * Empty time values stay null. Returns null, not an empty list, when the table has no rows.
   */
  public ArrayList<StatusRecord> getAllStatus() throws Exception {
    ResultSet rs = RowSet.query(connection, "SELECT * FROM CDATA_SYNC_STATUS");
    RowSet rc;
    ArrayList<StatusRecord> statusRecords = new ArrayList();
    while (RowSet.advance(rs)) {
      rc = RowSet.fromResultSet(rs);
      StatusRecord record = new StatusRecord();
      if (rc.findRow("Info") != null) {
        record.info = rc.findRow("info").value.toString();
      }
      if (rc.findRow("Status") != null) {
        record.status = rc.findRow("status").value.toString();
      }
      if (rc.findRow("LastRunTime") != null && !StringUtils.isEmpty(rc.findRow("LastRunTime").value.toString())) {
        record.lastRunTime = DateFormatter.parse(rc.findRow("LastRunTime").value.toString());
      }
      if (rc.findRow("LastModTime") != null && !StringUtils.isEmpty(rc.findRow("LastModTime").value.toString())) {
        record.lastModTime = DateFormatter.parse(rc.findRow("LastModTime").value.toString());
      }
      if (rc.findRow("TableName") != null) {
        record.tableName = rc.findRow("TableName").value.toString();
      }
      statusRecords.add(record);
    }
    rs.close();
    return statusRecords.size() == 0 ? null : statusRecords;
  }

  /**
   * Columns 2 to 5 follow the CREATE TABLE order. Null Status or Info become empty strings.
   * Returns null when no row matches, which makes updateStatus INSERT.
   */
  public StatusRecord getStatus(String tableName) throws Exception {
    StatusRecord rc = new StatusRecord();


    rc.tableName = tableName;

    String sql = "SELECT * FROM CDATA_SYNC_STATUS WHERE tablename = ?";

    PreparedStatement statement = connection.prepareStatement(sql);
    statement.setString(1, tableName);
    ResultSet rs = statement.executeQuery();

    if (rs != null && rs.next()) {
      rc.lastModTime = (rs.getTimestamp(2) != null) ? new DateFormatter(new java.sql.Date(rs.getTimestamp(2).getTime())) : null;
      rc.lastRunTime = rs.getTimestamp(3) != null ? new DateFormatter(new java.sql.Date(rs.getTimestamp(3).getTime())) : null;
      rc.status = rs.getString(4) != null ? rs.getString(4) : "";
      rc.info = rs.getString(5) != null ? rs.getString(5) : "";
      rs.close();

    } else {
      rc = null;
    }

    return rc;
  }

  public boolean close() {
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception ex) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clears all rows, inserts a row and then updates it; the second updateStatus takes the UPDATE
   * path because the first inserted the row.
   */
  public static void main(String args[]) throws Exception {
    Vector<String[]> connectParams = new Vector<String[]>();
    connectParams.add(new String[]{"org.sqlite.JDBC", "jdbc:sqlite:C:\\Users\\demo\\Documents\\CacheDatabases\\sfcache.db"});
    connectParams.add(new String[]{"cdata.jdbc.mysql.MySQLDriver", "jdbc:mysql:User=root; Password=root; Database=salesforce; Server=localhost; Port=3306;"});
    for (int i = 1; i < connectParams.size(); i++) {
      CacheStatusTable csTable = new CacheStatusTable(connectParams.get(i)[0], connectParams.get(i)[1]);
      if (!csTable.clearStatus(""))
        throw new Exception(connectParams.get(i)[0] + " clearStatus failed!");

      if (!csTable.updateStatus(new StatusRecord("Test Table", DateFormatter.parse("2016-04-04"), DateFormatter.parse("2016-04-08"), "Success", "Info")))
        throw new Exception(connectParams.get(i)[0] + " insert with updateStatusTable  failed!");

      if (!csTable.updateStatus(new StatusRecord("Test Table", DateFormatter.parse("2016-04-04"), DateFormatter.parse("2016-04-08"), "Success", "Info Updated")))
        throw new Exception(connectParams.get(i)[0] + " update with updateStatusTable  failed!");
      csTable.close();
    }
  }

  public static class StatusRecord {
    public String tableName;
    public DateFormatter lastModTime;
    public DateFormatter lastRunTime;
    public String status;
    public String info;

    public StatusRecord() {
      this("", null, null, "", "");
    }

    public StatusRecord(String tableName, DateFormatter lastModTime, DateFormatter lastRunTime, String status, String info) {
      this.tableName = tableName;
      this.lastModTime = lastModTime;
      this.lastRunTime = lastRunTime;
      this.status = status;
      this.info = info;
    }

    /**
     * Both time fields must be set, since format is called on each.
     */
    public String[] toStringArray() {
      return new String[]{
          tableName,
          lastModTime.format(CacheStatusTable.DATE_FORMAT),
          lastRunTime.format(CacheStatusTable.DATE_FORMAT),
          status,
          info
      };
    }
  }
}
