package ZalroRio;

/**
 * An error of a symmetric cipher: a key, IV, tag or size it does not accept.
 */
public class CipherException extends CryptoException {
  public CipherException(int code, String message) {
    super(code, message);
  }

  public CipherException(String message) {
    super(message);
  }
}
