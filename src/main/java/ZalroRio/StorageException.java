package ZalroRio;

/**
 * A file or storage error with its code (285: no temporary file could be made).
 */
public class StorageException extends ErrorCodeException {
  public StorageException(int code, String message) {
    super(code, message);
  }
}
