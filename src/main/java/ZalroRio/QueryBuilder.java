package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the values a data source's operations read from the query settings item (_query),
 * one per keyword: this base gives Table (the statement's table), Limit (LIMIT or TOP) and
 * Offset (OFFSET), "" when the statement has none; a data source's builder adds its own
 * keywords (MagentoQueryBuilder: the REST URLs).
 */
public class QueryBuilder {
  public static final String KEYWORD_TABLE = "Table";
  public static final String KEYWORD_LIMIT = "Limit";
  public static final String KEYWORD_OFFSET = "Offset";

  /** The keywords this builder gives values for (a new list each call). */
  public List<String> getKeywords() {
    List<String> keywords = new ArrayList<String>();
    keywords.add(KEYWORD_TABLE);
    keywords.add(KEYWORD_LIMIT);
    keywords.add(KEYWORD_OFFSET);
    return keywords;
  }

  /** The value of the keyword for the statement; "" for a keyword this builder does not know. */
  public String buildQuery(String action, QueryContext context) throws CacheException {
    SqlSelect statement = context.registry.statement;
    if (statement == null) {
      return "";
    }
    if (KEYWORD_TABLE.equalsIgnoreCase(action)) {
      return statement.defaultTable;
    }
    if (KEYWORD_LIMIT.equalsIgnoreCase(action)) {
      int limit = statement.limit >= 0 ? statement.limit : statement.top;
      return limit >= 0 ? String.valueOf(limit) : "";
    }
    if (KEYWORD_OFFSET.equalsIgnoreCase(action) && statement instanceof SelectStatement) {
      int offset = ((SelectStatement) statement).offset;
      return offset >= 0 ? String.valueOf(offset) : "";
    }
    return "";
  }
}
