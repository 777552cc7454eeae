package ZalroRio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The driver connections behind the server's databases: one MetadataConnection per database
 * and connection key (a session's key, so each session has its own), opened with the
 * database's properties from the settings. It lists tables, views, columns and keys as the
 * command handler reads them.
 *
 * Column rows carry the driver's keys (TableName, ColumnName, DataType, ColumnSize,
 * IsNullable, IsKey...) and the SHOW COLUMNS keys (FIELD, TYPE, NULL, KEY, DEFAULT, EXTRA,
 * COLLATION, PRIVILEGES, COMMENT, COLUMNSIZE) that SHOW COLUMNS and SHOW CREATE TABLE read.
 */
class ConnectorRegistry {
  private final ServerSettings settings;
  private final Map<String, MetadataConnection> connections = new HashMap<>();

  ConnectorRegistry(ServerSettings settings) {
    this.settings = settings;
  }

  /** The database by the name a client uses; null when the server does not offer it. */
  public ServerSettings.Database lookupDatabase(String name) {
    return settings.lookupDatabase(name);
  }

  /** The open driver connection to the database for the key, opened on first use. */
  public MetadataConnection getConnection(String database, String key) throws SqlException {
    ServerSettings.Database db = settings.lookupDatabase(database);
    if (db == null) {
      throw new SqlException(1049, "Unknown database '" + database + "'");
    }
    String id = db.getPhysicalName().toLowerCase() + "\u0000" + key;
    synchronized (connections) {
      MetadataConnection conn = connections.get(id);
      if (conn == null) {
        conn = new MetadataConnection();
        for (Map.Entry<String, String> property : db.getProperties().entrySet()) {
          conn.setProperty(property.getKey(), property.getValue());
        }
        try {
          conn.open();
        } catch (Exception ex) {
          throw new SqlException(2, ErrorCodeException.messageOf(ex));
        }
        connections.put(id, conn);
      }
      return conn;
    }
  }

  /** Closes the key's connections (a session has ended). */
  public void close(String key) {
    synchronized (connections) {
      for (Iterator<Map.Entry<String, MetadataConnection>> it = connections.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, MetadataConnection> entry = it.next();
        if (entry.getKey().endsWith("\u0000" + key)) {
          it.remove();
          try {
            entry.getValue().closeConnection();
          } catch (Exception ex) {
            // the connection is dropped either way
          }
        }
      }
    }
  }

  public Vector listTables(String database, String key) throws SqlException {
    try {
      return copyRows(getConnection(database, key).getTableSchema(null), "BASE TABLE");
    } catch (Exception ex) {
      throw error(ex);
    }
  }

  public Vector listViews(String database, String key, String pattern) throws SqlException {
    try {
      return copyRows(getConnection(database, key).getViewSchema(pattern), "VIEW");
    } catch (Exception ex) {
      throw error(ex);
    }
  }

  public Vector listColumns(String database, String table, String key) throws SqlException {
    List<ColumnInfo> columns;
    try {
      columns = getConnection(database, key).getColumns(table);
    } catch (Exception ex) {
      throw error(ex);
    }
    Vector rows = new Vector();
    for (ColumnInfo source : columns) {
      ColumnInfo row = copy(source);
      String dataType = source.getFirstValue("DataType");
      int size = StringUtils.toInt(source.getFirstValue("ColumnSize"), 0);
      boolean text = TypeMapper.typeCode(dataType) == ColumnMeta.TYPE_VAR_STRING;
      row.putValue("FIELD", source.getFirstValue("ColumnName"));
      row.putValue("TYPE", TypeMapper.columnType(dataType, size, Boolean.FALSE));
      row.putValue("COLLATION", text ? "utf8_general_ci" : null);
      row.putValue("NULL", isTrue(source.getFirstValue("IsNullable")) ? "YES" : "NO");
      row.putValue("KEY", isTrue(source.getFirstValue("IsKey")) ? "PRI" : "");
      row.putValue("DEFAULT", null);
      row.putValue("EXTRA", "");
      row.putValue("PRIVILEGES", isTrue(source.getFirstValue("IsReadOnly")) ? "select" : "select,insert,update");
      row.putValue("COMMENT", StringUtils.defaultIfEmpty(source.getFirstValue("Description"), ""));
      row.putValue("COLUMNSIZE", "" + size);
      rows.add(row);
    }
    return rows;
  }

  /** The primary key of the table as SHOW INDEX rows, one per key column. */
  public Vector listIndexes(String database, String table, String key) throws SqlException {
    Vector columns = listColumns(database, table, key);
    Vector indexes = new Vector();
    int seq = 0;
    for (Object item : columns) {
      ColumnInfo column = (ColumnInfo) item;
      if (!"PRI".equals(column.getFirstValue("KEY"))) {
        continue;
      }
      ColumnInfo index = new ColumnMapDataItem();
      index.putValue("table", table);
      index.putValue("non_unique", "0");
      index.putValue("key_name", "PRIMARY");
      index.putValue("seq_in_index", "" + (++seq));
      index.putValue("column_name", column.getFirstValue("FIELD"));
      index.putValue("collation", "A");
      index.putValue("cardinality", null);
      index.putValue("sub_part", null);
      index.putValue("packed", null);
      index.putValue("null", "");
      index.putValue("index_type", "BTREE");
      index.putValue("comment", "");
      indexes.add(index);
    }
    return indexes;
  }

  private static Vector copyRows(List<ColumnInfo> sources, String tableType) {
    Vector rows = new Vector();
    for (ColumnInfo source : sources) {
      ColumnInfo row = copy(source);
      row.putValue("TABLE_TYPE", tableType);
      rows.add(row);
    }
    return rows;
  }

  /** A row item of the server's own, with the driver row's values. */
  private static ColumnInfo copy(ColumnInfo source) {
    ColumnInfo row = new ColumnMapDataItem();
    for (String name : source.getKeys()) {
      row.putValue(name, source.getFirstValue(name));
    }
    return row;
  }

  /** The driver's error as the server's: a SqlException as it is, any other as error 2 with its message. */
  private static SqlException error(Exception ex) {
    return ex instanceof SqlException ? (SqlException) ex : new SqlException(2, ErrorCodeException.messageOf(ex));
  }

  private static boolean isTrue(String value) {
    return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
        || value.equals("1"));
  }
}
