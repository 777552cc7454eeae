package ZalroRio;

/**
 * The driver's numbered errors. create(code) gives the SqlException of a code the driver raises
 * with a fixed message; create(code, message) one with its own message; create(e) carries an
 * error of the cache database or a data source up as the driver's error.
 */
public class ErrorFactory {
  /** The connection is not open. */
  public static final int NOT_OPEN = 201;
  /** The command has no connection. */
  public static final int NO_CONNECTION = 240;
  /** The query names a column the table does not have. */
  public static final int BAD_COLUMN = 400;
  /** The data source does not join tables. */
  public static final int NO_JOINS = 402;
  /** An UPDATE or DELETE does not name the table's keys in its WHERE clause. */
  public static final int KEYS_REQUIRED = 405;
  /** The command can only run on the data source, and the connection is offline. */
  public static final int OFFLINE = 450;

  private ErrorFactory() {
  }

  public static SqlException create(int code) {
    return new SqlException(code, messageOf(code));
  }

  public static SqlException create(int code, String message) {
    return new SqlException(code, message);
  }

  /** The error as the driver's: a SqlException stays as it is, any other keeps its message and becomes the cause. */
  public static SqlException create(Exception e) {
    if (e instanceof SqlException) {
      return (SqlException) e;
    }
    SqlException error = new SqlException("ExecutionException", ErrorCodeException.messageOf(e));
    error.initCause(e);
    return error;
  }

  static String messageOf(int code) {
    switch (code) {
      case NOT_OPEN:
        return "The connection is not open.";
      case NO_CONNECTION:
        return "The command has no connection. Set the command's connection first.";
      case NO_JOINS:
        return "Joins are not supported by this data source.";
      case KEYS_REQUIRED:
        return "UPDATE and DELETE statements must identify the rows by all of the table's key columns in the WHERE clause.";
      case OFFLINE:
        return "The command cannot be executed while the connection is offline.";
      default:
        return "Error " + code + ".";
    }
  }
}
