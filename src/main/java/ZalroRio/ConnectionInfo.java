package ZalroRio;

/**
 * A table's three-part name as a TDS client gives it: the catalog, which names the session's
 * connection that holds the table (null: the session's current one), the schema and the table.
 */
class ConnectionInfo {
  String catalog;
  String schema;
  String table;

  ConnectionInfo(String catalog, String schema, String table) {
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
  }

  /** The parts of the name that are given (the TableName of a text column's COLMETADATA). */
  String[] getNames() {
    return java.util.Arrays.stream(new String[] {catalog, schema, table})
        .filter(s -> s != null && s.length() > 0).toArray(String[]::new);
  }
}
