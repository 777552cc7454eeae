package ZalroRio;

import java.util.Hashtable;

/**
 * The next page of a paged table read: the page token the script returned (rows@next), the
 * script's parameters (with rows@next set to the token), the script and the query handler
 * that reads the page.
 */
public class PageRequest {
  public String nextToken;
  public Hashtable params;
  public String script;
  public QueryCallHandler handler;
}
