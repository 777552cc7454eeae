package ZalroRio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Inflates a deflate stream read from another InputStream (java.util.zip.Inflater): zlib framing
 * unless raw mode is set. In streaming mode a read that runs out of input mid-stream returns 0
 * (more input may come); otherwise that is an EOFException.
 */
class DecompressingInputStream extends InputStream {
  protected final InputStream input;
  private boolean rawMode = false;
  private boolean streaming = false;
  private Inflater inflater = null;
  private final byte[] buffer = new byte[512];

  public DecompressingInputStream(InputStream input) {
    this.input = input;
  }

  public void setRawMode(boolean rawMode) {
    this.rawMode = rawMode;
  }

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) > 0 ? one[0] & 0xff : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (inflater == null)
      inflater = new Inflater(rawMode);
    while (true) {
      int n;
      try {
        n = inflater.inflate(b, off, len);
      } catch (DataFormatException e) {
        throw new ZipException(ErrorCodeException.messageOf(e));
      }
      if (n > 0)
        return n;
      if (inflater.finished())
        return -1;
      if (inflater.needsDictionary())
        throw new ZipException("A preset dictionary is needed.");
      int count = input.read(buffer, 0, buffer.length);
      if (count <= 0)
        return endOfInput();
      inflater.setInput(buffer, 0, count);
    }
  }

  /** What a read returns when the input runs out before the deflate stream ends. */
  protected int endOfInput() throws IOException {
    if (streaming)
      return 0;
    throw new EOFException("Unexpected end of deflate stream.");
  }

  @Override
  public void close() throws IOException {
    if (inflater != null)
      inflater.end();
    input.close();
  }
}
