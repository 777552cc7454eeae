package ZalroRio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.Deflater;

/**
 * Raw deflate (RFC 1951) encoder on java.util.zip.Deflater. Its output goes to the OutputSink, or
 * where there is none to the EncodedDataHandler. Single bytes gather into a block of blockSize
 * bytes before they are deflated.
 */
public class BlockEncoder {
  private final OutputSink sink;
  private final EncodedDataHandler handler;
  private final Deflater deflater;
  private final byte[] block;
  private int blockLength = 0;
  private final byte[] buffer;

  public BlockEncoder(OutputSink sink) {
    this(sink, 1024, null, 4096);
  }

  public BlockEncoder(OutputSink sink, int blockSize, EncodedDataHandler handler, int bufSize) {
    this.sink = sink;
    this.handler = handler;
    this.deflater = new Deflater(sink != null ? sink.getOptions().getLevel() : Deflater.DEFAULT_COMPRESSION, true);
    this.block = new byte[Math.max(blockSize, 1)];
    // a sync flush needs room for more than 6 bytes at a time
    this.buffer = new byte[Math.max(bufSize, 64)];
  }

  public void encode(byte[] data, int offset, int length) throws IOException {
    encodeBlock();
    deflate(data, offset, length);
  }

  public void encodeByte(int b) {
    write(b);
  }

  public void write(int b) {
    block[blockLength++] = (byte) b;
    if (blockLength == block.length) {
      try {
        encodeBlock();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** Puts out everything given so far (sync flush); the stream goes on. */
  public void flush() throws IOException {
    encodeBlock();
    int n;
    do {
      n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
      emit(n);
    } while (n == buffer.length);
  }

  /** Ends the deflate stream and puts out the rest. */
  public void finish() throws IOException {
    encodeBlock();
    deflater.finish();
    while (!deflater.finished())
      emit(deflater.deflate(buffer, 0, buffer.length, Deflater.NO_FLUSH));
    deflater.end();
  }

  private void encodeBlock() throws IOException {
    if (blockLength > 0) {
      int n = blockLength;
      blockLength = 0;
      deflate(block, 0, n);
    }
  }

  private void deflate(byte[] data, int offset, int length) throws IOException {
    deflater.setInput(data, offset, length);
    while (!deflater.needsInput())
      emit(deflater.deflate(buffer, 0, buffer.length, Deflater.NO_FLUSH));
  }

  private void emit(int n) throws IOException {
    if (n <= 0)
      return;
    if (sink != null)
      sink.write(buffer, 0, n);
    else if (handler != null)
      handler.writeData(buffer, 0, n);
  }
}
