package ZalroRio;

import java.io.IOException;

/**
 * A pumped stream codec. write() queues input bytes and runs process(), which takes them one by
 * one through nextValue(); close() ends the input and runs process() once more in state 1 so the
 * codec puts out what it holds.
 */
abstract class CodecStream {
  protected int state = 0;
  protected BitWriter output = null;
  protected long bytesProcessed = 0;
  private AppendableInputStream pending = null;
  private boolean finished = false;

  /** Starts over: no input queued, none processed. */
  protected void initialize() {
    pending = new AppendableInputStream(new byte[0]);
    finished = false;
    bytesProcessed = 0;
  }

  public abstract int process(byte[] data, int offset, int size);

  /** The next queued input byte, or -1 when there is none now. */
  protected int nextValue() {
    return pending.read();
  }

  public boolean isFinished() {
    return finished;
  }

  public long getBytesProcessed() {
    return bytesProcessed;
  }

  public int write(byte[] data, int offset, int length) throws IOException {
    pending.append(data, offset, length);
    return process(data, offset, length);
  }

  public void close() {
    finished = true;
    state = 1;
    process(null, 0, 0);
  }
}
