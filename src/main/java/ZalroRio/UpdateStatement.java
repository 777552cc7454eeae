package ZalroRio;

/**
 * UPDATE table SET column = value [, column = value]... [WHERE condition]. Each assignment is a
 * column with its value (a literal, a parameter, ? numbered as @1, @2...).
 */
public class UpdateStatement extends SqlSelect {

  public UpdateStatement() {
  }

  /** Parses the statement; the reader is on the UPDATE keyword. */
  public UpdateStatement(TokenReader reader) throws Exception {
    Token table = NameUtils.readTableName(reader, "UPDATE");
    this.statementToken = table;
    this.defaultTable = table.text;
    this.tokenMap.put(table.text, table);
    reader.expectKeyword("SET");
    do {
      Token name = reader.next();
      if (name.type != TokenType.Identifier || name.isParameter()) {
        throw reader.error(Messages.format("Expected column name in SET. Found: '{0}'.", name.isEnd() ? "end of statement" : name.text));
      }
      reader.expectToken("=");
      Column column = new Column(name.text, "", name);
      column.value = NameUtils.readValue(reader, this);
      this.columns.add(column);
    } while (reader.peek().isSymbol(",") && reader.next() != null);
    parseWhereClause(reader, false);
    NameUtils.checkEnd(reader, reader.current());
  }

  @Override
  protected SqlSelect newInstance() {
    return new UpdateStatement();
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("UPDATE ").append(crepl.translate(this.defaultTable)).append(" SET ");
    for (int i = 0; i < this.columns.size(); i++) {
      Column column = this.columns.get(i);
      sql.append(i > 0 ? ", " : "").append(crepl.translate(column.name)).append(" = ").append(column.value.toSql(crepl));
    }
    if (this.whereClause != null) {
      sql.append(" WHERE ");
      appendWhereClause(sql, crepl);
    }
    return sql.toString();
  }
}
