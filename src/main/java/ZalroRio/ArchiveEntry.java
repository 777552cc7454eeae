package ZalroRio;

/**
 * The base of an archive member's description (TarEntry).
 */
public abstract class ArchiveEntry {
  /** The empty content of a member that has none. */
  protected static final byte[] EMPTY_BYTES = new byte[0];
}
