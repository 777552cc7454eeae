package ZalroRio;

/**
 * A condition of a statement (WHERE, HAVING, JOIN ... ON, SHOW ... LIKE): a Comparison, or a
 * LogicalCriteria joining two conditions with AND / OR.
 */
public abstract class Criteria {
  public abstract Criteria copy();

  /** Appends the condition as SQL, names quoted by the replacement. */
  public abstract void appendSql(StringBuilder sql, Replacement crepl);

  /** True when the condition names no column and no parameter: evaluate can decide it without a row. */
  public abstract boolean isConstant();

  /** Resolves the functions the condition calls through the connection's functions, once, for evaluate. */
  public abstract void bind(FunctionSource functions) throws CacheException;

  /**
   * The value of a constant condition (1 = 0, 'a' LIKE 'a%', F() IS NULL): TRUE or FALSE, or
   * null when it cannot be told (it names a column or a parameter, or calls a function the
   * connection does not have). Comparisons with NULL are unknown (null), as in SQL.
   */
  public abstract Boolean evaluate(FunctionSource functions) throws CacheException;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendSql(sb, Replacement.DEFAULT);
    return sb.toString();
  }
}
