package ZalroRio;

/**
 * A SQL request of a TDS client (the text of a SQL batch, or the statement of sp_cursoropen) and
 * its parse. A text the parser does not take stays a request: getSql gives it, getSelect null.
 */
class ParsedQuery {
  /** The schema of a name that does not give one: dbo, the default schema a session offers. */
  static final String DEFAULT_SCHEMA = "dbo";

  private final String sql;
  private final NameUtils command;

  private ParsedQuery(String sql) {
    this.sql = sql;
    this.command = NameUtils.parse(sql);
  }

  static ParsedQuery parse(String sql) {
    return new ParsedQuery(sql);
  }

  String getSql() {
    return sql;
  }

  /** The SELECT of the request, or null. */
  SqlSelect getSelect() {
    return command.getSelect();
  }

  /** The SELECT of the request, or null. */
  SelectStatement getQuery() {
    return command.getSelect();
  }

  /** The three-part name of the table the request's SELECT reads. */
  ConnectionInfo getInfo() {
    SelectStatement select = command.getSelect();
    if (select == null || select.defaultTable.length() == 0) {
      return new ConnectionInfo(null, DEFAULT_SCHEMA, null);
    }
    return findConnection(select.schemaName.length() > 0 ? select.schemaName + "." + select.defaultTable : select.defaultTable);
  }

  /**
   * A table name as [catalog.][schema.]table (parts may be quoted in [] or ""): the catalog names
   * the connection (null: the session's current one); the schema is dbo when it is not given.
   */
  static ConnectionInfo findConnection(String name) {
    String[] parts = name == null ? new String[0] : name.split("\\.", -1);
    String[] full = new String[3];
    for (int i = 0; i < parts.length && i < 3; i++) {
      String part = parts[parts.length - 1 - i].trim();
      if (part.length() > 1 && (part.startsWith("[") && part.endsWith("]") || part.startsWith("\"") && part.endsWith("\""))) {
        part = part.substring(1, part.length() - 1);
      }
      full[2 - i] = part.length() == 0 ? null : part;
    }
    return new ConnectionInfo(full[0], full[1] == null ? DEFAULT_SCHEMA : full[1], full[2]);
  }
}
