package ZalroRio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A buffered reader over a response stream: header lines (at most maxHeaderSize bytes each)
 * through readLine, then the body through read. fill() reads the next chunk of the stream into
 * the buffer; with retry set, a read that times out is tried once more before the error is
 * passed on.
 */
class BufferedStreamReader extends InputStream {
  protected final InputStream inputStream;
  protected final StreamRequestor requestor;
  private final int maxHeaderSize;
  private final boolean retry;
  private final byte[] buffer;
  private int pos;
  private int count;
  private boolean eof;

  public BufferedStreamReader(InputStream inputStream, StreamRequestor requestor, int bufferSize, int maxHeaderSize, boolean retry) {
    this.inputStream = inputStream;
    this.requestor = requestor;
    this.buffer = new byte[Math.max(1, bufferSize)];
    this.maxHeaderSize = maxHeaderSize;
    this.retry = retry;
  }

  /** Reads more of the stream into the buffer, keeping the bytes not read yet. */
  public void fill() throws IOException {
    if (pos > 0) {
      System.arraycopy(buffer, pos, buffer, 0, count - pos);
      count -= pos;
      pos = 0;
    }
    if (eof || count == buffer.length) {
      return;
    }
    int n;
    try {
      n = inputStream.read(buffer, count, buffer.length - count);
    } catch (InterruptedIOException e) {
      if (!retry) {
        throw e;
      }
      n = inputStream.read(buffer, count, buffer.length - count);
    }
    if (n < 0) {
      eof = true;
    } else {
      count += n;
    }
  }

  @Override
  public int read() throws IOException {
    while (pos == count && !eof) {
      fill();
    }
    return pos < count ? buffer[pos++] & 0xff : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    while (pos == count && !eof) {
      fill();
    }
    if (pos == count) {
      return -1;
    }
    int n = Math.min(len, count - pos);
    System.arraycopy(buffer, pos, b, off, n);
    pos += n;
    return n;
  }

  @Override
  public int available() {
    return count - pos;
  }

  /** Reads a header line ended by LF or CRLF, without the ending; null at the end of the stream. */
  public String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = read()) != -1 && c != '\n') {
      if (line.length() >= maxHeaderSize) {
        throw new IOException("Header line longer than " + maxHeaderSize + " bytes.");
      }
      line.append((char) c);
    }
    if (c == -1 && line.length() == 0) {
      return null;
    }
    int end = line.length();
    return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
  }
}
