package ZalroRio;

import java.io.IOException;

/**
 * Reads the bytes of an InflaterSource one at a time through a buffer.
 */
class DecompressReader {
  private final InflaterSource source;
  private byte[] buffer = null;
  private int position = 0;
  private int count = 0;

  public DecompressReader(InflaterSource source) {
    this.source = source;
  }

  public void open() {
    buffer = new byte[4096];
    position = 0;
    count = 0;
  }

  /** The next inflated byte, or -1 at the end of the stream. */
  public int read() throws IOException {
    if (position == count) {
      int n = source.read(buffer, 0, buffer.length);
      if (n < 0)
        return -1;
      position = 0;
      count = n;
    }
    return buffer[position++] & 0xff;
  }
}
