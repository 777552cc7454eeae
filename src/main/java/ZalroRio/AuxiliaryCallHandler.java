package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * The call handler that keeps the "_criteria" item of the statement a connection runs: the
 * comparisons of its WHERE clause, in order, as column#, operator# and value# (a parameter's
 * value bound from the statement's parameters; "" for NULL), which the inputs the statement's
 * column values are bound to cannot tell (Price > 400 binds Price=400).
 */
public class AuxiliaryCallHandler implements CallHandler {
  public static final String CRITERIA_ITEM = "_criteria";

  private final NameUtils query;
  private final List<Parameter> parameters;

  public AuxiliaryCallHandler(NameUtils query, List<Parameter> parameters) {
    this.query = query;
    this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
  }

  public ColumnInfo getSettings(String name) throws CacheException {
    if (!CRITERIA_ITEM.equalsIgnoreCase(name)) {
      return null;
    }
    RowWrapper item = new RowWrapper(new RowData());
    item.setIgnoreCase(true);
    if (this.query != null && this.query.statement != null) {
      addComparisons(this.query.statement.whereClause, item);
    }
    return item;
  }

  private void addComparisons(Criteria criteria, ColumnInfo item) {
    if (criteria instanceof LogicalCriteria) {
      addComparisons(((LogicalCriteria) criteria).left, item);
      addComparisons(((LogicalCriteria) criteria).right, item);
    } else if (criteria instanceof Comparison) {
      Comparison comparison = (Comparison) criteria;
      String value = comparison.value == null || comparison.value.type == TokenType.Null ? ""
          : comparison.value.text;
      if (comparison.value != null && comparison.value.isParameter()) {
        Parameter p = ValueConverter.findParameter(this.parameters, comparison.value.text);
        value = p == null || p.value == null ? "" : StringUtils.toText(p.value);
      }
      item.appendValue("column", comparison.left.text);
      item.appendValue("operator", comparison.operator == null ? "" : comparison.operator);
      item.appendValue("value", value == null ? "" : value);
    }
  }
}
