package ZalroRio;

/**
 * Decrypted data whose padding is not valid (often a wrong key).
 */
public class PaddingException extends CipherException {
  public PaddingException(String message) {
    super(message);
  }
}
