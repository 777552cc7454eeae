package ZalroRio;

import java.util.Hashtable;

/**
 * The next page of a paged table read: the token the last page gave (rows@next), the script
 * and parameters to run again, and the query handler of the read.
 */
public class PageRequest {
  public String nextToken;
  public Hashtable params;
  public String script;
  public QueryCallHandler handler;
}
