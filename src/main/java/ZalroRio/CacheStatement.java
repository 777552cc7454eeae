package ZalroRio;

/**
 * CACHE [TEMP] [options] [table] [options] [SELECT ... | GETDELETED FROM ...]: fills the cache
 * table (defaultTable; the source table when none is named) from the target query. Options, in
 * any order, each may follow WITH: TRUNCATE (clearFirst), AUTOCOMMIT (batchMode), SCHEMA ONLY
 * (forceQuery: the source is asked for its columns only, no rows), ALTER SCHEMA (cacheAll: the
 * cache table gets the columns it lacks, as the AlterSchema option), DROP EXISTING (forceFlush),
 * CONTINUE ON ERROR (continueOnError), RENAME TO name (renameTo: the cache table is renamed
 * first), and the cache transaction ones: BEGIN TRANSACTION id, COMMIT TRANSACTION id,
 * ROLLBACK TRANSACTION id (begin, commit, rollback) and TRANSACTION id (the statement runs in
 * the open transaction id). The target may be left out when a table is named or a transaction
 * is given.
 */
public class CacheStatement extends SqlSelect {
  /** The query whose rows are cached: a SelectStatement, or a SelectSpec for GETDELETED. */
  public SqlSelect target;
  public boolean temp = false;
  public boolean clearFirst = false;
  public boolean batchMode = false;
  public boolean cacheAll = false;
  /** Rows are committed even when the caching fails part way (the CacheRows option; no syntax sets it). */
  public boolean cacheRows = false;
  public boolean forceFlush = false;
  public boolean forceQuery = false;
  public boolean continueOnError = false;
  public String renameTo;
  public String txId;
  public boolean begin = false;
  public boolean commit = false;
  public boolean rollback = false;

  public CacheStatement() {
  }

  /** Parses the statement; the reader is on the CACHE keyword. */
  public CacheStatement(TokenReader reader) throws Exception {
    if (reader.peek().isKeyword("TEMP")) {
      reader.next();
      this.temp = true;
    }
    while (true) {
      if (parseOption(reader)) {
        continue;
      }
      Token name = reader.peek();
      if (this.statementToken == Token.NONE && name.type == TokenType.Identifier && (name.quoted || !isCacheKeyword(name.text))) {
        reader.next();
        this.statementToken = name;
        this.defaultTable = name.text;
        continue;
      }
      break;
    }
    Token tok = reader.next();
    if (tok.isKeyword("SELECT")) {
      this.target = new SelectStatement(reader);
    } else if (tok.isKeyword("GETDELETED")) {
      this.target = new SelectSpec(reader);
    } else if (tok.isEnd() && (this.defaultTable.length() > 0 || hasTransaction())) {
      return;
    } else {
      throw reader.error(Messages.format("Expected SELECT or GETDELETED in the CACHE statement. Found: '{0}'.",
          TokenReader.describe(tok)));
    }
    if (this.defaultTable.length() == 0) {
      this.defaultTable = this.target.defaultTable;
    }
  }

  private static boolean isCacheKeyword(String word) {
    return NameUtils.isOneOf(word, "WITH", "TRUNCATE", "AUTOCOMMIT", "SCHEMA", "ALTER", "DROP", "SELECT", "GETDELETED",
        "CONTINUE", "RENAME", "BEGIN", "COMMIT", "ROLLBACK", "TRANSACTION");
  }

  private boolean parseOption(TokenReader reader) throws Exception {
    Token tok = NameUtils.peekOption(reader, "Unknown CACHE option: '{0}'.",
        "TRUNCATE", "AUTOCOMMIT", "SCHEMA", "ALTER", "DROP", "CONTINUE", "RENAME", "BEGIN", "COMMIT", "ROLLBACK",
        "TRANSACTION");
    if (tok.isKeyword("TRUNCATE")) {
      reader.next();
      this.clearFirst = true;
    } else if (tok.isKeyword("AUTOCOMMIT")) {
      reader.next();
      this.batchMode = true;
    } else if (tok.isKeyword("SCHEMA")) {
      reader.next();
      reader.expectKeyword("ONLY");
      this.forceQuery = true;
    } else if (tok.isKeyword("ALTER")) {
      reader.next();
      reader.expectKeyword("SCHEMA");
      this.cacheAll = true;
    } else if (tok.isKeyword("DROP")) {
      reader.next();
      reader.expectKeyword("EXISTING");
      this.forceFlush = true;
    } else if (tok.isKeyword("CONTINUE")) {
      reader.next();
      reader.expectKeyword("ON");
      reader.expectKeyword("ERROR");
      this.continueOnError = true;
    } else if (tok.isKeyword("RENAME")) {
      reader.next();
      reader.expectKeyword("TO");
      this.renameTo = NameUtils.readTableName(reader, "RENAME TO").text;
    } else if (tok.isKeyword("BEGIN") || tok.isKeyword("COMMIT") || tok.isKeyword("ROLLBACK") || tok.isKeyword("TRANSACTION")) {
      reader.next();
      this.begin = tok.isKeyword("BEGIN");
      this.commit = tok.isKeyword("COMMIT");
      this.rollback = tok.isKeyword("ROLLBACK");
      if (!tok.isKeyword("TRANSACTION")) {
        reader.expectKeyword("TRANSACTION");
      }
      this.txId = NameUtils.readTableName(reader, "TRANSACTION").text;
    } else {
      return false;
    }
    return true;
  }

  /** The statement works on the cached data without a target query: it renames or empties the table. */
  public boolean hasCacheData() {
    return this.renameTo != null && this.renameTo.length() > 0 || this.clearFirst && this.target == null;
  }

  /** The statement runs in, opens, commits or rolls back a cache transaction. */
  public boolean hasTransaction() {
    return this.txId != null && this.txId.length() > 0;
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
    copy.forceQuery = this.forceQuery;
    copy.continueOnError = this.continueOnError;
    copy.renameTo = this.renameTo;
    copy.txId = this.txId;
    copy.begin = this.begin;
    copy.commit = this.commit;
    copy.rollback = this.rollback;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("CACHE");
    if (this.temp) {
      sql.append(" TEMP");
    }
    if (this.defaultTable.length() > 0) {
      sql.append(' ').append(crepl.translate(this.defaultTable));
    }
    if (this.clearFirst) {
      sql.append(" WITH TRUNCATE");
    }
    if (this.batchMode) {
      sql.append(" AUTOCOMMIT");
    }
    if (this.cacheAll) {
      sql.append(" ALTER SCHEMA");
    }
    if (this.forceQuery) {
      sql.append(" SCHEMA ONLY");
    }
    if (this.forceFlush) {
      sql.append(" DROP EXISTING");
    }
    if (this.continueOnError) {
      sql.append(" CONTINUE ON ERROR");
    }
    if (hasTransaction()) {
      sql.append(this.begin ? " BEGIN" : this.commit ? " COMMIT" : this.rollback ? " ROLLBACK" : "")
          .append(" TRANSACTION ").append(crepl.quoteIdentifier(this.txId));
    }
    if (this.renameTo != null && this.renameTo.length() > 0) {
      sql.append(" RENAME TO ").append(crepl.translate(this.renameTo));
    }
    return this.target == null ? sql.toString() : sql.append(' ').append(this.target.buildSql(crepl)).toString();
  }
}
