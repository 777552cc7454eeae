package ZalroRio;

/**
 * A condition of a statement (WHERE, HAVING, JOIN ... ON, SHOW ... LIKE): a Comparison, or a
 * LogicalCriteria joining two conditions with AND / OR.
 */
public abstract class Criteria {
  public abstract Criteria copy();

  /** Appends the condition as SQL, names quoted by the replacement. */
  public abstract void appendSql(StringBuilder sql, Replacement crepl);

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendSql(sb, Replacement.DEFAULT);
    return sb.toString();
  }
}
