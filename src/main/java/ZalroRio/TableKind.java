package ZalroRio;

/**
 * The kind of a schema object: a table, a view or a stored procedure.
 */
public enum TableKind {
  ST_TABLE,
  ST_VIEW,
  ST_STORED_PROCEDURE
}
