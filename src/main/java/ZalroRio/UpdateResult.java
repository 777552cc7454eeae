package ZalroRio;

import java.util.ArrayList;

/**
 * The result of a command that changes records (INSERT, UPDATE, DELETE, TRUNCATE...): no rows,
 * the number of records changed. UpdateCountResult is the same class under another name.
 */
public class UpdateResult extends QueryResult {

  /** A command whose count is not known: no records reported. */
  public UpdateResult() {
    this(0);
  }

  public UpdateResult(int recordsAffected) {
    this.recordsAffected = recordsAffected;
    this.rows = new ArrayList<ColumnInfo>();
  }

  @Override
  public boolean moveNext() {
    return false;
  }
}
