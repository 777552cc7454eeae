package ZalroRio;

/**
 * Carries a CodecException out of a method whose contract allows no error of its own.
 */
public class CodecRuntimeException extends RuntimeException {
  public CodecRuntimeException(CodecException cause) {
    super(cause.getMessage(), cause);
  }
}
