package ZalroRio;

/** Two conditions joined by AND or OR. */
public class LogicalCriteria extends Criteria {
  public OperatorType operator;
  public Criteria left;
  public Criteria right;

  public LogicalCriteria(OperatorType operator, Criteria left, Criteria right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  @Override
  public Criteria copy() {
    return new LogicalCriteria(this.operator, this.left.copy(), this.right.copy());
  }

  @Override
  public void appendSql(StringBuilder sql, Replacement crepl) {
    appendOperand(sql, crepl, this.left);
    sql.append(this.operator == OperatorType.And ? " AND " : " OR ");
    appendOperand(sql, crepl, this.right);
  }

  @Override
  public boolean isConstant() {
    return this.left.isConstant() && this.right.isConstant();
  }

  @Override
  public void bind(FunctionSource functions) throws CacheException {
    this.left.bind(functions);
    this.right.bind(functions);
  }

  /** AND: false when either side is false; OR: true when either side is true; otherwise unknown unless both are known. */
  @Override
  public Boolean evaluate(FunctionSource functions) throws CacheException {
    Boolean l = this.left.evaluate(functions);
    Boolean r = this.right.evaluate(functions);
    Boolean decisive = this.operator == OperatorType.And ? Boolean.FALSE : Boolean.TRUE;
    if (decisive.equals(l) || decisive.equals(r)) {
      return decisive;
    }
    return l == null || r == null ? null : Boolean.valueOf(!decisive.booleanValue());
  }

  /** An operand that binds less tightly than this operator (OR under AND) goes in parentheses. */
  private void appendOperand(StringBuilder sql, Replacement crepl, Criteria operand) {
    boolean parens = operand instanceof LogicalCriteria
        && ((LogicalCriteria) operand).operator.ordinal() > this.operator.ordinal();
    if (parens) {
      sql.append('(');
    }
    operand.appendSql(sql, crepl);
    if (parens) {
      sql.append(')');
    }
  }
}
