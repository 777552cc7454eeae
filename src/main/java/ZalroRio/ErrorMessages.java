/*
 * Holds the SQL error message templates as a shared singleton message source. localize swaps in an
 * override text for ids looked up in the default domain and returns the id unchanged otherwise.
 * The static format and createException helpers pass the shared instance to MessageLocalizer.
 */
package ZalroRio;

import java.util.Hashtable;

public class ErrorMessages implements MessageSource 
{
  /**
   * Shared instance that the static helpers hand to MessageLocalizer.
   */
  public static ErrorMessages instance = new ErrorMessages();
  public static final String COLUMN_REQUIRED = "Column {0} is required";
  public static final String COLUMN_REQUIRED_IN_WHERE = "Column {0} is required in where clause";
  public static final String OPERATOR_NOT_SUPPORTED = "Operator {0} not supported";
  public static final String ORDER_BY_ONE_COLUMN = "You can order only using one column";
  public static final String ORDERING_NOT_SUPPORTED = "This table does not support ordering";
  public static final String COLUMN_NOT_IN_WHERE = "Column {0} is not supported in where clause";
  public static final String MULTIPLE_CONDITIONS = "Multiple conditions are not supported";
  public static final String TIME_AND_ID_FILTER = "Cannot filter by time and id";
  public static final String BEGIN_END_TIME_SET_TWICE = "Begin time and end time cannot be set more than once";
  public static final String MULTIPLE_IDS_FILTER = "Cannot filter by multiple ids";
  public static final String NOT_ENOUGH_PARAMETERS = "Not enough parameters in the condition";
  public static final String GROUP_BY_NOT_SUPPORTED = "This table does not support group by";
  public static final String HAVING_NOT_SUPPORTED = "This table does not support having";
  public static final String ISSUE_NOT_FOUND = "Issue not found";
  public static final String OPERATOR_NOT_SUPPORTED_DETAIL = "Operator {0} not supported {1}";
  public static final String TABLE_NOT_FOUND = "Table {0} is not found";
  public static final String CONNECTION_PROPERTY_REQUIRED = "Connection property {0} is required.";
  private Hashtable<String, String> messageOverrides = null; 

  protected ErrorMessages()
  {
    this.messageOverrides = new Hashtable<String, String>();
    // The literal equals COLUMN_REQUIRED, so this key and OPERATOR_NOT_SUPPORTED both map to an
    // empty string.
    this.messageOverrides.put("Column {0} is required", "");
    this.messageOverrides.put(OPERATOR_NOT_SUPPORTED, ""); 
  }

  public String localize(String domain, String messageId) 
  {
    String message = messageId;
    // domain must not be null, since equals is called on it. For example, localize(DEFAULT_DOMAIN,
    // OPERATOR_NOT_SUPPORTED) gives "", and any other domain gives the id back unchanged.
    if (domain.equals(MessageLocalizer.DEFAULT_DOMAIN)) 
      {
        String overrideMessage = this.messageOverrides.get(messageId);
        if (overrideMessage != null)
            message = overrideMessage;
      }
    return message;
  }

  public static String format(String message, Object... args)
  {
    return MessageLocalizer.format(instance, message, args);
  }

  public static SqlException createException(String code, String sql, Object... args)
  {
    return MessageLocalizer.createException(instance, code, sql, args);
  }
}
