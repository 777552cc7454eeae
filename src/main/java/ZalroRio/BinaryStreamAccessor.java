package ZalroRio;

// You must extend this class and provide the two methods
abstract class BinaryStreamAccessor
{
  /**
   * Package-private class, so only ZalroRio classes can extend it.
   */
  public abstract long readLong(
    byte[] buf,
    int    offset,
    int    len
  );

  public abstract void writeLong(
    long       value,
    byte[]     buf,
    int        offset,
    int        len
  );
} /* BinaryStreamAccessor */
