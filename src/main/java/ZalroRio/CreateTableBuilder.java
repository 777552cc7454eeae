package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the CREATE TABLE statement of a SELECT ... INTO target from the query's columns:
 * CREATE TABLE [t] ([a] VARCHAR(255), [b] INTEGER, PRIMARY KEY ([a])). A column without a type
 * is VARCHAR; the size is written for the character types only.
 */
public class CreateTableBuilder {
  public String tableName;
  public List<ColumnDef> columns = new ArrayList<ColumnDef>();

  public String build(Replacement crepl) {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(crepl.quoteIdentifier(tableName)).append(" (");
    StringBuilder keys = new StringBuilder();
    for (int i = 0; i < columns.size(); i++) {
      ColumnDef column = columns.get(i);
      String type = StringUtils.isNullOrEmpty(column.type) ? "VARCHAR" : column.type.trim().toUpperCase();
      sql.append(i > 0 ? ", " : "").append(crepl.quoteIdentifier(column.name)).append(' ').append(type);
      if (type.endsWith("CHAR") && StringUtils.isInteger(column.size) && Integer.parseInt(column.size.trim()) > 0) {
        sql.append('(').append(column.size.trim()).append(')');
      }
      if (column.key) {
        keys.append(keys.length() > 0 ? ", " : "").append(crepl.quoteIdentifier(column.name));
      }
    }
    if (keys.length() > 0) {
      sql.append(", PRIMARY KEY (").append(keys).append(')');
    }
    return sql.append(')').toString();
  }
}
