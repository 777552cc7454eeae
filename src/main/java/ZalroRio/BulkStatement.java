package ZalroRio;

/**
 * The base of UPDATE and DELETE: the rows of a table, chosen by a WHERE condition or, in the
 * bulk form the updategram's bulk mode writes, by the rows of a query (select; the rows of a
 * #Temp table).
 */
public abstract class BulkStatement extends SqlSelect {
  /** The query of the bulk form, whose rows give the rows to change; null otherwise. */
  public SelectStatement select;

  /** The query the bulk form takes its rows from, or null. */
  public SelectStatement getSource() {
    return this.select;
  }

  /** The new statement of the same kind, for copy(), with a copy of the bulk form's query. */
  protected SqlSelect withSource(BulkStatement copy) {
    copy.select = this.select == null ? null : (SelectStatement) this.select.copy();
    return copy;
  }
}
