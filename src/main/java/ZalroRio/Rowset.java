package ZalroRio;

/**
 * Rows to send to a TDS client: their columns and, row by row, their values. next moves to the
 * next row (false when there is none); getValue reads a column of the current row.
 */
interface Rowset {
  /** The table the rows come from, or null. */
  ConnectionInfo getConnectionInfo();

  ColumnMeta[] getColumns();

  boolean next();

  Object getValue(int column);
}
