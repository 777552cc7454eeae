package ZalroRio;

/**
 * A required argument was null.
 */
public class ArgumentNullException extends CryptoException {
  public ArgumentNullException(String argument) {
    super("Argument cannot be null: " + argument + ".");
  }
}
