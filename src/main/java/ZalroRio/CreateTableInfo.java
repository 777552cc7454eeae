package ZalroRio;

import java.util.ArrayList;

/**
 * CREATE TABLE [IF NOT EXISTS] table [(column definition [, ...])]. Each column is a column whose
 * value is its definition as written (type and options); table constraints (PRIMARY KEY (...),
 * UNIQUE, ...) are kept as written in constraints. The data source gets the statement text.
 */
public class CreateTableInfo extends SqlSelect {
  public boolean ifNotExists = false;
  public ArrayList<String> constraints = new ArrayList<String>();

  public CreateTableInfo() {
  }

  /** Parses the statement; the reader is on the CREATE keyword. */
  public CreateTableInfo(TokenReader reader) throws Exception {
    reader.expectKeyword("TABLE");
    if (reader.peek().isKeyword("IF")) {
      reader.next();
      reader.expectKeyword("NOT");
      reader.expectKeyword("EXISTS");
      this.ifNotExists = true;
    }
    Token table = NameUtils.readTableName(reader, "CREATE TABLE");
    this.statementToken = table;
    this.defaultTable = table.text;
    if (reader.peek().isSymbol("(")) {
      reader.next();
      do {
        Token name = reader.next();
        if (name.type != TokenType.Identifier) {
          throw reader.error(Messages.format("Expected column name. Found: '{0}'.", name.isEnd() ? "end of statement" : name.text));
        }
        ArrayList<Token> definition = NameUtils.readUntilComma(reader);
        if (!name.quoted && isConstraint(name.text)) {
          definition.add(0, name);
          this.constraints.add(NameUtils.joinTokens(definition, Replacement.DEFAULT));
        } else {
          if (definition.isEmpty()) {
            throw reader.error(Messages.format("Expected data type for column {0}.", name.text));
          }
          Column column = new Column(name.text, "", name);
          column.value = new Token(NameUtils.joinTokens(definition, Replacement.DEFAULT), TokenType.UnquotedStr);
          this.columns.add(column);
        }
      } while (reader.peek().isSymbol(",") && reader.next() != null);
      reader.expectToken(")");
    }
    NameUtils.checkEnd(reader, reader.next());
  }

  private static boolean isConstraint(String word) {
    String[] words = { "PRIMARY", "UNIQUE", "KEY", "INDEX", "CONSTRAINT", "FOREIGN", "CHECK" };
    for (String w : words) {
      if (w.equalsIgnoreCase(word)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected SqlSelect newInstance() {
    CreateTableInfo copy = new CreateTableInfo();
    copy.ifNotExists = this.ifNotExists;
    copy.constraints = new ArrayList<String>(this.constraints);
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("CREATE TABLE ");
    if (this.ifNotExists) {
      sql.append("IF NOT EXISTS ");
    }
    sql.append(crepl.translate(this.defaultTable));
    if (this.columns.size() > 0 || this.constraints.size() > 0) {
      sql.append(" (");
      for (int i = 0; i < this.columns.size(); i++) {
        Column column = this.columns.get(i);
        sql.append(i > 0 ? ", " : "").append(crepl.quoteIdentifier(column.name)).append(' ').append(column.value.text);
      }
      for (int i = 0; i < this.constraints.size(); i++) {
        sql.append(i > 0 || this.columns.size() > 0 ? ", " : "").append(this.constraints.get(i));
      }
      sql.append(')');
    }
    return sql.toString();
  }
}
