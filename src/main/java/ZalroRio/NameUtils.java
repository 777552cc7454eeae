package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL command: parse(sql) classifies the statement by its first keywords, parses it
 * into its statement class (statement) and keeps the text. The getters give the statement when
 * it is of their kind, otherwise null.
 *
 * parse(sql) keeps a syntax error in getError() (the command's kind is still known from its
 * first keyword); parse(sql, true) throws it. An INSERT with several rows
 * (VALUES (...), (...)) gives one InsertStatement2 per row in getBatch(); statement is the first.
 *
 * The kinds the driver's executor tells apart: getNoOp (statements with nothing to do at a data
 * source: BEGIN, COMMIT, LOCK TABLES, GRANT... and SET, USE), getPassthrough (EXEC/CALL: run by
 * the data source only), getMetadata (a SELECT from the driver's catalog tables asys_tables,
 * asys_tablecolumns, asys_procedures, asys_procedureparameters, asys_constraints,
 * asys_constraintcolumns), getFromTable (SELECT ... FROM TABLE(name): a table of the local
 * store), getLastResults (SELECT ... FROM table#Last), getSchemaOnly (CACHE ... SCHEMA ONLY),
 * getSchemaQuery (DESCRIBE table), getInfoQuery (SHOW ...), getTableDefinition (CREATE TABLE's
 * columns) and getRewrittenQuery (SELECT * FROM (query) flattened).
 */
public class NameUtils {
  public enum CommandKind {
    UNKNOWN,
    SELECT,
    INSERT,
    UPSERT,
    UPDATE,
    DELETE,
    EXEC,
    CREATE,
    DROP,
    TRUNCATE,
    CACHE,
    REPLICATE,
    GETDELETED,
    DIRECTIVE,
    SHOW,
    SET,
    USE,
    DESCRIBE,
    VARIABLE,
    KEYWORD
  }

  /** The words that end a list or start a clause, never taken as a table name or an alias. */
  private static final String[] CLAUSE_KEYWORDS = { "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "HAVING",
      "LIMIT", "OFFSET", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "ON", "UNION", "INTO",
      "VALUES", "SET", "BY" };

  /** The statements accepted by keyword alone (see KeywordStatement); two-word ones first. */
  private static final String[] KEYWORDS = { "CREATE USER", "DROP USER", "ALTER USER", "START TRANSACTION",
      "LOCK TABLES", "UNLOCK TABLES", "GRANT", "REVOKE", "BEGIN", "COMMIT", "ROLLBACK", "FLUSH", "KILL" };

  public SqlSelect statement;
  private final String text;
  private CommandKind type = CommandKind.UNKNOWN;
  private SqlException error;
  private final List<SqlSelect> batch = new ArrayList<SqlSelect>();

  private NameUtils(String text) {
    this.text = text;
  }

  /** Parses a statement; a syntax error is kept in getError(). */
  public static NameUtils parse(String sql) {
    return parse(sql, false);
  }

  /** Parses a statement; with strict, a syntax error is thrown. */
  public static NameUtils parse(String sql, boolean strict) {
    NameUtils command = new NameUtils(sql);
    TokenReader reader = new TokenReader(sql);
    try {
      command.parseStatement(reader);
    } catch (SqlException e) {
      command.statement = null;
      command.batch.clear();
      command.error = e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      command.statement = null;
      command.batch.clear();
      command.error = new SqlException("SqlException", ErrorCodeException.messageOf(e));
    }
    if (strict && command.error != null) {
      throw command.error;
    }
    return command;
  }

  private void parseStatement(TokenReader reader) throws Exception {
    Token first = reader.next();
    while (first.type == TokenType.Comment) {
      first = reader.next();
    }
    if (first.isEnd()) {
      throw reader.error(Messages.format("The statement is empty."));
    }
    String word = first.type == TokenType.Identifier && !first.quoted ? first.text.toUpperCase() : "";
    for (String keyword : KEYWORDS) {
      String[] words = keyword.split(" ");
      if (word.equals(words[0]) && (words.length == 1 || reader.peek().isKeyword(words[1]))) {
        if (words.length > 1) {
          reader.next();
        }
        this.type = CommandKind.KEYWORD;
        setStatement(new KeywordStatement(reader, keyword));
        return;
      }
    }
    switch (word) {
      case "SELECT":
        this.type = CommandKind.SELECT;
        if (isVariableSelect(reader)) {
          this.type = CommandKind.VARIABLE;
          setStatement(new VariableSelect(reader));
        } else {
          setStatement(new SelectStatement(reader));
        }
        break;
      case "INSERT":
      case "UPSERT":
        this.type = word.equals("INSERT") ? CommandKind.INSERT : CommandKind.UPSERT;
        parseInsert(reader, word);
        break;
      case "UPDATE":
        this.type = CommandKind.UPDATE;
        setStatement(new UpdateStatement(reader));
        break;
      case "DELETE":
        this.type = CommandKind.DELETE;
        setStatement(new DeleteStatement(reader));
        break;
      case "EXEC":
      case "EXECUTE":
      case "CALL":
        this.type = CommandKind.EXEC;
        setStatement(new ShowStatement(reader));
        break;
      case "CREATE":
        this.type = CommandKind.CREATE;
        setStatement(new CreateTableInfo(reader));
        break;
      case "DROP":
        this.type = CommandKind.DROP;
        setStatement(new DropTableInfo(reader));
        break;
      case "TRUNCATE":
        this.type = CommandKind.TRUNCATE;
        setStatement(new TruncateStatement(reader));
        break;
      case "CACHE":
        this.type = CommandKind.CACHE;
        setStatement(new CacheStatement(reader));
        break;
      case "REPLICATE":
        this.type = CommandKind.REPLICATE;
        setStatement(new ReplicateStatement(reader));
        break;
      case "GETDELETED":
        this.type = CommandKind.GETDELETED;
        setStatement(new SelectSpec(reader));
        break;
      case "RESET":
        this.type = CommandKind.DIRECTIVE;
        setStatement(new CacheDirective(reader));
        checkEnd(reader, reader.next());
        break;
      case "SHOW":
        this.type = CommandKind.SHOW;
        setStatement(new QueryStatement(reader));
        break;
      case "SET":
        this.type = CommandKind.SET;
        setStatement(new SetStatement(reader));
        break;
      case "USE":
        this.type = CommandKind.USE;
        setStatement(new UseStatement(reader));
        break;
      case "DESCRIBE":
      case "DESC":
      case "EXPLAIN":
        this.type = CommandKind.DESCRIBE;
        setStatement(new SpecialStatement(reader));
        break;
      default:
        throw reader.error(Messages.format("The SQL statement is not supported: [{0}].", first.text));
    }
  }

  private void setStatement(SqlSelect statement) {
    this.statement = statement;
    this.batch.add(statement);
  }

  /** SELECT @@variable or @variable alone (no second column): the reader stays on SELECT. */
  private static boolean isVariableSelect(TokenReader reader) {
    Token tok = reader.peek();
    if (tok.type != TokenType.Identifier || tok.quoted || !tok.text.startsWith("@")) {
      return false;
    }
    reader.next();
    boolean single = !reader.peek().isSymbol(",");
    reader.pushBack();
    return single;
  }

  /** INSERT INTO ... VALUES (...) [, (...)]...: the first row is InsertStatement2's, each further row a copy. */
  private void parseInsert(TokenReader reader, String keyword) throws Exception {
    InsertStatement2 first = new InsertStatement2(reader);
    first.keyword = keyword;
    setStatement(first);
    while (first.getSelectQuery() == null && !first.distinct && reader.peek().isSymbol(",")) {
      reader.next();
      InsertStatement2 row = (InsertStatement2) first.copy();
      row.keyword = keyword;
      row.statementToken = first.statementToken;
      reader.expectToken("(");
      for (int i = 0; i < row.columns.size(); i++) {
        if (i > 0) {
          Token separator = reader.next();
          if (separator.isSymbol(")")) {
            throw reader.error(Messages.format("VALUE clause has fewer values than the column list."));
          }
          if (!separator.isSymbol(",")) {
            throw reader.error(Messages.format("Expected ',', found '{0}'", separator));
          }
        }
        row.columns.get(i).value = readValue(reader, first);
      }
      Token close = reader.next();
      if (close.isSymbol(",")) {
        throw reader.error(Messages.format("VALUE clause has more values than the column list."));
      }
      if (!close.isSymbol(")")) {
        throw reader.error(Messages.format("Expected ')'. Found: '{0}'.", TokenReader.describe(close)));
      }
      this.batch.add(row);
    }
    checkEnd(reader, reader.next());
  }

  public CommandKind getType() {
    return this.type;
  }

  /** The SQL text as given. */
  public String getText() {
    return this.text;
  }

  /** The SQL printed back from the parse tree, or null when the text did not parse. */
  public String getSqlText() {
    return this.statement == null ? null : toSql(Replacement.DEFAULT);
  }

  public String toSql() {
    return toSql(Replacement.DEFAULT);
  }

  /** The command printed back from its parse tree, names quoted by the replacement. */
  public String toSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder(this.statement.buildSql(crepl));
    for (int i = 1; i < this.batch.size(); i++) {
      sql.append(", (");
      List<Column> values = this.batch.get(i).columns;
      for (int j = 0; j < values.size(); j++) {
        sql.append(j > 0 ? ", " : "").append(values.get(j).value.toSql(crepl));
      }
      sql.append(')');
    }
    return sql.toString();
  }

  /** The syntax error of the text, or null. */
  public SqlException getError() {
    return this.error;
  }

  /** The parsed statements: one, or one per row of an INSERT with several rows. */
  public List<SqlSelect> getBatch() {
    return this.batch;
  }

  private <T> T as(Class<T> kind) {
    return kind.isInstance(this.statement) ? kind.cast(this.statement) : null;
  }

  public SelectStatement getSelect() {
    return as(SelectStatement.class);
  }

  public InsertStatement2 getInsert() {
    return as(InsertStatement2.class);
  }

  public UpdateStatement getUpdate() {
    return as(UpdateStatement.class);
  }

  public DeleteStatement getDelete() {
    return as(DeleteStatement.class);
  }

  public ShowStatement getProcedureCall() {
    return as(ShowStatement.class);
  }

  public boolean isProcedureCall() {
    return getProcedureCall() != null;
  }

  public CreateTableInfo getCreateTable() {
    return as(CreateTableInfo.class);
  }

  public DropTableInfo getDropTable() {
    return as(DropTableInfo.class);
  }

  public TruncateStatement getTruncate() {
    return as(TruncateStatement.class);
  }

  public CacheStatement getCache() {
    return as(CacheStatement.class);
  }

  public ReplicateStatement getReplicate() {
    return as(ReplicateStatement.class);
  }

  public SelectSpec getDeletedSelect() {
    return as(SelectSpec.class);
  }

  public CacheDirective getCacheDirective() {
    return as(CacheDirective.class);
  }

  /** A statement with nothing to do at a data source (KeywordStatement, SET, USE), or null. */
  public SqlSelect getNoOp() {
    return this.statement instanceof KeywordStatement || this.statement instanceof SetStatement
        || this.statement instanceof UseStatement ? this.statement : null;
  }

  /** A procedure call: the data source runs it as it is, and its rows are the result. */
  public ShowStatement getPassthrough() {
    return getProcedureCall();
  }

  /** The driver's catalog tables the executor fills in the cache database (CacheDatabase.createSystemTables). */
  private static final String[] CATALOG_TABLES = { "asys_tables", "asys_tablecolumns", "asys_procedures",
      "asys_procedureparameters", "asys_constraints", "asys_constraintcolumns" };

  /** A SELECT from one of the driver's catalog tables (asys_*), run on the cache database; or null. */
  public StoreQuery getMetadata() {
    SelectStatement select = getSelect();
    if (select == null || select.localTable || select.derived != null) {
      return null;
    }
    for (String table : CATALOG_TABLES) {
      if (table.equalsIgnoreCase(select.defaultTable)) {
        return new StoreQuery(select.defaultTable, select.buildSql(ANSI));
      }
    }
    return null;
  }

  /** SELECT ... FROM TABLE(name): the table read from the local store, with the store's statement; or null. */
  public StoreQuery getFromTable() {
    SelectStatement select = getSelect();
    if (select == null || !select.localTable) {
      return null;
    }
    SelectStatement plain = (SelectStatement) select.copy();
    plain.localTable = false;
    return new StoreQuery(select.defaultTable, plain.buildSql(ANSI));
  }

  /** Names in ANSI double quotes, for the statements the local store runs. */
  private static final Replacement ANSI = new Replacement("\"%s\"", "@");

  /** SELECT ... FROM table#Last: the rows the last command on the table returned; or null. */
  public SelectStatement getLastResults() {
    SelectStatement select = getSelect();
    return select != null && select.useLastResult ? select : null;
  }

  /** CACHE ... SCHEMA ONLY: the cache table is made from the source's columns, no rows are read; or null. */
  public CacheStatement getSchemaOnly() {
    CacheStatement cache = getCache();
    return cache != null && cache.forceQuery ? cache : null;
  }

  /** DESCRIBE table: the request for a table's columns; or null. */
  public SpecialStatement getSchemaQuery() {
    return as(SpecialStatement.class);
  }

  /** SHOW ...: a request for information (tables, columns, variables...); or null. */
  public QueryStatement getInfoQuery() {
    return as(QueryStatement.class);
  }

  /** The columns a CREATE TABLE defines, or null. */
  public TableDefinition getTableDefinition() {
    CreateTableInfo create = getCreateTable();
    return create == null ? null : create.definition;
  }

  /** The query to run instead of this SELECT (see SelectStatement.rewrittenQuery), or null. */
  public String getRewrittenQuery() {
    SelectStatement select = getSelect();
    return select == null ? null : select.rewrittenQuery;
  }

  /**
   * True when the SQL text is a statement that returns rows (SELECT, WITH, SHOW, DESCRIBE,
   * EXPLAIN, VALUES), whatever its dialect: only its first word is read.
   */
  public static boolean isValidText(String sql) {
    TokenReader reader = new TokenReader(sql);
    Token first = reader.next();
    while (first.type == TokenType.Comment || first.isSymbol("(")) {
      first = reader.next();
    }
    if (first.type != TokenType.Identifier || first.quoted) {
      return false;
    }
    String word = first.text.toUpperCase();
    return word.equals("SELECT") || word.equals("WITH") || word.equals("SHOW") || word.equals("DESCRIBE")
        || word.equals("DESC") || word.equals("EXPLAIN") || word.equals("VALUES");
  }

  /** The updategram the text is instead of SQL (see SyncParser), or null. */
  public SyncBlockCommand getDelegate() {
    return SyncBlockCommand.isSyncText(this.text) ? new SyncBlockCommand(this.text) : null;
  }

  /**
   * A name as a column alias: a plain dotted name (t.a, s.t.a) gives its last part; any other
   * name (a function call, t.*) is kept as it is.
   */
  public static String normalize(String name) {
    if (name == null) {
      return null;
    }
    if (!name.matches("[\\w@#$]+(\\.[\\w@#$]+)+")) {
      return name;
    }
    return name.substring(name.lastIndexOf('.') + 1);
  }

  // Helpers shared by the statement classes.

  static boolean isClauseKeyword(String word) {
    return isOneOf(word, CLAUSE_KEYWORDS);
  }

  /** True when word is one of words, ignoring case. */
  static boolean isOneOf(String word, String... words) {
    for (String w : words) {
      if (w.equalsIgnoreCase(word)) {
        return true;
      }
    }
    return false;
  }

  /** Reads a table (or database, procedure) name that must follow the keyword after. */
  static Token readTableName(TokenReader reader, String after) {
    Token name = reader.next();
    if (name.isEnd()) {
      throw reader.error(Messages.format("Expected table name after {0}, but statement ended prematurely.", after));
    }
    if (name.type != TokenType.Identifier || name.isParameter() || (!name.quoted && isClauseKeyword(name.text))) {
      throw reader.error(Messages.format("Expected table name after {0}. Found: '{1}'.", after, name.text));
    }
    return name;
  }

  /** Reads the statement's table (its statementToken and defaultTable): the name that must follow the keyword after. */
  static Token readTarget(TokenReader reader, SqlSelect statement, String after) {
    Token table = readTableName(reader, after);
    statement.statementToken = table;
    statement.defaultTable = table.text;
    return table;
  }

  /**
   * The token an option of CACHE or REPLICATE starts with (not read): the next one, or the one
   * after a WITH (read), which must then be one of the option words, else the message (with the
   * token as {0}) is the error.
   */
  static Token peekOption(TokenReader reader, String message, String... words) {
    Token tok = reader.peek();
    if (!tok.isKeyword("WITH")) {
      return tok;
    }
    reader.next();
    tok = reader.peek();
    for (String word : words) {
      if (tok.isKeyword(word)) {
        return tok;
      }
    }
    throw reader.error(Messages.format(message, TokenReader.describe(tok)));
  }

  /** Reads the non-negative integer that must follow the keyword after. */
  static int readCount(TokenReader reader, String after) {
    Token count = reader.next();
    if (count.type == TokenType.Number && count.text.matches("\\d{1,9}")) {
      return Integer.parseInt(count.text);
    }
    throw reader.error(Messages.format("Expected a number after {0}. Found: '{1}'.", after, TokenReader.describe(count)));
  }

  /** Reads one value (a literal, a name or a parameter; ? is numbered @1, @2... by owner), possibly in parentheses. */
  static Token readValue(TokenReader reader, SqlSelect owner) {
    Token value = reader.next();
    if (value.isEnd()) {
      throw reader.error(Messages.format("Expected value but statement ended prematurely."));
    }
    if (value.equals(Token.PARAMETER)) {
      value = new Token("@" + (owner.paramCounter++), TokenType.Identifier);
    } else if (value.isSymbol("(")) {
      value = readValue(reader, owner);
      reader.expectToken(")");
    } else if (value.type == TokenType.Operator || value.type == TokenType.Comment) {
      throw reader.error(Messages.format("Expected value. Found: '{0}'.", value.text));
    }
    return value;
  }

  /**
   * Reads the column names of a list in parentheses, the reader after its '(', up to and with
   * its ')'. A token that is no name is the error message (with the token as {0}).
   */
  static List<Token> readColumnList(TokenReader reader, String message) {
    List<Token> names = new ArrayList<Token>();
    do {
      Token name = reader.next();
      if (name.type != TokenType.Identifier || name.isParameter()) {
        throw reader.error(Messages.format(message, TokenReader.describe(name)));
      }
      names.add(name);
    } while (reader.peek().isSymbol(",") && reader.next() != null);
    reader.expectToken(")");
    return names;
  }

  /** The tokens up to the next ',' or ')' outside parentheses (not read), or to the end. */
  static ArrayList<Token> readUntilComma(TokenReader reader) {
    ArrayList<Token> tokens = new ArrayList<Token>();
    int depth = 0;
    while (true) {
      Token tok = reader.peek();
      if (tok.isEnd() || (depth == 0 && (tok.isSymbol(",") || tok.isSymbol(")")))) {
        return tokens;
      }
      if (tok.isSymbol("(")) {
        depth++;
      } else if (tok.isSymbol(")")) {
        depth--;
      }
      reader.next();
      if (tok.type != TokenType.Comment) {
        tokens.add(tok);
      }
    }
  }

  /** Tokens as SQL text: strings and quoted names quoted, everything else as written. */
  static String joinTokens(List<Token> tokens, Replacement crepl) {
    StringBuilder sql = new StringBuilder();
    Token before = null;
    for (Token tok : tokens) {
      boolean tight = before != null && (before.isSymbol("(") || before.isSymbol(".") || tok.isSymbol(")")
          || tok.isSymbol(",") || tok.isSymbol(".") || (tok.isSymbol("(") && before.type == TokenType.Identifier));
      if (before != null && !tight) {
        sql.append(' ');
      }
      if (tok.type == TokenType.Str) {
        sql.append(TokenReader.formatValue(tok, crepl));
      } else if (tok.type == TokenType.Identifier && tok.quoted) {
        sql.append(crepl.translate(tok.text));
      } else {
        sql.append(tok.text);
      }
      before = tok;
    }
    return sql.toString();
  }

  /** Reads the statement's WHERE clause, when there is one, and checks that the statement ends after it. */
  static void readWhere(TokenReader reader, SqlSelect statement) throws Exception {
    statement.parseWhereClause(reader, false);
    checkEnd(reader, reader.current());
  }

  /** Appends " WHERE condition" when the statement has a WHERE clause. */
  static StringBuilder appendWhere(StringBuilder sql, SqlSelect statement, Replacement crepl) {
    if (statement.whereClause != null) {
      sql.append(" WHERE ");
      statement.appendWhereClause(sql, crepl);
    }
    return sql;
  }

  /** Checks that the statement ends at tok (comments may follow). */
  static void checkEnd(TokenReader reader, Token tok) {
    while (tok.type == TokenType.Comment) {
      tok = reader.next();
    }
    if (!tok.isEnd()) {
      throw reader.error(Messages.format("Syntax error near [{0}].", tok.text));
    }
  }
}
