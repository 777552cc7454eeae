package ZalroRio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The connection's system tables: it answers SELECTs on dual and on the sys_ tables (sys_tables,
 * sys_views, sys_tablecolumns, sys_procedures, sys_procedureparameters, sys_catalogs,
 * sys_schemas) from the connection's metadata, with the select list, WHERE, ORDER BY and
 * LIMIT/OFFSET applied. Kind names the form of a table's column rows the connection gives
 * (the JDBC/ADO.NET column rows, or the script's own info rows).
 */
public class SchemaType {
  public enum Kind {
    ADO_NET_SCHEMA,
    SYS_SCRIPT_SCHEMA
  }

  private final MetadataConnection connection;

  public SchemaType(MetadataConnection connection) {
    this.connection = connection;
  }

  /** Runs the SELECT on a system table; the parameters bind the WHERE clause's @names. */
  public QueryResult plan(NameUtils command, List<Parameter> params) throws Exception {
    SelectStatement select = command.getSelect();
    if (select == null) {
      throw new SqlException("SchemaType", Messages.format("Only SELECT queries are supported on system tables."));
    }
    String table = select.defaultTable.toLowerCase();
    List<ColumnInfo> rows = new ArrayList<ColumnInfo>();
    if (table.equals("dual")) {
      rows.add(RowFactory.create());
    } else if (table.equals("sys_tables")) {
      rows.addAll(connection.getTableSchema(null));
      rows.addAll(connection.getViewSchema(null));
    } else if (table.equals("sys_views")) {
      rows.addAll(connection.getViewSchema(null));
    } else if (table.equals("sys_tablecolumns")) {
      String only = equalityValue(select.whereClause, params, "TABLE_NAME", "TableName");
      List<ColumnInfo> tables = new ArrayList<ColumnInfo>(connection.getTableSchema(null));
      tables.addAll(connection.getViewSchema(null));
      for (ColumnInfo t : tables) {
        String name = t.get("TABLE_NAME");
        if (only == null || only.equalsIgnoreCase(name)) {
          rows.addAll(connection.getAdoNetSchema(name));
        }
      }
    } else if (table.equals("sys_procedures")) {
      rows.addAll(connection.getProcedures(null));
    } else if (table.equals("sys_procedureparameters")) {
      String only = equalityValue(select.whereClause, params, "ProcedureName", "PROCEDURE_NAME");
      for (ColumnInfo p : connection.getProcedures(null)) {
        String name = p.get("ProcedureName");
        if (only == null || only.equalsIgnoreCase(name)) {
          rows.addAll(connection.getProcedureParameters(name));
        }
      }
    } else if (table.equals("sys_catalogs")) {
      ColumnInfo row = RowFactory.create();
      row.set("CatalogName", connection.getCatalog());
      rows.add(row);
    } else if (table.equals("sys_schemas")) {
      ColumnInfo row = RowFactory.create();
      row.set("CatalogName", connection.getCatalog());
      row.set("SchemaName", connection.getSchema());
      rows.add(row);
    } else {
      throw new SqlException("SchemaType", Messages.format("The system table [{0}] does not exist.", select.defaultTable));
    }

    List<ColumnInfo> matching = new ArrayList<ColumnInfo>();
    for (ColumnInfo row : rows) {
      if (select.whereClause == null || table.equals("dual") || matches(select.whereClause, row, params)) {
        matching.add(row);
      }
    }
    sort(matching, select.orderByItems);
    int offset = Math.max(0, select.offset);
    int limit = select.limit >= 0 ? select.limit : select.top;
    int end = limit >= 0 ? Math.min(matching.size(), offset + limit) : matching.size();
    List<ColumnInfo> page = new ArrayList<ColumnInfo>(offset < end ? matching.subList(offset, end) : new ArrayList<ColumnInfo>());

    Hashtable<String, List<ColumnInfo>> columns = new Hashtable<String, List<ColumnInfo>>();
    columns.put(table, PlainQueryResult.columnsOfRows(connection, select.defaultTable, rows));
    return new PlainQueryResult(page, columns, command, connection);
  }

  /** The value of a "name = value" comparison of the condition's top-level AND terms, or null. */
  private static String equalityValue(Criteria where, List<Parameter> params, String... names) {
    if (where instanceof LogicalCriteria && ((LogicalCriteria) where).operator == OperatorType.And) {
      String value = equalityValue(((LogicalCriteria) where).left, params, names);
      return value != null ? value : equalityValue(((LogicalCriteria) where).right, params, names);
    }
    if (where instanceof Comparison && "=".equals(((Comparison) where).operator)) {
      Comparison c = (Comparison) where;
      for (String name : names) {
        if (c.leftFunction == null && c.function == null && name.equalsIgnoreCase(StringUtils.normalizeName(c.left.text))) {
          return valueOf(c.value, params);
        }
      }
    }
    return null;
  }

  /** Whether the row satisfies the condition. */
  private static boolean matches(Criteria where, ColumnInfo row, List<Parameter> params) throws SqlException {
    if (where instanceof LogicalCriteria) {
      LogicalCriteria l = (LogicalCriteria) where;
      boolean left = matches(l.left, row, params);
      return l.operator == OperatorType.And ? left && matches(l.right, row, params) : left || matches(l.right, row, params);
    }
    Comparison c = (Comparison) where;
    if (c.leftFunction != null || c.function != null) {
      throw new SqlException("SchemaType", Messages.format("Functions are not supported in conditions on system tables."));
    }
    String actual = row.getValue(StringUtils.normalizeName(c.left.text));
    String op = c.operator.toUpperCase();
    switch (op) {
      case "IS":
        return actual == null;
      case "IS NOT":
        return actual != null;
      case "IN":
      case "NOT IN":
        boolean found = false;
        ValueList list = (ValueList) c.value;
        for (int i = 0; i < list.size() && !found; i++) {
          found = compare(actual, valueOf(list.get(i), params)) == 0;
        }
        return op.equals("IN") == found;
      case "LIKE":
      case "NOT LIKE":
        String pattern = valueOf(c.value, params);
        boolean like = actual != null && pattern != null && like(actual, pattern, c.escape);
        return op.equals("LIKE") == like;
      default:
        String expected = valueOf(c.value, params);
        if (actual == null || expected == null) {
          return false;
        }
        int cmp = compare(actual, expected);
        switch (op) {
          case "=":
            return cmp == 0;
          case "!=":
          case "<>":
            return cmp != 0;
          case "<":
            return cmp < 0;
          case ">":
            return cmp > 0;
          case "<=":
            return cmp <= 0;
          case ">=":
            return cmp >= 0;
          default:
            throw new SqlException("SchemaType", Messages.format("The operator {0} is not supported on system tables.", c.operator));
        }
    }
  }

  /** A literal's text, or a parameter's value (@name, or @n for the n-th ? marker); NULL is null. */
  private static String valueOf(Token token, List<Parameter> params) {
    if (token == null || token.type == TokenType.Null) {
      return null;
    }
    if (token.isParameter() && params != null) {
      String name = token.text.substring(1);
      for (int i = 0; i < params.size(); i++) {
        Parameter p = params.get(i);
        String pname = p.name == null ? "" : p.name.startsWith("@") ? p.name.substring(1) : p.name;
        if (pname.equalsIgnoreCase(name) || (pname.isEmpty() && name.equals(String.valueOf(i + 1)))) {
          return p.value == null ? null : StringUtils.toText(p.value);
        }
      }
    }
    return token.text;
  }

  /** Numbers compare by value, other text without regard to case; null sorts first. */
  private static int compare(String a, String b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    try {
      return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
    } catch (NumberFormatException e) {
      return a.compareToIgnoreCase(b);
    }
  }

  /** SQL LIKE: % any run, _ one character, the escape character makes the next one literal; case is ignored. */
  private static boolean like(String value, String pattern, String escape) {
    StringBuilder regex = new StringBuilder();
    char esc = escape == null || escape.isEmpty() ? 0 : escape.charAt(0);
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      if (esc != 0 && ch == esc && i + 1 < pattern.length()) {
        regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (ch == '%') {
        regex.append(".*");
      } else if (ch == '_') {
        regex.append('.');
      } else {
        regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
      }
    }
    return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
        .matcher(value).matches();
  }

  /** Sorts the rows by the ORDER BY columns. */
  private static void sort(List<ColumnInfo> rows, List<OrderItem> order) {
    if (order == null || order.isEmpty()) {
      return;
    }
    Collections.sort(rows, (x, y) -> {
      for (OrderItem item : order) {
        String name = StringUtils.normalizeName(item.columnName != null ? item.columnName : item.expression.text);
        int cmp = compare(x.getValue(name), y.getValue(name));
        if (cmp != 0) {
          return item.order == OrderItem.SortOrder.Desc ? -cmp : cmp;
        }
      }
      return 0;
    });
  }
}
