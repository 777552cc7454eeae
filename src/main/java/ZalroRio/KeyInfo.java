package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of the cache table a SELECT fills: one ColumnDefinition per selected column
 * (every column of the table for *), typed, sized and keyed from the table's schema; the key
 * columns among them; and whether the query selects all the columns of the table (unique: a row
 * is then the whole row, whatever the key).
 */
public class KeyInfo {
  public List<ColumnDefinition> columns = new ArrayList<>();
  public List<ColumnDefinition> keyColumns = new ArrayList<>();
  public boolean unique;
  private final String tableName;
  private final TableSettings settings = new TableSettings();

  public KeyInfo(NameUtils command, MetadataConnection connection) throws Exception {
    SqlSelect query = command.getSelect();
    this.tableName = MetadataRows.toBaseTableName(query.defaultTable);
    if (MetadataRows.isCacheName(query.defaultTable)) {
      settings.cacheTable = query.defaultTable;
    }
    List<ColumnInfo> schema = connection.getAdoNetSchema(this.tableName);
    for (Column column : query.columns) {
      if ("*".equals(column.name)) {
        unique = true;
        for (ColumnInfo row : schema) {
          add(fromSchema(row, null));
        }
        continue;
      }
      ColumnInfo row = findColumn(schema, column.name);
      String alias = StringUtils.isNullOrEmpty(column.alias) ? column.name : column.alias;
      add(row != null ? fromSchema(row, alias) : new ColumnDefinition(alias, "string", 0, false));
    }
  }

  private void add(ColumnDefinition column) {
    columns.add(column);
    if (column.isKey()) {
      keyColumns.add(column);
    }
  }

  private static ColumnInfo findColumn(List<ColumnInfo> schema, String name) {
    for (ColumnInfo row : schema) {
      if (StringUtils.equalsIgnoreCase(row.get("ColumnName"), name)) {
        return row;
      }
    }
    return null;
  }

  private static ColumnDefinition fromSchema(ColumnInfo row, String alias) {
    ColumnDefinition column = new ColumnDefinition(row.get("ColumnName"), row.get("DataType"),
        StringUtils.toInt(row.get("ColumnSize"), 0), "true".equalsIgnoreCase(row.get("IsKey")));
    column.cacheName = alias;
    column.nullable = !"false".equalsIgnoreCase(row.get("AllowDBNull"));
    column.autoIncrement = "true".equalsIgnoreCase(row.get("IsAutoIncrement"));
    return column;
  }

  /** The table the query reads. */
  public String getTableName() {
    return tableName;
  }

  public List<ColumnDefinition> getColumns() {
    return columns;
  }

  public TableSettings getSettings() {
    return settings;
  }

  /**
   * Where the rows are cached: a query on a cache table (Table#Cache) reads the cache's own
   * table, which is there already and is not created or altered.
   */
  public static class TableSettings {
    private String cacheTable;

    public String getCacheTable() {
      return cacheTable;
    }
  }
}
