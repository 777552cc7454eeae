package ZalroRio;

/**
 * A malformed or out-of-range input met while reading or decoding data.
 */
public class DecodeException extends ErrorCodeException {
  public DecodeException(int code, String message) {
    super(code, message);
  }
}
