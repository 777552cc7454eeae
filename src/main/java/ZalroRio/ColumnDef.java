package ZalroRio;

/** A column of a table CreateTableBuilder creates: its name, type name, size (may be empty) and whether it is a key. */
public class ColumnDef {
  public String name;
  public String type;
  public String size;
  public boolean key;
}
