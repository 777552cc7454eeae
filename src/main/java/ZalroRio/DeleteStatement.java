package ZalroRio;

/** DELETE [FROM] table [WHERE condition]. */
public class DeleteStatement extends SqlSelect {

  public DeleteStatement() {
  }

  /** Parses the statement; the reader is on the DELETE keyword. */
  public DeleteStatement(TokenReader reader) throws Exception {
    if (reader.peek().isKeyword("FROM")) {
      reader.next();
    }
    Token table = NameUtils.readTableName(reader, "DELETE FROM");
    this.statementToken = table;
    this.defaultTable = table.text;
    this.tokenMap.put(table.text, table);
    parseWhereClause(reader, false);
    NameUtils.checkEnd(reader, reader.current());
  }

  @Override
  protected SqlSelect newInstance() {
    return new DeleteStatement();
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("DELETE FROM ").append(crepl.translate(this.defaultTable));
    if (this.whereClause != null) {
      sql.append(" WHERE ");
      appendWhereClause(sql, crepl);
    }
    return sql.toString();
  }
}
