package ZalroRio;

/**
 * One comparison of a condition: left operator value, e.g. a = 1, name LIKE 'a%' ESCAPE '\',
 * id IN (1, 2), x IS NOT NULL. A side that is a function call is held in leftFunction or
 * function (the value's side); left or value is then the call's SQL text as an UnquotedStr
 * token. A function call that stands alone as a condition has an empty operator.
 */
public class Comparison extends Criteria {
  public Token left;
  public FunctionCall leftFunction;
  public String operator;
  public Token value;
  public FunctionCall function;
  public String escape;

  public Comparison(Token left, String operator, Token value) {
    this.left = left;
    this.operator = operator;
    this.value = value;
  }

  public Comparison(Token left, String operator, Token value, String escape) {
    this(left, operator, value);
    this.escape = escape;
  }

  public Comparison(Token left, String operator, FunctionCall value) {
    this(left, operator, expression(value));
    this.function = value;
  }

  public Comparison(FunctionCall left, String operator, Token value) {
    this(expression(left), operator, value);
    this.leftFunction = left;
  }

  public Comparison(FunctionCall left, String operator, FunctionCall value) {
    this(expression(left), operator, expression(value));
    this.leftFunction = left;
    this.function = value;
  }

  private static Token expression(FunctionCall call) {
    return new Token(call.toSql(Replacement.DEFAULT), TokenType.UnquotedStr);
  }

  @Override
  public Criteria copy() {
    Comparison copy = new Comparison(this.left, this.operator, this.value, this.escape);
    copy.leftFunction = this.leftFunction == null ? null : (FunctionCall) this.leftFunction.copy();
    copy.function = this.function == null ? null : (FunctionCall) this.function.copy();
    return copy;
  }

  @Override
  public void appendSql(StringBuilder sql, Replacement crepl) {
    sql.append(this.leftFunction != null ? this.leftFunction.toSql(crepl) : this.left.toSql(crepl));
    if (this.operator == null || this.operator.length() == 0) {
      return;
    }
    sql.append(' ').append(this.operator).append(' ');
    sql.append(this.function != null ? this.function.toSql(crepl) : this.value.toSql(crepl));
    if (this.escape != null) {
      sql.append(" ESCAPE '").append(this.escape.replace("'", "''")).append('\'');
    }
  }
}
