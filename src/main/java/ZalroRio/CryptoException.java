package ZalroRio;

/**
 * An error of a crypto algorithm, key or parameter.
 */
public class CryptoException extends CodecException {
  public CryptoException(int code, String message) {
    super(code, message);
  }

  public CryptoException(String message) {
    super(message);
  }
}
