package ZalroRio;

/** DROP TABLE [IF EXISTS] table. */
public class DropTableInfo extends SqlSelect {
  public boolean ifExists = false;

  public DropTableInfo() {
  }

  /** Parses the statement; the reader is on the DROP keyword. */
  public DropTableInfo(TokenReader reader) throws Exception {
    reader.expectKeyword("TABLE");
    if (reader.peek().isKeyword("IF")) {
      reader.next();
      reader.expectKeyword("EXISTS");
      this.ifExists = true;
    }
    NameUtils.readTarget(reader, this, "DROP TABLE");
    NameUtils.checkEnd(reader, reader.next());
  }

  @Override
  protected SqlSelect newInstance() {
    DropTableInfo copy = new DropTableInfo();
    copy.ifExists = this.ifExists;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    return "DROP TABLE " + (this.ifExists ? "IF EXISTS " : "") + crepl.translate(this.defaultTable);
  }
}
