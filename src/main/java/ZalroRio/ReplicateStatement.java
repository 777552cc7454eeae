package ZalroRio;

/**
 * REPLICATE table [SELECT ...] or REPLICATE SELECT ...: copies the source query's rows into the
 * cache table (defaultTable; the source table when none is named). subquery is the source query
 * (null: all of the table of the same name).
 */
public class ReplicateStatement extends SqlSelect {
  public SelectStatement subquery;

  public ReplicateStatement() {
  }

  /** Parses the statement; the reader is on the REPLICATE keyword. */
  public ReplicateStatement(TokenReader reader) throws Exception {
    Token name = reader.peek();
    if (name.type == TokenType.Identifier && (name.quoted || !name.equals("SELECT"))) {
      reader.next();
      this.statementToken = name;
      this.defaultTable = name.text;
    }
    if (reader.peek().isKeyword("SELECT")) {
      reader.next();
      this.subquery = new SelectStatement(reader);
      if (this.defaultTable.length() == 0) {
        this.defaultTable = this.subquery.defaultTable;
      }
    } else if (this.defaultTable.length() == 0) {
      Token tok = reader.peek();
      throw reader.error(Messages.format("Expected table name or SELECT after REPLICATE. Found: '{0}'.",
          tok.isEnd() ? "end of statement" : tok.text));
    } else {
      NameUtils.checkEnd(reader, reader.next());
    }
  }

  @Override
  protected SqlSelect newInstance() {
    ReplicateStatement copy = new ReplicateStatement();
    copy.subquery = this.subquery == null ? null : (SelectStatement) this.subquery.copy();
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    String sql = "REPLICATE " + crepl.translate(this.defaultTable);
    return this.subquery == null ? sql : sql + " " + this.subquery.buildSql(crepl);
  }
}
