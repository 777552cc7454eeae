package ZalroRio;

/**
 * DELETE [FROM] table [WHERE condition]. The bulk form DELETE FROM table WHERE EXISTS SELECT ...
 * (the keys of a #Temp table's rows, as the updategram's bulk mode writes it) has the query in
 * select and no WHERE condition.
 */
public class DeleteStatement extends BulkStatement {

  public DeleteStatement() {
  }

  /** Parses the statement; the reader is on the DELETE keyword. */
  public DeleteStatement(TokenReader reader) throws Exception {
    if (reader.peek().isKeyword("FROM")) {
      reader.next();
    }
    Token table = NameUtils.readTarget(reader, this, "DELETE FROM");
    this.tokenMap.put(table.text, table);
    if (reader.peek().isKeyword("WHERE")) {
      reader.next();
      if (reader.peek().isKeyword("EXISTS")) {
        reader.next();
        reader.expectKeyword("SELECT");
        this.select = new SelectStatement(reader);
        return;
      }
      reader.pushBack();
    }
    NameUtils.readWhere(reader, this);
  }

  @Override
  protected SqlSelect newInstance() {
    return withSource(new DeleteStatement());
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("DELETE FROM ").append(crepl.translate(this.defaultTable));
    if (this.select != null) {
      return sql.append(" WHERE EXISTS ").append(this.select.buildSql(crepl)).toString();
    }
    return NameUtils.appendWhere(sql, this, crepl).toString();
  }
}
