package ZalroRio;

/**
 * DESCRIBE | DESC | EXPLAIN table [column | 'pattern']: the columns of a table, as SHOW COLUMNS.
 * name is the table; criteria the column pattern (a LIKE comparison whose left side is the empty
 * name, as in QueryStatement), or null.
 */
public class SpecialStatement extends SqlSelect {
  public String name;
  public Criteria criteria;
  private String keyword = "DESCRIBE";

  public SpecialStatement() {
  }

  /** Parses the statement; the reader is on the DESCRIBE, DESC or EXPLAIN keyword. */
  public SpecialStatement(TokenReader reader) throws Exception {
    this.keyword = reader.current().text.toUpperCase();
    this.name = NameUtils.readTableName(reader, this.keyword).text;
    Token pattern = reader.peek();
    if (pattern.type == TokenType.Str || pattern.type == TokenType.Identifier) {
      reader.next();
      this.criteria = new Comparison(new Token("", TokenType.Identifier), "LIKE", new Token(pattern.text, true, TokenType.Str));
    }
    NameUtils.checkEnd(reader, reader.next());
  }

  @Override
  protected SqlSelect newInstance() {
    SpecialStatement copy = new SpecialStatement();
    copy.name = this.name;
    copy.criteria = this.criteria == null ? null : this.criteria.copy();
    copy.keyword = this.keyword;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    String sql = this.keyword + " " + crepl.translate(this.name);
    if (this.criteria != null) {
      sql += " " + ((Comparison) this.criteria).value.toSql(crepl);
    }
    return sql;
  }
}
