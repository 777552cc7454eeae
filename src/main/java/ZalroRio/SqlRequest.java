package ZalroRio;

/**
 * A COM_QUERY statement as the command handler takes it: the SQL text and its parse tree (the
 * statement classes, each a SqlSelect subclass, as NameUtils.parse classifies the text).
 */
class SqlRequest {
  private final String sql;
  SqlSelect statement;

  /** Parses the text; a syntax error is thrown as the parser's exception. */
  SqlRequest(String sql) {
    this.sql = sql;
    this.statement = NameUtils.parse(sql).statement;
  }

  public String getSql() {
    return sql;
  }
}
