package ZalroRio;

/** What a select-list column is: a table column, a function call (formula) or a constant. */
public enum ColumnKind {
  Column,
  Formula,
  Constant
}
