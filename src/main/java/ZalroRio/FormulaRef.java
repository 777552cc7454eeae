package ZalroRio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * A formula column of a query bound to the connection's functions: the function call, computed
 * for each row (CachedResultSet reads the column through it), and its description (Formula;
 * a LengthFormula for CAST with a size). The call's arguments are the row's columns, constants,
 * literals and nested calls. Aggregates (COUNT, SUM...) describe their result but are computed
 * by the engine that runs the query, not row by row.
 */
public class FormulaRef {
  private static final String[] AGGREGATES = { "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX" };

  private final FunctionCall call;
  private final FunctionRegistry registry;
  private final List<ColumnInfo> columns;
  private final Formula formula;

  private FormulaRef(FunctionCall call, FunctionRegistry registry, List<ColumnInfo> columns, Formula formula) {
    this.call = call;
    this.registry = registry;
    this.columns = columns;
    this.formula = formula;
  }

  /**
   * Binds the call. table is the query's table and columns its column rows (may be null): they
   * give the type of MIN and MAX, and the names the rows store the argument columns under.
   */
  public static FormulaRef create(FunctionCall call, FunctionRegistry registry, String table, List<ColumnInfo> columns)
      throws CacheException {
    String name = call.name.toUpperCase();
    Formula formula;
    if (name.equals("CAST") && call.params.size() == 4) {
      LengthFormula sized = new LengthFormula();
      sized.dataType = castType(((Token) call.params.get(1)).text);
      sized.length = Integer.parseInt(((Token) call.params.get(2)).text);
      sized.scale = Integer.parseInt(((Token) call.params.get(3)).text);
      formula = sized;
    } else {
      formula = new Formula();
      formula.dataType = resultType(name, call, registry, columns);
    }
    formula.functionName = name;
    formula.expression = call.toSql(Replacement.DEFAULT);
    return new FormulaRef(call, registry, columns, formula);
  }

  public Formula getFormula() {
    return formula;
  }

  /** The formula's value for the row. */
  public String evaluate(ColumnInfo row) throws SqlException {
    return evaluate(call, row);
  }

  private String evaluate(FunctionCall f, ColumnInfo row) throws SqlException {
    String name = f.name.toUpperCase();
    if (isAggregate(name)) {
      throw new SqlException("Formula", Messages.format("The aggregate {0} is not computed row by row.", name));
    }
    if (name.equals("CAST") && f.params.size() == 4) {
      String value = argument(f.params.get(0), row);
      return cast(value, castType(((Token) f.params.get(1)).text),
          Integer.parseInt(((Token) f.params.get(2)).text), Integer.parseInt(((Token) f.params.get(3)).text));
    }
    SqlFunction function = registry == null ? null : registry.get(name);
    if (function == null) {
      throw new SqlException("Formula", Messages.format("The function {0} is not supported.", f.name));
    }
    String[] args = new String[f.params.size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = argument(f.params.get(i), row);
    }
    return function.evaluate(args);
  }

  /** An argument's value: a nested call, a constant, the row's column, or a literal (NULL is null). */
  private String argument(Object param, ColumnInfo row) throws SqlException {
    if (param instanceof FunctionCall) {
      return evaluate((FunctionCall) param, row);
    }
    if (param instanceof Column) {
      Column column = (Column) param;
      if (column.kind == ColumnKind.Constant) {
        return column.value == null ? null : column.value.text;
      }
      return row == null ? null : row.getValue(storedName(StringUtils.normalizeName(column.name)));
    }
    Token token = (Token) param;
    return token.type == TokenType.Null ? null : token.text;
  }

  /** The name the rows store the column under: its internal name when the table declares one. */
  private String storedName(String name) {
    if (columns != null) {
      for (ColumnInfo column : columns) {
        if (name.equalsIgnoreCase(MetadataRows.getColumnName(column))) {
          String internal = column.getValue("InternalColumnName");
          return StringUtils.isNullOrEmpty(internal) ? name : internal;
        }
      }
    }
    return name;
  }

  private static boolean isAggregate(String name) {
    for (String aggregate : AGGREGATES) {
      if (aggregate.equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The result type: COUNT gives int, SUM and AVG double, MIN and MAX their column's type; a
   * function gives the type its description declares for its output; string otherwise.
   */
  private static String resultType(String name, FunctionCall call, FunctionRegistry registry, List<ColumnInfo> columns)
      throws CacheException {
    if (name.startsWith("COUNT")) {
      return "int";
    }
    if (name.equals("SUM") || name.equals("AVG")) {
      return "double";
    }
    if ((name.equals("MIN") || name.equals("MAX")) && call.params.size() == 1 && call.params.get(0) instanceof Column
        && columns != null) {
      String arg = StringUtils.normalizeName(((Column) call.params.get(0)).name);
      for (ColumnInfo column : columns) {
        if (arg.equalsIgnoreCase(MetadataRows.getColumnName(column)) && column.getValue("TYPE_NAME") != null) {
          return column.getValue("TYPE_NAME");
        }
      }
      return "string";
    }
    SqlFunction function = registry == null ? null : registry.get(name);
    if (function != null) {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("<output[^>]*xs:type\\s*=\\s*['\"](\\w+)['\"]")
          .matcher(function.describe());
      if (m.find()) {
        return m.group(1);
      }
    }
    return "string";
  }

  /** The script type name of a CAST target type (VARCHAR, INT, DECIMAL...). */
  private static String castType(String type) {
    switch (type.toUpperCase()) {
      case "INT":
      case "INTEGER":
      case "SMALLINT":
      case "TINYINT":
        return "int";
      case "BIGINT":
        return "long";
      case "DECIMAL":
      case "NUMERIC":
        return "decimal";
      case "FLOAT":
      case "DOUBLE":
      case "REAL":
        return "double";
      case "BIT":
      case "BOOL":
      case "BOOLEAN":
        return "bool";
      case "DATE":
        return "date";
      case "DATETIME":
      case "TIMESTAMP":
        return "datetime";
      case "TIME":
        return "time";
      default:
        return "string";
    }
  }

  /** The value converted to the CAST type: integers lose their fraction, decimals are rounded to the scale, text is cut to the length. */
  private static String cast(String value, String type, int length, int scale) throws SqlException {
    if (value == null) {
      return null;
    }
    try {
      switch (type) {
        case "int":
        case "long":
          return new BigDecimal(value.trim()).setScale(0, RoundingMode.DOWN).toPlainString();
        case "decimal":
        case "double":
          BigDecimal number = new BigDecimal(value.trim());
          return (scale >= 0 ? number.setScale(scale, RoundingMode.HALF_UP) : number).toPlainString();
        case "bool":
          return String.valueOf(ValueConverter.toBoolean(value));
        case "string":
          return length > 0 && value.length() > length ? value.substring(0, length) : value;
        default:
          return value;
      }
    } catch (NumberFormatException e) {
      throw new SqlException("CAST", Messages.format("Cannot convert [{0}] to {1}.", value, type));
    }
  }
}
