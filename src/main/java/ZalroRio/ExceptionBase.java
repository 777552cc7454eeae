package ZalroRio;

/**
 * Base of the library's plain errors that carry no code of their own (DefaultException).
 * Unchecked, like the rest of the project's exception family.
 */
public class ExceptionBase extends RuntimeException {
  public ExceptionBase() {
    super();
  }
}
