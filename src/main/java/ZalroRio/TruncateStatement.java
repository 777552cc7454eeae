package ZalroRio;

/** TRUNCATE [TABLE] table. */
public class TruncateStatement extends SqlSelect {

  public TruncateStatement() {
  }

  /** Parses the statement; the reader is on the TRUNCATE keyword. */
  public TruncateStatement(TokenReader reader) throws Exception {
    if (reader.peek().isKeyword("TABLE")) {
      reader.next();
    }
    NameUtils.readTarget(reader, this, "TRUNCATE TABLE");
    NameUtils.checkEnd(reader, reader.next());
  }

  @Override
  protected SqlSelect newInstance() {
    return new TruncateStatement();
  }

  @Override
  public String buildSql(Replacement crepl) {
    return "TRUNCATE TABLE " + crepl.translate(this.defaultTable);
  }
}
