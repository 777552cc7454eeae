package ZalroRio;

/**
 * An error with a numeric SQL error code, as the server sends it back to a client.
 */
public class SqlException extends CacheException {
  private final int errorCode;

  public SqlException(int errorCode, String message) {
    super(null, message);
    this.errorCode = errorCode;
  }

  public SqlException(String source, String message) {
    super(source, message);
    this.errorCode = SqlErrorCode.UNKNOWN_ERROR;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
