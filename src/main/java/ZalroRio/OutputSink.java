package ZalroRio;

import java.io.IOException;

/**
 * Where an encoder puts the bytes it makes. Holds the compression options the encoder uses.
 */
public abstract class OutputSink {
  protected final CompressionOptions options;
  protected boolean flushOnWrite = false;

  protected OutputSink(CompressionOptions options) {
    this.options = options != null ? options : new CompressionOptions();
  }

  public CompressionOptions getOptions() {
    return options;
  }

  /** Whether each write is flushed on at once. */
  public void setFlushOnWrite(boolean flushOnWrite) {
    this.flushOnWrite = flushOnWrite;
  }

  public abstract void write(byte[] data, int offset, int length) throws IOException;

  public abstract void flush() throws IOException;

  public abstract void close() throws IOException;
}
