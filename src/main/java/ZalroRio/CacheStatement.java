package ZalroRio;

/**
 * CACHE [TEMP] [table] [options] (SELECT ... | GETDELETED FROM ...): fills the cache table
 * (defaultTable; the source table when none is named) from the target query. Options, in any
 * order: WITH TRUNCATE (clearFirst), AUTOCOMMIT (batchMode), SCHEMA ONLY (cacheAll),
 * ALTER SCHEMA (cacheRows), DROP EXISTING (forceFlush).
 */
public class CacheStatement extends SqlSelect {
  /** The query whose rows are cached: a SelectStatement, or a SelectSpec for GETDELETED. */
  public SqlSelect target;
  public boolean temp = false;
  public boolean clearFirst = false;
  public boolean batchMode = false;
  public boolean cacheAll = false;
  public boolean cacheRows = false;
  public boolean forceFlush = false;

  public CacheStatement() {
  }

  /** Parses the statement; the reader is on the CACHE keyword. */
  public CacheStatement(TokenReader reader) throws Exception {
    if (reader.peek().isKeyword("TEMP")) {
      reader.next();
      this.temp = true;
    }
    Token name = reader.peek();
    if (name.type == TokenType.Identifier && (name.quoted || !isCacheKeyword(name.text))) {
      reader.next();
      this.statementToken = name;
      this.defaultTable = name.text;
    }
    while (parseOption(reader)) {
      // options may come in any order
    }
    Token tok = reader.next();
    if (tok.isKeyword("SELECT")) {
      this.target = new SelectStatement(reader);
    } else if (tok.isKeyword("GETDELETED")) {
      this.target = new SelectSpec(reader);
    } else {
      throw reader.error(Messages.format("Expected SELECT or GETDELETED in the CACHE statement. Found: '{0}'.",
          tok.isEnd() ? "end of statement" : tok.text));
    }
    if (this.defaultTable.length() == 0) {
      this.defaultTable = this.target.defaultTable;
    }
  }

  private static boolean isCacheKeyword(String word) {
    String[] words = { "WITH", "TRUNCATE", "AUTOCOMMIT", "SCHEMA", "ALTER", "DROP", "SELECT", "GETDELETED" };
    for (String w : words) {
      if (w.equalsIgnoreCase(word)) {
        return true;
      }
    }
    return false;
  }

  private boolean parseOption(TokenReader reader) throws Exception {
    Token tok = reader.peek();
    if (tok.isKeyword("WITH")) {
      reader.next();
      tok = reader.peek();
      if (!tok.isKeyword("TRUNCATE") && !tok.isKeyword("AUTOCOMMIT") && !tok.isKeyword("SCHEMA")
          && !tok.isKeyword("ALTER") && !tok.isKeyword("DROP")) {
        throw reader.error(Messages.format("Unknown CACHE option: '{0}'.", tok.isEnd() ? "end of statement" : tok.text));
      }
    }
    if (tok.isKeyword("TRUNCATE")) {
      reader.next();
      this.clearFirst = true;
    } else if (tok.isKeyword("AUTOCOMMIT")) {
      reader.next();
      this.batchMode = true;
    } else if (tok.isKeyword("SCHEMA")) {
      reader.next();
      reader.expectKeyword("ONLY");
      this.cacheAll = true;
    } else if (tok.isKeyword("ALTER")) {
      reader.next();
      reader.expectKeyword("SCHEMA");
      this.cacheRows = true;
    } else if (tok.isKeyword("DROP")) {
      reader.next();
      reader.expectKeyword("EXISTING");
      this.forceFlush = true;
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected SqlSelect newInstance() {
    CacheStatement copy = new CacheStatement();
    copy.target = this.target == null ? null : this.target.copy();
    copy.temp = this.temp;
    copy.clearFirst = this.clearFirst;
    copy.batchMode = this.batchMode;
    copy.cacheAll = this.cacheAll;
    copy.cacheRows = this.cacheRows;
    copy.forceFlush = this.forceFlush;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("CACHE ");
    if (this.temp) {
      sql.append("TEMP ");
    }
    sql.append(crepl.translate(this.defaultTable));
    if (this.clearFirst) {
      sql.append(" WITH TRUNCATE");
    }
    if (this.batchMode) {
      sql.append(" AUTOCOMMIT");
    }
    if (this.cacheRows) {
      sql.append(" ALTER SCHEMA");
    }
    if (this.cacheAll) {
      sql.append(" SCHEMA ONLY");
    }
    if (this.forceFlush) {
      sql.append(" DROP EXISTING");
    }
    return sql.append(' ').append(this.target.buildSql(crepl)).toString();
  }
}
