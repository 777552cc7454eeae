package ZalroRio;

/**
 * A hash was given no data array.
 */
public class NullDataException extends DigestException {
  public NullDataException(String argument) {
    super("Argument cannot be null: " + argument + ".");
  }
}
