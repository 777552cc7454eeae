package ZalroRio;

/**
 * A value bound to a cache statement: its java.sql.Types code, the value and, for named
 * parameters (@name in the SQL), the name.
 */
public class BoundParameter {
  private final int sqlType;
  private final Object value;
  private String name;

  public BoundParameter(int sqlType, Object value) {
    this.sqlType = sqlType;
    this.value = value;
  }

  public int getSqlType() {
    return sqlType;
  }

  public Object getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
