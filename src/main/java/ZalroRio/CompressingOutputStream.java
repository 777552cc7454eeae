package ZalroRio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate output stream (java.util.zip.DeflaterOutputStream), set up by setters before the first
 * write: zlib framing unless raw mode is set, sync flush on flush(), the size of its buffer.
 */
class CompressingOutputStream extends OutputStream {
  private final OutputStream target;
  private boolean syncFlush = false;
  private boolean rawMode = false;
  private int bufferSize = 512;
  private Deflater deflater = null;
  private DeflaterOutputStream stream = null;

  public CompressingOutputStream(OutputStream target) {
    this.target = target;
  }

  public void setSyncFlush(boolean syncFlush) {
    this.syncFlush = syncFlush;
  }

  public void setRawMode(boolean rawMode) {
    this.rawMode = rawMode;
  }

  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  private DeflaterOutputStream stream() {
    if (stream == null) {
      deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, rawMode);
      stream = new DeflaterOutputStream(target, deflater, bufferSize, syncFlush);
    }
    return stream;
  }

  @Override
  public void write(int b) throws IOException {
    stream().write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    stream().write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    stream().flush();
  }

  @Override
  public void close() throws IOException {
    stream().close();
    deflater.end();
  }
}
