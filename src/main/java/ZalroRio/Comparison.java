package ZalroRio;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.regex.Pattern;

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
  /** The functions bind resolved, by upper-case name. */
  private final Hashtable<String, SqlFunction> bound = new Hashtable<String, SqlFunction>();
  /** A value evaluate cannot tell (a column, a parameter, an unknown function), unlike NULL. */
  private static final Object UNKNOWN = new Object();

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

  @Override
  public boolean isConstant() {
    if (!(this.leftFunction != null ? isConstant(this.leftFunction) : isLiteral(this.left))) {
      return false;
    }
    if (this.operator == null || this.operator.length() == 0 || this.function != null) {
      return this.function == null || isConstant(this.function);
    }
    if (this.value instanceof ValueList) {
      ValueList list = (ValueList) this.value;
      for (int i = 0; i < list.size(); i++) {
        if (!isLiteral(list.get(i))) {
          return false;
        }
      }
      return true;
    }
    return isLiteral(this.value);
  }

  private static boolean isLiteral(Token token) {
    return token != null && !token.isParameter() && (token.type == TokenType.Number || token.type == TokenType.Str
        || token.type == TokenType.Bool || token.type == TokenType.Null);
  }

  /** A call whose arguments are literals or constant calls (CAST: its first argument). */
  private static boolean isConstant(FunctionCall call) {
    int count = call.name.equalsIgnoreCase("CAST") ? Math.min(1, call.params.size()) : call.params.size();
    for (int i = 0; i < count; i++) {
      Object param = call.params.get(i);
      if (param instanceof FunctionCall) {
        if (!isConstant((FunctionCall) param)) {
          return false;
        }
      } else if (param instanceof Column) {
        if (((Column) param).kind != ColumnKind.Constant || !isLiteral(((Column) param).value)) {
          return false;
        }
      } else if (!isLiteral((Token) param)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void bind(FunctionSource functions) throws CacheException {
    bind(this.leftFunction, functions);
    bind(this.function, functions);
  }

  private void bind(FunctionCall call, FunctionSource functions) throws CacheException {
    if (call == null) {
      return;
    }
    SqlFunction resolved = functions == null ? null : functions.get(call.name);
    if (resolved != null) {
      this.bound.put(call.name.toUpperCase(), resolved);
    }
    for (Object param : call.params) {
      if (param instanceof FunctionCall) {
        bind((FunctionCall) param, functions);
      }
    }
  }

  @Override
  public Boolean evaluate(FunctionSource functions) throws CacheException {
    if (!isConstant()) {
      return null;
    }
    Object l = this.leftFunction != null ? call(this.leftFunction, functions) : literal(this.left);
    if (l == UNKNOWN) {
      return null;
    }
    String op = this.operator == null ? "" : this.operator.toUpperCase();
    if (op.length() == 0) {
      return l == null ? null : Boolean.valueOf(compare(l, BigDecimal.ZERO) != 0 && !String.valueOf(l).equalsIgnoreCase("false"));
    }
    if (op.equals("IS") || op.equals("IS NOT")) {
      return this.value.type == TokenType.Null ? Boolean.valueOf((l == null) == op.equals("IS")) : null;
    }
    if (op.equals("IN") || op.equals("NOT IN")) {
      if (l == null || !(this.value instanceof ValueList)) {
        return null;
      }
      ValueList list = (ValueList) this.value;
      boolean sawNull = false;
      for (int i = 0; i < list.size(); i++) {
        Object item = literal(list.get(i));
        if (item == null) {
          sawNull = true;
        } else if (compare(l, item) == 0) {
          return Boolean.valueOf(op.equals("IN"));
        }
      }
      return sawNull ? null : Boolean.valueOf(!op.equals("IN"));
    }
    Object r = this.function != null ? call(this.function, functions) : literal(this.value);
    if (r == UNKNOWN || l == null || r == null) {
      return null;
    }
    switch (op) {
      case "=": return compare(l, r) == 0;
      case "!=": case "<>": return compare(l, r) != 0;
      case "<": return compare(l, r) < 0;
      case ">": return compare(l, r) > 0;
      case "<=": return compare(l, r) <= 0;
      case ">=": return compare(l, r) >= 0;
      case "LIKE": return like(text(l), text(r));
      case "NOT LIKE": return !like(text(l), text(r));
      default: return null;
    }
  }

  /** A literal's value: a number as BigDecimal (TRUE/FALSE are 1/0), a string as text, NULL as null. */
  private static Object literal(Token token) {
    if (token.type == TokenType.Null) {
      return null;
    }
    if (token.type == TokenType.Bool) {
      return token.text.equalsIgnoreCase("TRUE") ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    if (token.type == TokenType.Number) {
      try {
        return new BigDecimal(token.text);
      } catch (NumberFormatException e) {
        return token.text;
      }
    }
    return token.text;
  }

  private static String text(Object value) {
    return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : (String) value;
  }

  /** The value of a constant call through the bound (or the connection's) functions; CAST gives its argument. */
  private Object call(FunctionCall call, FunctionSource functions) throws CacheException {
    String[] args = new String[call.params.size()];
    for (int i = 0; i < args.length; i++) {
      Object param = call.params.get(i);
      Object arg = param instanceof FunctionCall ? call((FunctionCall) param, functions)
          : param instanceof Column ? literal(((Column) param).value) : literal((Token) param);
      if (arg == UNKNOWN) {
        return UNKNOWN;
      }
      args[i] = text(arg);
      if (i == 0 && call.name.equalsIgnoreCase("CAST")) {
        return arg;
      }
    }
    SqlFunction function = this.bound.get(call.name.toUpperCase());
    if (function == null && functions != null) {
      function = functions.get(call.name);
    }
    return function == null ? UNKNOWN : function.evaluate(args);
  }

  /**
   * As MySQL compares: with a number on either side as numbers (text that is no number against a
   * number compares as text), two strings as text ignoring case (its default collation).
   */
  private static int compare(Object a, Object b) {
    if (a instanceof BigDecimal || b instanceof BigDecimal) {
      try {
        return new BigDecimal(text(a).trim()).compareTo(new BigDecimal(text(b).trim()));
      } catch (NumberFormatException e) {
        // not a number: compared as text
      }
    }
    return text(a).compareToIgnoreCase(text(b));
  }

  private boolean like(String text, String pattern) {
    StringBuilder regex = new StringBuilder();
    char escapeChar = this.escape == null || this.escape.length() == 0 ? 0 : this.escape.charAt(0);
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (escapeChar != 0 && c == escapeChar && i + 1 < pattern.length()) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
  }
}
