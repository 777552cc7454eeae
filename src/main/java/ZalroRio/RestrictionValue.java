package ZalroRio;

/**
 * A parameter of a TDS RPC call (a schema rowset procedure, sp_cursoropen, sp_cursor...): its
 * name ("@table_name"; null or empty when it is given by position) and its value.
 */
class RestrictionValue {
  String name;
  Object value;

  RestrictionValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
