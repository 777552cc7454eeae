package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * What a QueryBuilder builds its values from: the parsed statement (registry: its SELECT,
 * INSERT, UPDATE or DELETE), the table's columns (ColumnsQuery rows: columnname, datatype,
 * iskey, other:outputname...) and the values bound to the statement's parameters.
 */
public class QueryContext {
  public NameUtils registry;
  public List<ColumnInfo> columns;
  public List<Parameter> parameters;

  public QueryContext(NameUtils registry, List<ColumnInfo> columns, List<Parameter> parameters) {
    this.registry = registry;
    this.columns = columns == null ? new ArrayList<ColumnInfo>() : columns;
    this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
  }
}
