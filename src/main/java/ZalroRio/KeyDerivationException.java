package ZalroRio;

/**
 * A key could not be derived from a password.
 */
public class KeyDerivationException extends CryptoException {
  public KeyDerivationException(String message) {
    super(message);
  }
}
