package ZalroRio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The call handler of the statement a connection runs (the driver's data reader): it keeps the
 * "_query" item the script operations read, a new item each time, holding the statement's text
 * (query), its parameters (paramname#, paramvalue#, paramtype#), the values QueryBuilder gives
 * (Table, Limit, Offset) and SchemaOnly when the call is to give the columns only (mode 2).
 * applyParameters puts the statement's parameters into a call's inputs the same way (the
 * paramname#/paramvalue#/paramtype# inputs QueryHelper reads). columns keeps the column rows the
 * connection read for the statement's tables (by lower-case table name).
 */
public class QueryCallHandler implements CallHandler {
  public static final String QUERY_ITEM = "_query";

  public Hashtable<String, List<ColumnInfo>> columns = new Hashtable<String, List<ColumnInfo>>();

  private final int commandType;
  private final NameUtils query;
  private final List<Parameter> parameters;
  private final MetadataConnection connection;
  private int mode;

  public QueryCallHandler(int commandType, NameUtils query, List<Parameter> parameters,
      MetadataConnection connection) {
    this.commandType = commandType;
    this.query = query;
    this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
    this.connection = connection;
    this.mode = commandType;
  }

  public NameUtils getQuery() {
    return this.query;
  }

  public MetadataConnection getConnection() {
    return this.connection;
  }

  /** The request mode of the calls: 2 asks for the columns only (no rows). */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /** Makes the handler ready to run its statement anew: the request mode and no columns read. */
  public void prepare() {
    this.mode = this.commandType;
    this.columns.clear();
  }

  /** Puts the statement's parameters into a call's inputs as paramname#, paramvalue#, paramtype#. */
  public void applyParameters(Hashtable params) {
    if (params == null || this.parameters.isEmpty()) {
      return;
    }
    List<String> names = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    List<String> types = new ArrayList<String>();
    for (Parameter p : this.parameters) {
      names.add(parameterName(p));
      values.add(p.value == null ? "" : StringUtils.toText(p.value));
      types.add(p.type == null ? "" : p.type);
    }
    params.put("paramname#", names);
    params.put("paramvalue#", values);
    params.put("paramtype#", types);
  }

  /** A value of the _query item (Table, Limit, Offset, query...), null when it has none. */
  public String getAttribute(String name) {
    return getSettings(QUERY_ITEM).get(name);
  }

  public ColumnInfo getSettings(String name) throws CacheException {
    if (!QUERY_ITEM.equalsIgnoreCase(name)) {
      return null;
    }
    RowWrapper item = new RowWrapper(new RowData());
    item.setIgnoreCase(true);
    if (this.query == null) {
      return item;
    }
    item.set("query", this.query.getText());
    for (Parameter p : this.parameters) {
      item.appendValue("paramname", parameterName(p));
      item.appendValue("paramvalue", p.value == null ? "" : StringUtils.toText(p.value));
      item.appendValue("paramtype", p.type == null ? "" : p.type);
    }
    QueryBuilder builder = new QueryBuilder();
    QueryContext context = new QueryContext(this.query, null, this.parameters);
    for (String keyword : builder.getKeywords()) {
      item.set(keyword, builder.buildQuery(keyword, context));
    }
    if ((this.mode & 2) != 0) {
      item.set("SchemaOnly", "true");
    }
    return item;
  }

  /** The parameter's name as the statement names it (@name; "" for a positional ?). */
  private static String parameterName(Parameter p) {
    return p.name == null ? "" : p.name;
  }
}
