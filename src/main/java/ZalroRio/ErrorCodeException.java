package ZalroRio;

/**
 * The coded base of the library errors (codecs, crypto, parsers). Unchecked: see CacheException.
 */
public class ErrorCodeException extends RuntimeException {
  private final int code;

  public ErrorCodeException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ErrorCodeException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The message of an exception, or its class name where it has none. */
  public static String messageOf(Throwable e) {
    String message = e.getMessage();
    return message != null ? message : e.getClass().getName();
  }
}
