package ZalroRio;

/**
 * An ORDER BY item: a column name, a position (a Number token) or a function call, ascending or
 * descending. columnName is the column it sorts on (for a position, the caller resolves it).
 */
public class OrderItem {
  public enum SortOrder {
    Asc,
    Desc
  }

  public Token expression;
  public FunctionCall function;
  public String columnName;
  public SortOrder order = SortOrder.Asc;

  public OrderItem(Token expression, SortOrder order) {
    this.expression = expression;
    this.order = order;
    this.columnName = expression.type == TokenType.Number ? null : expression.text;
  }

  public String toSql(Replacement crepl) {
    String sql;
    if (this.function != null) {
      sql = this.function.toSql(crepl);
    } else {
      sql = this.expression.toSql(crepl);
    }
    return this.order == SortOrder.Desc ? sql + " DESC" : sql;
  }
}
