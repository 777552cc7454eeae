package ZalroRio;

import java.util.Vector;

/**
 * A stored procedure call: EXEC[UTE] procedure [@name = value | value] [, ...] or
 * CALL procedure([value [, ...]]). The procedure name is in defaultTable; each argument is a
 * column whose name is the parameter name (@name, or "" for a positional argument) and whose
 * value is the argument. The MySQL server runs it through executeCommand (CallStatement there).
 */
public class ShowStatement extends SqlSelect {
  /** EXEC, EXECUTE or CALL, as written. */
  public String keyword = "EXEC";

  public ShowStatement() {
  }

  /** Parses the statement; the reader is on the EXEC, EXECUTE or CALL keyword. */
  public ShowStatement(TokenReader reader) throws Exception {
    this.keyword = reader.current().text.toUpperCase();
    NameUtils.readTarget(reader, this, this.keyword);
    if (this.keyword.equals("CALL")) {
      if (reader.peek().isSymbol("(")) {
        reader.next();
        if (reader.peek().isSymbol(")")) {
          reader.next();
        } else {
          do {
            addArgument("", NameUtils.readValue(reader, this));
          } while (reader.peek().isSymbol(",") && reader.next() != null);
          reader.expectToken(")");
        }
      }
    } else if (!reader.peek().isEnd() && reader.peek().type != TokenType.Comment) {
      do {
        Token tok = reader.next();
        if (tok.isParameter() && !tok.equals(Token.PARAMETER) && reader.peek().isSymbol("=")) {
          reader.next();
          addArgument(tok.text, NameUtils.readValue(reader, this));
        } else {
          reader.pushBack();
          addArgument("", NameUtils.readValue(reader, this));
        }
      } while (reader.peek().isSymbol(",") && reader.next() != null);
    }
    NameUtils.checkEnd(reader, reader.next());
  }

  private void addArgument(String name, Token value) {
    Column argument = new Column(name);
    argument.value = value;
    this.columns.add(argument);
  }

  public String getName() {
    return this.defaultTable;
  }

  public String getProcedureName() {
    return this.defaultTable;
  }

  /** The argument values in order. */
  public Vector<String> getParameters() {
    Vector<String> values = new Vector<String>();
    for (Column argument : this.columns) {
      values.add(argument.value.text);
    }
    return values;
  }

  @Override
  protected SqlSelect newInstance() {
    ShowStatement copy = new ShowStatement();
    copy.keyword = this.keyword;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder(this.keyword).append(' ').append(crepl.translate(this.defaultTable));
    boolean call = this.keyword.equals("CALL");
    sql.append(call ? "(" : this.columns.size() > 0 ? " " : "");
    for (int i = 0; i < this.columns.size(); i++) {
      Column argument = this.columns.get(i);
      sql.append(i > 0 ? ", " : "");
      if (argument.name.length() > 0) {
        sql.append(crepl.formatParameter(argument.name)).append(" = ");
      }
      sql.append(argument.value.toSql(crepl));
    }
    return sql.append(call ? ")" : "").toString();
  }
}
