package ZalroRio;

/**
 * An error of an encoder, decoder or cipher.
 */
public class CodecException extends ErrorCodeException {
  public CodecException(int code, String message) {
    super(code, message);
  }

  public CodecException(String message) {
    super(0, message);
  }
}
