package ZalroRio;

import java.util.ArrayList;

/**
 * SELECT [DISTINCT] [TOP n] columns [INTO t] [FROM [schema.]table [[AS] alias]
 * [[INNER | LEFT [OUTER] | RIGHT [OUTER] | FULL [OUTER] | CROSS] JOIN table [[AS] alias] [ON condition]]...]
 * [WHERE condition] [GROUP BY names] [HAVING condition] [ORDER BY items [ASC | DESC]]
 * [LIMIT n [OFFSET m] | LIMIT m, n] [OFFSET m].
 *
 * The table is in defaultTable (schemaName holds a schema prefix), its alias in tableAlias and
 * aliasMap (alias to table, for the joined tables too).
 */
public class SelectStatement extends SqlSelect {
  public int offset = -1;
  public String tableAlias;
  public ArrayList<Token> groupBy = new ArrayList<Token>();
  /** The function of a SELECT of one function call and no table (SELECT DATABASE()). */
  public String functionName;

  public SelectStatement() {
  }

  /** Parses the statement; the reader is on the SELECT keyword. */
  public SelectStatement(TokenReader reader) throws Exception {
    parse(reader);
  }

  private void parse(TokenReader st) throws Exception {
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

    Token tok = st.current();
    if (tok.isKeyword("GROUP")) {
      st.expectKeyword("BY");
      this.grouped = true;
      do {
        Token item = st.next();
        if (item.type != TokenType.Identifier && item.type != TokenType.Number) {
          throw st.error(Messages.format("Expected column name in GROUP BY. Found: '{0}'.", item.isEnd() ? "end of statement" : item.text));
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
    if (!tok.isEnd()) {
      throw st.error(Messages.format("Syntax error near [{0}].", tok.text));
    }
    if (this.defaultTable.length() == 0 && this.columns.size() == 1 && this.columns.get(0) instanceof FunctionCall) {
      this.functionName = this.columns.get(0).name;
    }
  }

  /** FROM table [alias] and its joins; the reader is on FROM and stops on the last token read. */
  private void parseFrom(TokenReader st) throws Exception {
    Token table = NameUtils.readTableName(st, "FROM");
    this.statementToken = table;
    int dot = table.text.lastIndexOf('.');
    if (dot > 0 && !table.text.endsWith(".")) {
      this.schemaName = table.text.substring(0, dot);
      this.defaultTable = table.text.substring(dot + 1);
    } else {
      this.defaultTable = table.text;
    }
    this.tokenMap.put(this.defaultTable, table);
    this.tableAlias = readAlias(st);
    if (this.tableAlias != null) {
      this.aliasMap.put(this.tableAlias, this.defaultTable);
      this.translations.put(this.tableAlias, this.defaultTable);
    }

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
      st.expectKeyword("JOIN");
      Token joined = NameUtils.readTableName(st, "JOIN");
      Join join = new Join(joined.text, null);
      join.type = type;
      this.tokenMap.put(joined.text, joined);
      join.alias = readAlias(st);
      if (join.alias != null) {
        this.aliasMap.put(join.alias, joined.text);
        this.translations.put(join.alias, joined.text);
      }
      if (!type.equals("CROSS")) {
        st.expectKeyword("ON");
        join.condition = parseCriteria(st);
      }
      this.joins.add(join);
    }
  }

  private static String readAlias(TokenReader st) throws Exception {
    Token tok = st.peek();
    if (tok.isKeyword("AS")) {
      st.next();
      Token alias = st.next();
      if (alias.type != TokenType.Identifier) {
        throw st.error(Messages.format("Expected alias after AS. Found: '{0}'.", alias.isEnd() ? "end of statement" : alias.text));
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
      throw st.error(Messages.format("Expected column name in ORDER BY. Found: '{0}'.", tok.isEnd() ? "end of statement" : tok.text));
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
    if (this.defaultTable.length() > 0) {
      String table = this.schemaName.length() > 0 ? this.schemaName + "." + this.defaultTable : this.defaultTable;
      sql.append(" FROM ").append(crepl.translate(table));
      if (this.tableAlias != null) {
        sql.append(" AS ").append(crepl.quoteIdentifier(this.tableAlias));
      }
    }
    for (Join join : this.joins) {
      sql.append(' ').append(join.toSql(crepl));
    }
    if (this.whereClause != null) {
      sql.append(" WHERE ");
      appendWhereClause(sql, crepl);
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
