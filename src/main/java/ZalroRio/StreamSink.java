package ZalroRio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputSink writing to an OutputStream.
 */
public class StreamSink extends OutputSink {
  private final OutputStream target;

  public StreamSink(OutputStream target, CompressionOptions options) {
    super(options);
    this.target = target;
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    target.write(data, offset, length);
    if (flushOnWrite)
      target.flush();
  }

  public void writeBytes(byte[] data, int offset, int length) throws IOException {
    write(data, offset, length);
  }

  public void writeByte(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void flush() throws IOException {
    target.flush();
  }

  @Override
  public void close() throws IOException {
    target.close();
  }
}
