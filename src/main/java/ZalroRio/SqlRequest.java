package ZalroRio;

/**
 * A COM_QUERY statement as the command handler takes it: the SQL text and its parse tree (the
 * statement classes, each a SqlSelect subclass, as NameUtils.parse classifies the text).
 */
class SqlRequest {
  /** The error code of a statement the server cannot parse: the handler's and the session's 1064. */
  static final int SYNTAX_ERROR = 4;

  private final String sql;
  SqlSelect statement;

  /** Parses the text; a syntax error is thrown as SqlException with the code SYNTAX_ERROR. */
  SqlRequest(String sql) {
    this.sql = sql;
    NameUtils command = NameUtils.parse(sql);
    if (command.getError() != null) {
      throw new SqlException(SYNTAX_ERROR, ErrorCodeException.messageOf(command.getError()));
    }
    this.statement = command.statement;
  }

  public String getSql() {
    return sql;
  }
}
