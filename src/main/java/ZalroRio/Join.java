package ZalroRio;

/**
 * A joined table of a SELECT: [type] JOIN table [AS alias] ON condition.
 */
public class Join {
  public String table;
  public Criteria condition;
  /** The name the query uses for the table, or null. */
  public String alias;
  /** INNER, LEFT, RIGHT, FULL or CROSS ("LEFT" for LEFT OUTER JOIN). */
  public String type = "INNER";

  public Join(String table, Criteria condition) {
    this.table = table;
    this.condition = condition;
  }

  public Join copy() {
    Join copy = new Join(this.table, this.condition == null ? null : this.condition.copy());
    copy.alias = this.alias;
    copy.type = this.type;
    return copy;
  }

  public String toSql(Replacement crepl) {
    StringBuilder sql = new StringBuilder();
    sql.append(this.type).append(" JOIN ").append(crepl.translate(this.table));
    if (this.alias != null) {
      sql.append(" AS ").append(crepl.quoteIdentifier(this.alias));
    }
    if (this.condition != null) {
      sql.append(" ON ");
      this.condition.appendSql(sql, crepl);
    }
    return sql.toString();
  }
}
