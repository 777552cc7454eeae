package ZalroRio;

/**
 * GETDELETED FROM table [WHERE condition]: the keys of the rows deleted at the source. The
 * executor fills columns with the table's key columns.
 */
public class SelectSpec extends SqlSelect {

  public SelectSpec() {
  }

  /** Parses the statement; the reader is on the GETDELETED keyword. */
  public SelectSpec(TokenReader reader) throws Exception {
    reader.expectKeyword("FROM");
    Token table = NameUtils.readTarget(reader, this, "FROM");
    this.tokenMap.put(table.text, table);
    NameUtils.readWhere(reader, this);
  }

  @Override
  protected SqlSelect newInstance() {
    return new SelectSpec();
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("GETDELETED FROM ").append(crepl.translate(this.defaultTable));
    return NameUtils.appendWhere(sql, this, crepl).toString();
  }
}
