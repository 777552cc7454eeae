package ZalroRio;

import java.io.IOException;

/**
 * EncodingOutputStream under the names a compressed format's writer (GzipStreamWriter) uses:
 * {@code output} is the sink the header and trailer go to, {@code deflater} the encoder of the body.
 */
abstract class CompressedOutputStream extends EncodingOutputStream {
  protected StreamSink output = null;
  protected BlockEncoder deflater = null;

  /** Writes a 32-bit value to the output, least significant byte first. */
  protected void writeInt(int value) throws IOException {
    byte[] bytes = {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    output.writeBytes(bytes, 0, 4);
  }

  private void bind() {
    sink = output;
    encoder = deflater;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    bind();
    super.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    bind();
    super.flush();
  }

  @Override
  public void close() throws IOException {
    bind();
    super.close();
  }
}
