package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The call handler that keeps the "_parameters" item of the statement a connection runs: one
 * attribute per named parameter (its name without the '@') holding the value bound to it, and
 * the positional ones (?) under their position (1, 2...).
 */
public class ExtraCallHandler implements CallHandler {
  public static final String PARAMETERS_ITEM = "_parameters";

  private final List<Parameter> parameters;

  /** The statement and the values bound to its parameters. */
  public ExtraCallHandler(NameUtils query, List<Parameter> parameters) {
    this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
  }

  public ColumnInfo getSettings(String name) throws CacheException {
    if (!PARAMETERS_ITEM.equalsIgnoreCase(name)) {
      return null;
    }
    RowWrapper item = new RowWrapper(new RowData());
    item.setIgnoreCase(true);
    for (int i = 0; i < this.parameters.size(); i++) {
      Parameter p = this.parameters.get(i);
      String key = StringUtils.isNullOrEmpty(p.name) ? String.valueOf(i + 1)
          : p.name.startsWith("@") ? p.name.substring(1) : p.name;
      item.set(key, p.value == null ? "" : StringUtils.toText(p.value));
    }
    return item;
  }
}
