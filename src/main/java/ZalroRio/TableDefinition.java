package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns a CREATE TABLE defines, as the data source's table script gets them: name, type
 * as written, size, key, nullability, default and auto-increment (NameUtils.getTableDefinition).
 */
public class TableDefinition {
  public List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
}
