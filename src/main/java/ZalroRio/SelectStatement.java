package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT [DISTINCT] [TOP n] columns [INTO t] [FROM [schema.]table [[AS] alias]
 * [[INNER | LEFT [OUTER] | RIGHT [OUTER] | FULL [OUTER] | CROSS] JOIN table [[AS] alias] [ON condition]]...]
 * [WHERE condition] [GROUP BY names] [HAVING condition] [ORDER BY items [ASC | DESC]]
 * [LIMIT n [OFFSET m] | LIMIT m, n] [OFFSET m].
 *
 * The table is in defaultTable (schemaName holds a schema prefix), its alias in tableAlias.
 * aliasMap and translations map every name a column may be prefixed with to its table: each
 * alias, and each table that has none (Products -> Products), for the joined tables too.
 *
 * The driver's own forms: FROM table#Last reads the rows the last command on the table
 * returned (useLastResult); FROM TABLE(name) reads the table of the driver's local store
 * (localTable); FROM (query) [alias] with SELECT * [LIMIT n] [OFFSET m] around it is run as the
 * inner query with the limits merged (rewrittenQuery). The WHERE conditions that name no
 * column (1 = 0, F() IS NULL) are taken out of whereClause into condition, which the driver
 * decides itself; the statement prints them back first in its WHERE.
 */
public class SelectStatement extends SqlSelect {
  public int offset = -1;
  public String tableAlias;
  public ArrayList<Token> groupBy = new ArrayList<Token>();
  /** The function of a SELECT of one function call and no table (SELECT DATABASE()). */
  public String functionName;
  /** The WHERE conditions that name no column, ANDed (see Criteria.evaluate); null when none. */
  public Criteria condition;
  /** The select list's formula (FunctionCall) and constant columns: the query's variables. */
  public ArrayList<Column> declarations = new ArrayList<Column>();
  /** The query run instead of this one (FROM (query) flattened), or null. */
  public String rewrittenQuery;
  /** FROM table#Last: the rows the last command on the table returned, not a new fetch. */
  public boolean useLastResult = false;
  /** FROM TABLE(name): the table of the driver's local store, not of the data source. */
  public boolean localTable = false;
  /** The query of FROM (query), or null. */
  public SelectStatement derived;
  private static final String LAST_SUFFIX = "#Last";

  public SelectStatement() {
  }

  /** Parses the statement; the reader is on the SELECT keyword. */
  public SelectStatement(TokenReader reader) throws Exception {
    parse(reader, false);
  }

  /** A query inside parentheses: it ends at the closing ')', which is the reader's current token then. */
  private SelectStatement(TokenReader reader, boolean nested) throws Exception {
    parse(reader, nested);
  }

  private void parse(TokenReader st, boolean nested) throws Exception {
    if (st.peek().isKeyword("DISTINCT")) {
      st.next();
      this.distinct = true;
    } else if (st.peek().isKeyword("ALL")) {
      st.next();
    }
    if (st.peek().isKeyword("TOP")) {
      st.next();
      this.top = NameUtils.readCount(st, "TOP");
      if (!this.distinct && st.peek().isKeyword("DISTINCT")) {
        st.next();
        this.distinct = true;
      }
    }
    if (st.peek().isEnd()) {
      throw st.error(Messages.format("Expected column name after SELECT, but statement ended prematurely."));
    }
    parseColumns(st, "FROM");
    if (st.current().isKeyword("FROM")) {
      parseFrom(st);
    }
    parseWhereClause(st, false);
    splitCondition();

    Token tok = st.current();
    if (tok.isKeyword("GROUP")) {
      st.expectKeyword("BY");
      this.grouped = true;
      do {
        Token item = st.next();
        if (item.type != TokenType.Identifier && item.type != TokenType.Number) {
          throw st.error(Messages.format("Expected column name in GROUP BY. Found: '{0}'.", TokenReader.describe(item)));
        }
        this.groupBy.add(item);
        tok = st.next();
      } while (tok.isSymbol(","));
    }
    if (tok.isKeyword("HAVING")) {
      this.havingClause = parseCriteria(st);
      tok = st.next();
    }
    if (tok.isKeyword("ORDER")) {
      st.expectKeyword("BY");
      do {
        this.orderByItems.add(parseOrderItem(st));
        tok = st.next();
      } while (tok.isSymbol(","));
    }
    if (tok.isKeyword("LIMIT")) {
      int count = NameUtils.readCount(st, "LIMIT");
      if (st.peek().isSymbol(",")) {
        st.next();
        this.offset = count;
        count = NameUtils.readCount(st, "LIMIT");
      }
      this.limit = count;
      tok = st.next();
    }
    if (tok.isKeyword("OFFSET")) {
      this.offset = NameUtils.readCount(st, "OFFSET");
      tok = st.next();
    }
    while (tok.type == TokenType.Comment) {
      this.comments.add(tok.text);
      tok = st.next();
    }
    if (!tok.isEnd() && !(nested && tok.isSymbol(")"))) {
      throw st.error(Messages.format("Syntax error near [{0}].", tok.text));
    }
    for (Column column : this.columns) {
      if (column instanceof FunctionCall || column.kind == ColumnKind.Constant) {
        this.declarations.add(column);
      }
    }
    if (this.derived != null) {
      flatten(st);
    }
    if (this.defaultTable.length() == 0 && this.columns.size() == 1 && this.columns.get(0) instanceof FunctionCall) {
      this.functionName = this.columns.get(0).name;
    }
  }

  /** FROM table [alias] and its joins; the reader is on FROM and stops on the last token read. */
  private void parseFrom(TokenReader st) throws Exception {
    if (st.peek().isSymbol("(")) {
      parseDerived(st);
      return;
    }
    Token table = NameUtils.readTableName(st, "FROM");
    if (table.isKeyword("TABLE") && st.peek().isSymbol("(")) {
      st.next();
      table = NameUtils.readTableName(st, "TABLE(");
      st.expectToken(")");
      this.localTable = true;
    }
    this.statementToken = table;
    int dot = table.text.lastIndexOf('.');
    if (dot > 0 && !table.text.endsWith(".")) {
      this.schemaName = table.text.substring(0, dot);
      this.defaultTable = table.text.substring(dot + 1);
    } else {
      this.defaultTable = table.text;
    }
    String name = this.defaultTable;
    if (!this.localTable && name.length() > LAST_SUFFIX.length() && name.toLowerCase().endsWith(LAST_SUFFIX.toLowerCase())) {
      this.defaultTable = name.substring(0, name.length() - LAST_SUFFIX.length());
      this.useLastResult = true;
    }
    this.tokenMap.put(this.defaultTable, table);
    this.tableAlias = readAlias(st);
    addAlias(this.tableAlias, this.defaultTable);

    while (true) {
      Token tok = st.peek();
      String type;
      if (tok.isKeyword("JOIN")) {
        type = "INNER";
      } else if (tok.isKeyword("INNER") || tok.isKeyword("LEFT") || tok.isKeyword("RIGHT")
          || tok.isKeyword("FULL") || tok.isKeyword("CROSS")) {
        type = tok.text.toUpperCase();
        st.next();
        if (st.peek().isKeyword("OUTER") && !type.equals("INNER") && !type.equals("CROSS")) {
          st.next();
        }
      } else {
        return;
      }
      this.extraTokens.add(tok);
      st.expectKeyword("JOIN");
      Token joined = NameUtils.readTableName(st, "JOIN");
      Join join = new Join(joined.text, null);
      join.type = type;
      this.tokenMap.put(joined.text, joined);
      join.alias = readAlias(st);
      addAlias(join.alias, joined.text);
      if (!type.equals("CROSS")) {
        st.expectKeyword("ON");
        join.condition = parseCriteria(st);
      }
      this.joins.add(join);
    }
  }

  /** The table under its alias, or under its own name when it has none. */
  private void addAlias(String alias, String table) {
    String key = alias != null ? alias : table;
    this.aliasMap.put(key, table);
    this.translations.put(key, table);
  }

  /** FROM (SELECT ...) [[AS] alias]; the reader is on FROM. */
  private void parseDerived(TokenReader st) throws Exception {
    st.next();
    st.expectKeyword("SELECT");
    SelectStatement inner = new SelectStatement(st, true);
    if (!st.current().isSymbol(")")) {
      throw st.error(Messages.format("Expected ')' after the query in FROM, but statement ended prematurely."));
    }
    this.derived = inner;
    this.tokenMap.putAll(inner.tokenMap);
    this.defaultTable = inner.defaultTable;
    this.schemaName = inner.schemaName;
    this.tableAlias = readAlias(st);
    if (this.tableAlias != null) {
      addAlias(this.tableAlias, this.defaultTable);
    }
  }

  /**
   * SELECT * FROM (query) [alias] [LIMIT n] [OFFSET m] is the inner query with the outer rows
   * window applied to its own (its TOP is a LIMIT): rewrittenQuery. Any other outer query is not
   * supported.
   */
  private void flatten(TokenReader st) throws Exception {
    String star = this.columns.size() == 1 ? this.columns.get(0).name : "";
    boolean all = star.equals("*") || (this.tableAlias != null && star.equalsIgnoreCase(this.tableAlias + ".*"));
    if (!all || this.whereClause != null || this.condition != null || this.joins.size() > 0 || this.groupBy.size() > 0
        || this.havingClause != null || this.orderByItems.size() > 0 || this.distinct || this.intoTable != null) {
      throw st.error(Messages.format("A query in FROM is supported only as SELECT * FROM (query) [alias] [LIMIT n] [OFFSET m]."));
    }
    SelectStatement flat = (SelectStatement) this.derived.copy();
    int innerLimit = flat.limit >= 0 ? flat.limit : flat.top;
    int outerLimit = this.limit >= 0 ? this.limit : this.top;
    int outerOffset = Math.max(this.offset, 0);
    int limit = innerLimit < 0 ? -1 : Math.max(innerLimit - outerOffset, 0);
    if (outerLimit >= 0) {
      limit = limit < 0 ? outerLimit : Math.min(limit, outerLimit);
    }
    if (flat.offset >= 0 || this.offset >= 0) {
      flat.offset = Math.max(flat.offset, 0) + outerOffset;
    }
    flat.top = -1;
    flat.limit = limit;
    this.rewrittenQuery = flat.buildSql(Replacement.DEFAULT);
  }

  /** Moves the top-level AND conditions of the WHERE clause that name no column into condition. */
  private void splitCondition() {
    List<Criteria> parts = new ArrayList<Criteria>();
    conjuncts(this.whereClause, parts);
    Criteria rest = null;
    for (Criteria part : parts) {
      if (part.isConstant()) {
        this.condition = and(this.condition, part);
      } else {
        rest = and(rest, part);
      }
    }
    this.whereClause = rest;
  }

  private static void conjuncts(Criteria criteria, List<Criteria> parts) {
    if (criteria instanceof LogicalCriteria && ((LogicalCriteria) criteria).operator == OperatorType.And) {
      conjuncts(((LogicalCriteria) criteria).left, parts);
      conjuncts(((LogicalCriteria) criteria).right, parts);
    } else if (criteria != null) {
      parts.add(criteria);
    }
  }

  private static Criteria and(Criteria left, Criteria right) {
    return left == null ? right : right == null ? left : new LogicalCriteria(OperatorType.And, left, right);
  }

  private static String readAlias(TokenReader st) throws Exception {
    Token tok = st.peek();
    if (tok.isKeyword("AS")) {
      st.next();
      Token alias = st.next();
      if (alias.type != TokenType.Identifier) {
        throw st.error(Messages.format("Expected alias after AS. Found: '{0}'.", TokenReader.describe(alias)));
      }
      return alias.text;
    }
    if (tok.type == TokenType.Identifier && (tok.quoted || !NameUtils.isClauseKeyword(tok.text))) {
      st.next();
      return tok.text;
    }
    return null;
  }

  private OrderItem parseOrderItem(TokenReader st) throws Exception {
    Token tok = st.next();
    if (tok.type != TokenType.Identifier && tok.type != TokenType.Number) {
      throw st.error(Messages.format("Expected column name in ORDER BY. Found: '{0}'.", TokenReader.describe(tok)));
    }
    FunctionCall function = null;
    if (tok.type == TokenType.Identifier && st.peek().isSymbol("(")) {
      Column[] holder = new Column[1];
      parseColumnName(st, true, null, holder);
      function = (FunctionCall) holder[0];
    }
    OrderItem.SortOrder order = OrderItem.SortOrder.Asc;
    if (st.peek().isKeyword("DESC")) {
      st.next();
      order = OrderItem.SortOrder.Desc;
    } else if (st.peek().isKeyword("ASC")) {
      st.next();
    }
    OrderItem item = new OrderItem(tok, order);
    item.function = function;
    return item;
  }

  /** A SELECT of one function call and no table, e.g. SELECT DATABASE(). */
  public boolean isFunctionSelect() {
    return this.functionName != null;
  }

  @Override
  protected SqlSelect newInstance() {
    return new SelectStatement();
  }

  @Override
  public SqlSelect copy() {
    SelectStatement copy = (SelectStatement) super.copy();
    copy.joins = new ArrayList<Join>();
    for (Join join : this.joins) {
      copy.joins.add(join.copy());
    }
    copy.havingClause = this.havingClause == null ? null : this.havingClause.copy();
    copy.statementToken = this.statementToken;
    copy.intoTable = this.intoTable;
    copy.offset = this.offset;
    copy.tableAlias = this.tableAlias;
    copy.groupBy = new ArrayList<Token>(this.groupBy);
    copy.functionName = this.functionName;
    copy.condition = this.condition == null ? null : this.condition.copy();
    for (Column column : copy.columns) {
      if (column instanceof FunctionCall || column.kind == ColumnKind.Constant) {
        copy.declarations.add(column);
      }
    }
    copy.rewrittenQuery = this.rewrittenQuery;
    copy.useLastResult = this.useLastResult;
    copy.localTable = this.localTable;
    copy.derived = this.derived == null ? null : (SelectStatement) this.derived.copy();
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("SELECT ");
    if (this.distinct) {
      sql.append("DISTINCT ");
    }
    if (this.top >= 0) {
      sql.append("TOP ").append(this.top).append(' ');
    }
    appendColumns(sql, crepl);
    if (this.intoTable != null) {
      sql.append(" INTO ").append(crepl.translate(this.intoTable));
    }
    if (this.derived != null) {
      sql.append(" FROM (").append(this.derived.buildSql(crepl)).append(')');
      if (this.tableAlias != null) {
        sql.append(" AS ").append(crepl.quoteIdentifier(this.tableAlias));
      }
    } else if (this.defaultTable.length() > 0) {
      String table = this.schemaName.length() > 0 ? this.schemaName + "." + this.defaultTable : this.defaultTable;
      table = crepl.translate(this.useLastResult ? table + LAST_SUFFIX : table);
      sql.append(" FROM ").append(this.localTable ? "TABLE(" + table + ")" : table);
      if (this.tableAlias != null) {
        sql.append(" AS ").append(crepl.quoteIdentifier(this.tableAlias));
      }
    }
    for (Join join : this.joins) {
      sql.append(' ').append(join.toSql(crepl));
    }
    Criteria where = and(this.condition, this.whereClause);
    if (where != null) {
      sql.append(" WHERE ");
      where.appendSql(sql, crepl);
    }
    if (this.groupBy.size() > 0) {
      sql.append(" GROUP BY ");
      for (int i = 0; i < this.groupBy.size(); i++) {
        sql.append(i > 0 ? ", " : "").append(this.groupBy.get(i).toSql(crepl));
      }
    }
    if (this.havingClause != null) {
      sql.append(" HAVING ");
      this.havingClause.appendSql(sql, crepl);
    }
    if (this.orderByItems.size() > 0) {
      sql.append(" ORDER BY ");
      for (int i = 0; i < this.orderByItems.size(); i++) {
        sql.append(i > 0 ? ", " : "").append(this.orderByItems.get(i).toSql(crepl));
      }
    }
    if (this.limit >= 0) {
      sql.append(" LIMIT ").append(this.limit);
    }
    if (this.offset >= 0) {
      sql.append(" OFFSET ").append(this.offset);
    }
    return sql.toString();
  }
}
