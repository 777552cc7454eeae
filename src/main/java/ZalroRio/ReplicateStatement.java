package ZalroRio;

import java.util.Vector;

/**
 * REPLICATE [table] [options] [SELECT ...]: copies the source query's rows into the cache table
 * (defaultTable; the source table when none is named). subquery is the source query (null: all
 * of the table of the same name). Options, in any order, each may follow WITH: FULL RESYNC
 * (fullResync), INCLUDE UPDATES (replicateUpdates), INCLUDE DELETES (replicateDeletes), SKIP
 * DELETED (skipDeleted: deleted rows are not asked for), EXCLUDE COLUMNS (a, b, ...)
 * (excludedColumns: columns left out of the copy).
 */
public class ReplicateStatement extends SqlSelect {
  public SelectStatement subquery;
  public boolean fullResync = false;
  public boolean replicateUpdates = false;
  public boolean replicateDeletes = false;
  public boolean skipDeleted = false;
  public Vector<String> excludedColumns = new Vector<String>();

  public ReplicateStatement() {
  }

  /** Parses the statement; the reader is on the REPLICATE keyword. */
  public ReplicateStatement(TokenReader reader) throws Exception {
    Token name = reader.peek();
    if (name.type == TokenType.Identifier && (name.quoted || !isReplicateKeyword(name.text))) {
      reader.next();
      this.statementToken = name;
      this.defaultTable = name.text;
    }
    while (parseOption(reader)) {
      // options may come in any order
    }
    if (reader.peek().isKeyword("SELECT")) {
      reader.next();
      this.subquery = new SelectStatement(reader);
      if (this.defaultTable.length() == 0) {
        this.defaultTable = this.subquery.defaultTable;
      }
    } else if (this.defaultTable.length() == 0) {
      Token tok = reader.peek();
      throw reader.error(Messages.format("Expected table name or SELECT after REPLICATE. Found: '{0}'.",
          TokenReader.describe(tok)));
    } else {
      NameUtils.checkEnd(reader, reader.next());
    }
  }

  private static boolean isReplicateKeyword(String word) {
    return NameUtils.isOneOf(word, "SELECT", "WITH", "FULL", "INCLUDE", "SKIP", "EXCLUDE");
  }

  private boolean parseOption(TokenReader reader) throws Exception {
    Token tok = NameUtils.peekOption(reader, "Unknown REPLICATE option: '{0}'.", "FULL", "INCLUDE", "SKIP", "EXCLUDE");
    if (tok.isKeyword("FULL")) {
      reader.next();
      reader.expectKeyword("RESYNC");
      this.fullResync = true;
    } else if (tok.isKeyword("INCLUDE")) {
      reader.next();
      Token what = reader.next();
      if (what.isKeyword("UPDATES")) {
        this.replicateUpdates = true;
      } else if (what.isKeyword("DELETES")) {
        this.replicateDeletes = true;
      } else {
        throw reader.error(Messages.format("Expected UPDATES or DELETES after INCLUDE. Found: '{0}'.", TokenReader.describe(what)));
      }
    } else if (tok.isKeyword("SKIP")) {
      reader.next();
      reader.expectKeyword("DELETED");
      this.skipDeleted = true;
    } else if (tok.isKeyword("EXCLUDE")) {
      reader.next();
      reader.expectKeyword("COLUMNS");
      reader.expectToken("(");
      for (Token column : NameUtils.readColumnList(reader, "Expected column name in EXCLUDE COLUMNS. Found: '{0}'.")) {
        this.excludedColumns.add(column.text);
      }
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected SqlSelect newInstance() {
    ReplicateStatement copy = new ReplicateStatement();
    copy.subquery = this.subquery == null ? null : (SelectStatement) this.subquery.copy();
    copy.fullResync = this.fullResync;
    copy.replicateUpdates = this.replicateUpdates;
    copy.replicateDeletes = this.replicateDeletes;
    copy.skipDeleted = this.skipDeleted;
    copy.excludedColumns = new Vector<String>(this.excludedColumns);
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("REPLICATE ").append(crepl.translate(this.defaultTable));
    if (this.fullResync) {
      sql.append(" FULL RESYNC");
    }
    if (this.replicateUpdates) {
      sql.append(" INCLUDE UPDATES");
    }
    if (this.replicateDeletes) {
      sql.append(" INCLUDE DELETES");
    }
    if (this.skipDeleted) {
      sql.append(" SKIP DELETED");
    }
    if (this.excludedColumns.size() > 0) {
      sql.append(" EXCLUDE COLUMNS (");
      for (int i = 0; i < this.excludedColumns.size(); i++) {
        sql.append(i > 0 ? ", " : "").append(crepl.quoteIdentifier(this.excludedColumns.get(i)));
      }
      sql.append(')');
    }
    return this.subquery == null ? sql.toString() : sql.append(' ').append(this.subquery.buildSql(crepl)).toString();
  }
}
