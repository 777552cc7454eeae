package ZalroRio;

/**
 * SELECT @@[GLOBAL. | SESSION. | LOCAL.]name | @name [[AS] alias] [LIMIT n]: reads one system variable
 * of the MySQL server (the client sends SELECT @@version_comment LIMIT 1), or a user variable
 * (SET @name = value keeps it among the session's variables). getFunctionName()
 * gives the scope (GLOBAL or SESSION), getArgs() the variable name. The column (columns[0])
 * holds the expression and its alias.
 */
public class VariableSelect extends SqlSelect {
  private String scope = "SESSION";
  private String variable;

  public VariableSelect() {
  }

  /** Parses the statement; the reader is on the SELECT keyword. */
  public VariableSelect(TokenReader reader) throws Exception {
    Token tok = reader.next();
    boolean user = tok.isParameter();
    if (tok.type != TokenType.Identifier || tok.quoted || !user && !tok.text.startsWith("@@") || tok.text.length() < (user ? 2 : 3)) {
      throw reader.error(Messages.format("Expected a variable (@@name or @name). Found: '{0}'.", TokenReader.describe(tok)));
    }
    this.variable = tok.text.substring(user ? 1 : 2);
    int dot = user ? -1 : this.variable.indexOf('.');
    if (dot > 0) {
      String prefix = this.variable.substring(0, dot);
      if (prefix.equalsIgnoreCase("GLOBAL")) {
        this.scope = "GLOBAL";
      } else if (!prefix.equalsIgnoreCase("SESSION") && !prefix.equalsIgnoreCase("LOCAL")) {
        throw reader.error(Messages.format("Unknown variable scope: {0}.", prefix));
      }
      this.variable = this.variable.substring(dot + 1);
    }
    Column column = new Column(tok.text, tok.text, tok);
    Token next = reader.peek();
    if (next.isKeyword("AS")) {
      reader.next();
      next = reader.peek();
      if (next.type != TokenType.Identifier) {
        throw reader.error(Messages.format("Expected alias after AS. Found: '{0}'.", TokenReader.describe(next)));
      }
    }
    if (next.type == TokenType.Identifier && (next.quoted || !next.isKeyword("LIMIT"))) {
      reader.next();
      column.alias = next.text;
    }
    this.columns.add(column);
    if (reader.peek().isKeyword("LIMIT")) {
      reader.next();
      this.limit = NameUtils.readCount(reader, "LIMIT");
    }
    NameUtils.checkEnd(reader, reader.next());
  }

  /** The variable's scope: GLOBAL or SESSION. */
  public String getFunctionName() {
    return this.scope;
  }

  /** The variable's name. */
  public String getArgs() {
    return this.variable;
  }

  @Override
  protected SqlSelect newInstance() {
    VariableSelect copy = new VariableSelect();
    copy.scope = this.scope;
    copy.variable = this.variable;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    Column column = this.columns.get(0);
    StringBuilder sql = new StringBuilder("SELECT ").append(column.name);
    if (!column.alias.equals(column.name)) {
      sql.append(" AS ").append(crepl.quoteIdentifier(column.alias));
    }
    if (this.limit >= 0) {
      sql.append(" LIMIT ").append(this.limit);
    }
    return sql.toString();
  }
}
