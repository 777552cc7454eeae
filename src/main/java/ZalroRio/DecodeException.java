package ZalroRio;

/**
 * A malformed or out-of-range input met while reading or decoding data.
 */
public class DecodeException extends ErrorCodeException {
  public DecodeException(int code, String message) {
    super(code, message);
  }

  /** An error with no code of its own (code 0). */
  public DecodeException(String message) {
    super(0, message);
  }

  /** The code of a coded exception, 0 for any other. */
  public static int errorCode(Exception ex) {
    return ex instanceof ErrorCodeException ? ((ErrorCodeException) ex).getCode() : 0;
  }
}
