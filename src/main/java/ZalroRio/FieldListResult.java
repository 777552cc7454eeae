package ZalroRio;

/** The answer to COM_FIELD_LIST: the column definitions of a table. */
class FieldListResult {
  private final ColumnMeta[] columns;

  FieldListResult(ColumnMeta[] columns) {
    this.columns = columns == null ? new ColumnMeta[0] : columns;
  }

  public ColumnMeta[] getColumns() {
    return columns;
  }
}
