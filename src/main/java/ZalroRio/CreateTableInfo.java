package ZalroRio;

import java.util.ArrayList;

/**
 * CREATE TABLE [IF NOT EXISTS] table [(column definition [, ...])]. Each column is a column whose
 * value is its definition as written (type and options); table constraints (PRIMARY KEY (...),
 * UNIQUE, ...) are kept as written in constraints. The data source gets the statement text,
 * and the columns as definition: each column's type, size (its first number in parentheses),
 * PRIMARY KEY (or a PRIMARY KEY (...) constraint), NOT NULL, DEFAULT value and AUTO_INCREMENT
 * (AUTOINCREMENT, IDENTITY).
 */
public class CreateTableInfo extends SqlSelect {
  public boolean ifNotExists = false;
  public ArrayList<String> constraints = new ArrayList<String>();
  public TableDefinition definition = new TableDefinition();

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
    NameUtils.readTarget(reader, this, "CREATE TABLE");
    if (reader.peek().isSymbol("(")) {
      reader.next();
      do {
        Token name = reader.next();
        if (name.type != TokenType.Identifier) {
          throw reader.error(Messages.format("Expected column name. Found: '{0}'.", TokenReader.describe(name)));
        }
        ArrayList<Token> definition = NameUtils.readUntilComma(reader);
        if (!name.quoted && isConstraint(name.text)) {
          definition.add(0, name);
          this.constraints.add(NameUtils.joinTokens(definition, Replacement.DEFAULT));
          markKeys(definition);
        } else {
          if (definition.isEmpty()) {
            throw reader.error(Messages.format("Expected data type for column {0}.", name.text));
          }
          Column column = new Column(name.text, "", name);
          column.value = new Token(NameUtils.joinTokens(definition, Replacement.DEFAULT), TokenType.UnquotedStr);
          this.columns.add(column);
          this.definition.columns.add(define(name.text, definition));
        }
      } while (reader.peek().isSymbol(",") && reader.next() != null);
      reader.expectToken(")");
    }
    NameUtils.checkEnd(reader, reader.next());
  }

  /** A column's definition from its tokens: type [(size[, scale])] and options. */
  private static ColumnDefinition define(String name, ArrayList<Token> tokens) {
    int size = 0;
    if (tokens.size() > 2 && tokens.get(1).isSymbol("(") && tokens.get(2).type == TokenType.Number) {
      size = (int) Double.parseDouble(tokens.get(2).text);
    }
    ColumnDefinition column = new ColumnDefinition(name, tokens.get(0).text, size, false);
    for (int i = 1; i < tokens.size(); i++) {
      Token tok = tokens.get(i);
      Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : Token.NONE;
      if (tok.isKeyword("PRIMARY") && next.isKeyword("KEY")) {
        column.isKey = true;
        column.nullable = false;
      } else if (tok.isKeyword("NOT") && next.type == TokenType.Null) {
        column.nullable = false;
      } else if (tok.isKeyword("DEFAULT") && !next.isEnd()) {
        column.defaultValue = next.type == TokenType.Null ? null : next.text;
      } else if (tok.isKeyword("AUTO_INCREMENT") || tok.isKeyword("AUTOINCREMENT") || tok.isKeyword("IDENTITY")) {
        column.autoIncrement = true;
      }
    }
    return column;
  }

  /** PRIMARY KEY (a, b) [or CONSTRAINT name PRIMARY KEY (a, b)]: its columns become keys. */
  private void markKeys(ArrayList<Token> tokens) {
    for (int i = 0; i + 1 < tokens.size(); i++) {
      if (tokens.get(i).isKeyword("PRIMARY") && tokens.get(i + 1).isKeyword("KEY")) {
        for (int j = i + 2; j < tokens.size() && !tokens.get(j).isSymbol(")"); j++) {
          for (ColumnDefinition column : this.definition.columns) {
            if (tokens.get(j).type == TokenType.Identifier && column.name.equalsIgnoreCase(tokens.get(j).text)) {
              column.isKey = true;
              column.nullable = false;
            }
          }
        }
        return;
      }
    }
  }

  private static boolean isConstraint(String word) {
    return NameUtils.isOneOf(word, "PRIMARY", "UNIQUE", "KEY", "INDEX", "CONSTRAINT", "FOREIGN", "CHECK");
  }

  @Override
  protected SqlSelect newInstance() {
    CreateTableInfo copy = new CreateTableInfo();
    copy.ifNotExists = this.ifNotExists;
    copy.constraints = new ArrayList<String>(this.constraints);
    copy.definition = this.definition;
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
