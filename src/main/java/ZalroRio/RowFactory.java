package ZalroRio;

/**
 * Makes the rows the driver builds (metadata rows, constant rows): an empty item whose names
 * are matched without regard to case, as the rows are written with one spelling (IsKey) and
 * read with another (ISKEY).
 */
public class RowFactory {
  public static ColumnInfo create() {
    RowWrapper row = new RowWrapper(new RowData());
    row.setIgnoreCase(true);
    return row;
  }
}
