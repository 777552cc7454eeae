package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call in a statement (a formula column, or an operand of a comparison). params holds
 * its arguments as parsed: Column (a name, a constant or a nested FunctionCall) or Token (a
 * literal, a parameter or an operator). COUNT(DISTINCT x) has the name COUNT_DISTINCT, and
 * CAST(x AS type(p, s)) has the arguments x, type, p, s (-1 when not given).
 */
public class FunctionCall extends Column {
  private static final String DISTINCT_SUFFIX = "_DISTINCT";
  /** Names without quotes, for the default alias. */
  private static final Replacement PLAIN = new Replacement("%s", "@");

  public List<Object> params = new ArrayList<Object>();

  public FunctionCall(String name) {
    super(name, "", new Token(name, TokenType.Identifier));
    this.kind = ColumnKind.Formula;
  }

  @Override
  public Column copy() {
    FunctionCall copy = new FunctionCall(this.name);
    copy.alias = this.alias;
    copy.token = this.token;
    copyTo(copy);
    for (Object param : this.params) {
      copy.params.add(param instanceof Column ? ((Column) param).copy() : param);
    }
    return copy;
  }

  /** The call as SQL, names quoted by the replacement. */
  public String toSql(Replacement crepl) {
    StringBuilder sb = new StringBuilder();
    String fname = this.name;
    boolean distinct = fname.toUpperCase().endsWith(DISTINCT_SUFFIX);
    if (distinct) {
      fname = fname.substring(0, fname.length() - DISTINCT_SUFFIX.length());
    }
    sb.append(fname).append('(');
    if (distinct) {
      sb.append("DISTINCT ");
    }
    if (fname.equalsIgnoreCase("CAST") && this.params.size() == 4) {
      sb.append(formatParam(this.params.get(0), crepl)).append(" AS ").append(((Token) this.params.get(1)).text);
      String prec = ((Token) this.params.get(2)).text;
      String scale = ((Token) this.params.get(3)).text;
      if (!prec.equals("-1")) {
        sb.append('(').append(prec);
        if (!scale.equals("-1")) {
          sb.append(", ").append(scale);
        }
        sb.append(')');
      }
    } else {
      for (int i = 0; i < this.params.size(); i++) {
        if (i > 0) {
          Object before = this.params.get(i - 1);
          boolean operator = before instanceof Token && ((Token) before).type == TokenType.Operator;
          sb.append(operator ? " " : ", ");
        }
        sb.append(formatParam(this.params.get(i), crepl));
      }
    }
    return sb.append(')').toString();
  }

  private static String formatParam(Object param, Replacement crepl) {
    if (param instanceof FunctionCall) {
      return ((FunctionCall) param).toSql(crepl);
    }
    if (param instanceof Column) {
      Column col = (Column) param;
      if (col.kind == ColumnKind.Constant) {
        return col.value.toSql(crepl);
      }
      return crepl.translate(col.name);
    }
    Token token = (Token) param;
    if (token.type == TokenType.Operator) {
      return token.text;
    }
    return token.toSql(crepl);
  }

  /** The name a function column gets when the query gives it none: the call as written, e.g. COUNT(*). */
  public static String defaultAlias(FunctionCall call) {
    return call.toSql(PLAIN);
  }

  @Override
  public String toString() {
    return toSql(Replacement.DEFAULT);
  }
}
