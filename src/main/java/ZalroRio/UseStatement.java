package ZalroRio;

/** USE database: the server switches the session's database. */
public class UseStatement extends KeywordStatement {
  public String database;

  public UseStatement() {
    this.keyword = "USE";
  }

  /** Parses the statement; the reader is on the USE keyword. */
  public UseStatement(TokenReader reader) throws Exception {
    this();
    this.database = NameUtils.readTableName(reader, "USE").text;
    NameUtils.checkEnd(reader, reader.next());
  }

  @Override
  protected SqlSelect newInstance() {
    UseStatement copy = new UseStatement();
    copy.database = this.database;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    return "USE " + crepl.quoteIdentifier(this.database);
  }
}
