package ZalroRio;

/**
 * UPDATE table SET column = value [, column = value]... [WHERE condition]. Each assignment is a
 * column with its value (a literal, a parameter, ? numbered as @1, @2...).
 * The bulk form UPDATE table (column [, column]...) SELECT ... (the rows of a #Temp table, as
 * the updategram's bulk mode writes it) has the columns without values and the query in select.
 */
public class UpdateStatement extends BulkStatement {

  public UpdateStatement() {
  }

  /** Parses the statement; the reader is on the UPDATE keyword. */
  public UpdateStatement(TokenReader reader) throws Exception {
    Token table = NameUtils.readTarget(reader, this, "UPDATE");
    this.tokenMap.put(table.text, table);
    if (reader.peek().isSymbol("(")) {
      reader.next();
      for (Token name : NameUtils.readColumnList(reader, "Expected column name. Found: '{0}'.")) {
        this.columns.add(new Column(name.text, "", name));
      }
      reader.expectKeyword("SELECT");
      this.select = new SelectStatement(reader);
      return;
    }
    reader.expectKeyword("SET");
    do {
      Token name = reader.next();
      if (name.type != TokenType.Identifier || name.isParameter()) {
        throw reader.error(Messages.format("Expected column name in SET. Found: '{0}'.", TokenReader.describe(name)));
      }
      reader.expectToken("=");
      Column column = new Column(name.text, "", name);
      column.value = NameUtils.readValue(reader, this);
      this.columns.add(column);
    } while (reader.peek().isSymbol(",") && reader.next() != null);
    NameUtils.readWhere(reader, this);
  }

  @Override
  protected SqlSelect newInstance() {
    return withSource(new UpdateStatement());
  }

  @Override
  public String buildSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder("UPDATE ").append(crepl.translate(this.defaultTable));
    if (this.select != null) {
      sql.append(" (");
      for (int i = 0; i < this.columns.size(); i++) {
        sql.append(i > 0 ? ", " : "").append(crepl.translate(this.columns.get(i).name));
      }
      return sql.append(") ").append(this.select.buildSql(crepl)).toString();
    }
    sql.append(" SET ");
    for (int i = 0; i < this.columns.size(); i++) {
      Column column = this.columns.get(i);
      sql.append(i > 0 ? ", " : "").append(crepl.translate(column.name)).append(" = ").append(column.value.toSql(crepl));
    }
    return NameUtils.appendWhere(sql, this, crepl).toString();
  }
}
