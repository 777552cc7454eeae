package ZalroRio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A decoder fed its input in chunks. decode() appends a chunk to {@code input} and runs
 * decodeChunk() until it needs more input or is done, moving {@code output} out each time it fills.
 */
abstract class StreamDecoder {
  protected int state = 0;
  protected final AppendableInputStream input = new AppendableInputStream(new byte[0]);
  protected final OutputBuffer output = new OutputBuffer(4096);

  /** Decodes what it can into output; true when the decoded stream is done. */
  protected abstract boolean decodeChunk();

  /** Tells the decoder the input has ended. */
  public abstract void finish();

  /** Feeds a chunk of encoded input and returns the bytes it decodes to. */
  public byte[] decode(byte[] data, int offset, int length) throws IOException {
    input.append(data, offset, length);
    return drain();
  }

  /** Ends the input (finish()) and returns what is left. */
  public byte[] end() {
    finish();
    return drain();
  }

  private byte[] drain() {
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    while (true) {
      boolean done = decodeChunk();
      boolean full = output.remaining() == 0;
      output.moveTo(decoded);
      if (done || !full)
        return decoded.toByteArray();
    }
  }

  /** A fixed-size buffer of decoded bytes. */
  protected static class OutputBuffer {
    private final byte[] data;
    private int length = 0;

    OutputBuffer(int capacity) {
      data = new byte[capacity];
    }

    public int remaining() {
      return data.length - length;
    }

    public void add(int b) {
      data[length++] = (byte) b;
    }

    void moveTo(ByteArrayOutputStream target) {
      target.write(data, 0, length);
      length = 0;
    }
  }
}
