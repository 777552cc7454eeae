package ZalroRio;

/**
 * A SHOW statement of the MySQL server. getType() gives the kind as the command handler
 * dispatches on it:
 *   2 SHOW CHARACTER SET | CHARSET, 3 SHOW COLLATION, 4 SHOW [FULL] COLUMNS | FIELDS FROM table,
 *   8 SHOW CREATE TABLE table, 10 SHOW DATABASES | SCHEMAS, 15 SHOW [FULL] PROCESSLIST | EVENTS,
 *   17 SHOW INDEX | INDEXES | KEYS FROM table, 25 SHOW TRIGGERS | [GLOBAL] STATUS, 31 SHOW SESSION STATUS,
 *   32 SHOW TABLE STATUS, 33 SHOW [FULL] TABLES, 34 SHOW PROCEDURE | FUNCTION STATUS,
 *   35 SHOW [GLOBAL | SESSION] VARIABLES, 36 SHOW WARNINGS | ERRORS | ENGINES | PLUGINS | PRIVILEGES.
 * name is the table of COLUMNS, INDEX and CREATE TABLE; getPrimary() the database of a
 * FROM | IN database clause; getModifier() FULL, GLOBAL or SESSION. criteria holds the
 * LIKE 'pattern' (a comparison whose left side is the empty name: the listed name) or the
 * WHERE condition.
 */
public class QueryStatement extends SqlSelect {
  public String name;
  public Criteria criteria;
  private int type;
  private String keyword;
  private String modifier;
  private String primary;

  public QueryStatement() {
  }

  /** Parses the statement; the reader is on the SHOW keyword. */
  public QueryStatement(TokenReader reader) throws Exception {
    Token tok = reader.next();
    if (tok.isKeyword("FULL")) {
      this.modifier = "FULL";
      tok = reader.next();
    } else if (tok.isKeyword("GLOBAL") || tok.isKeyword("SESSION") || tok.isKeyword("LOCAL")) {
      this.modifier = tok.isKeyword("GLOBAL") ? "GLOBAL" : "SESSION";
      tok = reader.next();
    }
    String word = tok.type == TokenType.Identifier && !tok.quoted ? tok.text.toUpperCase() : "";
    switch (word) {
      case "DATABASES":
      case "SCHEMAS":
        set(10, "DATABASES");
        break;
      case "TABLES":
        set(33, "TABLES");
        readDatabase(reader);
        break;
      case "TABLE":
        reader.expectKeyword("STATUS");
        set(32, "TABLE STATUS");
        readDatabase(reader);
        break;
      case "COLUMNS":
      case "FIELDS":
        set(4, "COLUMNS");
        readTable(reader);
        break;
      case "INDEX":
      case "INDEXES":
      case "KEYS":
        set(17, "INDEX");
        readTable(reader);
        break;
      case "CREATE":
        reader.expectKeyword("TABLE");
        set(8, "CREATE TABLE");
        this.name = NameUtils.readTableName(reader, "SHOW CREATE TABLE").text;
        break;
      case "PROCEDURE":
      case "FUNCTION":
        reader.expectKeyword("STATUS");
        set(34, word + " STATUS");
        break;
      case "TRIGGERS":
        set(25, "TRIGGERS");
        readDatabase(reader);
        break;
      case "PROCESSLIST":
      case "EVENTS":
        set(15, word);
        break;
      case "STATUS":
        set("SESSION".equals(this.modifier) ? 31 : 25, "STATUS");
        break;
      case "VARIABLES":
        set(35, "VARIABLES");
        break;
      case "COLLATION":
        set(3, "COLLATION");
        break;
      case "CHARSET":
        set(2, "CHARACTER SET");
        break;
      case "CHARACTER":
        reader.expectKeyword("SET");
        set(2, "CHARACTER SET");
        break;
      case "WARNINGS":
      case "ERRORS":
      case "ENGINES":
      case "PLUGINS":
      case "PRIVILEGES":
        set(36, word);
        break;
      default:
        throw reader.error(Messages.format("The SHOW statement is not supported: SHOW {0}.", tok.isEnd() ? "" : tok.text));
    }
    if (reader.peek().isKeyword("LIKE")) {
      reader.next();
      Token pattern = reader.next();
      if (pattern.type != TokenType.Str) {
        throw reader.error(Messages.format("Expected a quoted pattern after LIKE. Found: '{0}'.", TokenReader.describe(pattern)));
      }
      this.criteria = new Comparison(new Token("", TokenType.Identifier), "LIKE", pattern);
    } else if (reader.peek().isKeyword("WHERE")) {
      reader.next();
      this.criteria = parseCriteria(reader);
    }
    NameUtils.checkEnd(reader, reader.next());
  }

  private void set(int type, String keyword) {
    this.type = type;
    this.keyword = keyword;
  }

  private void readTable(TokenReader reader) throws Exception {
    Token from = reader.next();
    if (!from.isKeyword("FROM") && !from.isKeyword("IN")) {
      throw reader.error(Messages.format("Expected FROM or IN after SHOW {0}. Found: '{1}'.", this.keyword, TokenReader.describe(from)));
    }
    this.name = NameUtils.readTableName(reader, from.text.toUpperCase()).text;
    readDatabase(reader);
  }

  private void readDatabase(TokenReader reader) throws Exception {
    if (reader.peek().isKeyword("FROM") || reader.peek().isKeyword("IN")) {
      Token from = reader.next();
      this.primary = NameUtils.readTableName(reader, from.text.toUpperCase()).text;
    }
  }

  public int getType() {
    return this.type;
  }

  public String getPrimary() {
    return this.primary;
  }

  public String getModifier() {
    return this.modifier;
  }

  @Override
  protected SqlSelect newInstance() {
    QueryStatement copy = new QueryStatement();
    copy.name = this.name;
    copy.criteria = this.criteria == null ? null : this.criteria.copy();
    copy.type = this.type;
    copy.keyword = this.keyword;
    copy.modifier = this.modifier;
    copy.primary = this.primary;
    return copy;
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("SHOW ");
    if (this.modifier != null) {
      sql.append(this.modifier).append(' ');
    }
    sql.append(this.keyword);
    if (this.name != null) {
      sql.append(this.type == 8 ? " " : " FROM ").append(crepl.translate(this.name));
    }
    if (this.primary != null) {
      sql.append(" FROM ").append(crepl.translate(this.primary));
    }
    if (this.criteria instanceof Comparison && ((Comparison) this.criteria).left != null
        && ((Comparison) this.criteria).left.text.length() == 0) {
      sql.append(" LIKE ").append(((Comparison) this.criteria).value.toSql(crepl));
    } else if (this.criteria != null) {
      sql.append(" WHERE ");
      this.criteria.appendSql(sql, crepl);
    }
    return sql.toString();
  }
}
