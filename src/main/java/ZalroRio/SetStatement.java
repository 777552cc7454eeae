package ZalroRio;

import java.util.ArrayList;

/**
 * SET assignment [, assignment]... of the MySQL server: [GLOBAL | SESSION | LOCAL] name = value,
 * @@[global. | session.]name = value, @user = value, NAMES charset [COLLATE collation],
 * CHARACTER SET charset, [scope] TRANSACTION .... For each assignment getName(i) gives the
 * scope ("GLOBAL", "SESSION", "@" for a user variable, null when none is written),
 * getVariable(i) the name and getValue(i) the value as text (NAMES: "charset.collation").
 */
public class SetStatement extends SqlSelect {
  private static final String USER = "@";

  private final ArrayList<String> scopes = new ArrayList<String>();
  private final ArrayList<String> variables = new ArrayList<String>();
  private final ArrayList<Token> values = new ArrayList<Token>();

  public SetStatement() {
  }

  /** Parses the statement; the reader is on the SET keyword. */
  public SetStatement(TokenReader reader) throws Exception {
    do {
      parseAssignment(reader);
    } while (reader.peek().isSymbol(",") && reader.next() != null);
    NameUtils.checkEnd(reader, reader.next());
  }

  private void parseAssignment(TokenReader reader) throws Exception {
    Token tok = reader.next();
    String scope = null;
    String name;
    if (tok.isKeyword("GLOBAL") || tok.isKeyword("SESSION") || tok.isKeyword("LOCAL")) {
      scope = tok.isKeyword("GLOBAL") ? "GLOBAL" : "SESSION";
      tok = reader.next();
    }
    if (tok.type != TokenType.Identifier) {
      throw reader.error(Messages.format("Expected variable name in SET. Found: '{0}'.", TokenReader.describe(tok)));
    }
    name = tok.text;
    if (!tok.quoted && name.startsWith("@@")) {
      name = name.substring(2);
      scope = "SESSION";
      int dot = name.indexOf('.');
      if (dot > 0) {
        String prefix = name.substring(0, dot);
        scope = prefix.equalsIgnoreCase("GLOBAL") ? "GLOBAL" : "SESSION";
        name = name.substring(dot + 1);
      }
    } else if (tok.isParameter()) {
      scope = USER;
      name = name.substring(1);
    }

    Token value;
    if (scope != USER && tok.isKeyword("NAMES")) {
      name = "NAMES";
      value = readWord(reader, "NAMES");
      if (reader.peek().isKeyword("COLLATE")) {
        reader.next();
        Token collation = readWord(reader, "COLLATE");
        value = new Token(value.text + "." + collation.text, value.quoted, value.type);
      }
    } else if (scope != USER && (tok.isKeyword("CHARSET") || (tok.isKeyword("CHARACTER") && reader.peek().isKeyword("SET")))) {
      if (tok.isKeyword("CHARACTER")) {
        reader.next();
      }
      name = "CHARACTER SET";
      value = readWord(reader, name);
    } else if (scope != USER && tok.isKeyword("TRANSACTION")) {
      name = "TRANSACTION";
      ArrayList<Token> words = NameUtils.readUntilComma(reader);
      value = new Token(NameUtils.joinTokens(words, Replacement.DEFAULT), TokenType.UnquotedStr);
    } else {
      Token assign = reader.next();
      if (!assign.isSymbol("=") && !assign.isSymbol(":=")) {
        throw reader.error(Messages.format("Expected '=' after {0}. Found: '{1}'.", tok.text, TokenReader.describe(assign)));
      }
      ArrayList<Token> tokens = NameUtils.readUntilComma(reader);
      if (tokens.isEmpty()) {
        throw reader.error(Messages.format("Expected a value for {0}.", tok.text));
      }
      value = tokens.size() == 1 ? tokens.get(0) : new Token(NameUtils.joinTokens(tokens, Replacement.DEFAULT), TokenType.UnquotedStr);
    }
    this.scopes.add(scope);
    this.variables.add(name);
    this.values.add(value);
  }

  private static Token readWord(TokenReader reader, String after) throws Exception {
    Token tok = reader.next();
    if (tok.type != TokenType.Identifier && tok.type != TokenType.Str) {
      throw reader.error(Messages.format("Expected a name after {0}. Found: '{1}'.", after, TokenReader.describe(tok)));
    }
    return tok;
  }

  public int getAssignmentCount() {
    return this.variables.size();
  }

  /** The scope of the i-th assignment: "GLOBAL", "SESSION", "@" (user variable) or null. */
  public String getName(int i) {
    return this.scopes.get(i);
  }

  public String getVariable(int i) {
    return this.variables.get(i);
  }

  public String getValue(int i) {
    return this.values.get(i).text;
  }

  @Override
  protected SqlSelect newInstance() {
    SetStatement copy = new SetStatement();
    copy.scopes.addAll(this.scopes);
    copy.variables.addAll(this.variables);
    copy.values.addAll(this.values);
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("SET ");
    for (int i = 0; i < this.variables.size(); i++) {
      String scope = this.scopes.get(i);
      String name = this.variables.get(i);
      Token value = this.values.get(i);
      String text = value.type == TokenType.Str ? TokenReader.formatValue(value, crepl) : value.text;
      sql.append(i > 0 ? ", " : "");
      if (scope == USER) {
        sql.append('@');
      } else if (scope != null) {
        sql.append(scope).append(' ');
      }
      if (scope != USER && name.equals("NAMES")) {
        int dot = value.text.indexOf('.');
        sql.append("NAMES ").append(dot < 0 ? value.text : value.text.substring(0, dot) + " COLLATE " + value.text.substring(dot + 1));
      } else if (scope != USER && (name.equals("CHARACTER SET") || name.equals("TRANSACTION"))) {
        sql.append(name).append(' ').append(value.text);
      } else {
        sql.append(name).append(" = ").append(text);
      }
    }
    return sql.toString();
  }
}
