package ZalroRio;

/**
 * A column of a statement: a select-list item (a table column, a constant or, as FunctionCall,
 * a function call), an INSERT/UPDATE target with its value, or a procedure argument.
 * token is the column's own name token; value is the constant or the assigned value.
 */
public class Column {
  public String name;
  public String alias = "";
  public String tableName;
  public ColumnKind kind = ColumnKind.Column;
  public Token token;
  public Token value;

  public Column(String name) {
    this(name, "", new Token(name, TokenType.Identifier));
  }

  public Column(String name, String alias, Token token) {
    this.name = name;
    this.alias = alias;
    this.token = token;
  }

  public Column copy() {
    Column copy = new Column(this.name, this.alias, this.token);
    copyTo(copy);
    return copy;
  }

  protected void copyTo(Column copy) {
    copy.tableName = this.tableName;
    copy.kind = this.kind;
    copy.value = this.value;
  }
}
