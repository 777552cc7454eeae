package ZalroRio;

import java.util.ArrayList;

/**
 * A MySQL statement the server accepts by its keyword alone: CREATE USER, DROP USER, ALTER USER,
 * GRANT, REVOKE, BEGIN, START TRANSACTION, COMMIT, ROLLBACK, FLUSH, KILL, LOCK TABLES,
 * UNLOCK TABLES. The words after the keyword are kept as written.
 */
public class KeywordStatement extends SqlSelect {
  protected String keyword;
  protected ArrayList<Token> arguments = new ArrayList<Token>();

  protected KeywordStatement() {
  }

  /** Reads the rest of the statement; the reader is on the keyword's last word. */
  public KeywordStatement(TokenReader reader, String keyword) throws Exception {
    this.keyword = keyword;
    for (Token tok = reader.next(); !tok.isEnd(); tok = reader.next()) {
      if (tok.type != TokenType.Comment) {
        this.arguments.add(tok);
      }
    }
  }

  /** The statement's keyword in upper case, e.g. "CREATE USER". */
  public String getKeyword() {
    return this.keyword;
  }

  @Override
  protected SqlSelect newInstance() {
    KeywordStatement copy = new KeywordStatement();
    copy.keyword = this.keyword;
    copy.arguments.addAll(this.arguments);
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    if (this.arguments.isEmpty()) {
      return this.keyword;
    }
    return this.keyword + " " + NameUtils.joinTokens(this.arguments, crepl);
  }
}
