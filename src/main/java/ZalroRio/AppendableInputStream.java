package ZalroRio;

import java.io.IOException;
import java.io.InputStream;

/**
 * An in-memory InputStream that more bytes can be appended to while it is read. A read finding no
 * bytes returns -1 for now; available() tells how many are waiting.
 */
class AppendableInputStream extends InputStream {
  private byte[] buffer;
  private int position = 0;
  private int count;
  private boolean closed = false;

  public AppendableInputStream(byte[] initial) {
    this.buffer = initial.clone();
    this.count = initial.length;
  }

  public void append(byte[] data, int offset, int length) throws IOException {
    if (closed)
      throw new IOException("Stream closed.");
    if (count + length > buffer.length) {
      byte[] grown = new byte[Math.max(2 * (count - position), count - position + length)];
      System.arraycopy(buffer, position, grown, 0, count - position);
      count -= position;
      position = 0;
      buffer = grown;
    }
    System.arraycopy(data, offset, buffer, count, length);
    count += length;
  }

  @Override
  public int read() {
    return position < count ? buffer[position++] & 0xff : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) {
    if (len == 0)
      return 0;
    int n = Math.min(len, count - position);
    if (n <= 0)
      return -1;
    System.arraycopy(buffer, position, b, off, n);
    position += n;
    return n;
  }

  @Override
  public int available() {
    return count - position;
  }

  @Override
  public void close() {
    closed = true;
  }
}
