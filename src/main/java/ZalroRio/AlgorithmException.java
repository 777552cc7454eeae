package ZalroRio;

/**
 * An algorithm name a crypto provider does not know.
 */
public class AlgorithmException extends CryptoException {
  public AlgorithmException(String message) {
    super(message);
  }
}
