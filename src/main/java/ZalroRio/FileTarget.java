package ZalroRio;

/**
 * The file operations a DeferredCall runs later on a handle.
 */
public interface FileTarget {
  void close(int handle);

  void open(String path, String mode, boolean create, long offset, String label);

  void write(int handle, long position, byte[] data);

  void delete(int handle);
}
