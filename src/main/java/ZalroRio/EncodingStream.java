/*
 * Drives a BlockEncoder through a state machine in process. State 0 creates the encoder, with 4096
 * as the size when size is not positive, and moves to 3. State 3 feeds nextValue() into the
 * encoder until -1, and state 1 finishes the encoder and moves to 2. Other states do nothing.
 * Encoded bytes return through writeData, which forwards them to the sink if one is set and counts
 * them either way. Any failure becomes ErrorCodeException 104.
 */
package ZalroRio;

class EncodingStream extends CodecStream implements EncodedDataHandler{
  private int blockSize = 16;
  private BlockEncoder asyncEnc = null;
  private ByteSink sink = null;

  public EncodingStream(int blockSize)
  {
    this.blockSize = blockSize;
    this.state = 0;
    this.output = new BitWriter();

    initialize();
  }

  @Override
  public int process(byte[] data, int offset, int size)
    throws ErrorCodeException
  {
    try
    {
      switch (this.state) {
      case 1:
        if (this.asyncEnc == null)
          this.asyncEnc = new BlockEncoder(null, this.blockSize, this, size);
        this.asyncEnc.finish();

        this.state = 2;

        break;
      case 0:
        this.state = 3;

        this.asyncEnc = new BlockEncoder(null, this.blockSize, this, size > 0 ? size : 4096);
        // falls through to start encoding
      case 3:
        if (!isFinished()) {
          while (true) {
            int i = nextValue();

            if (i != -1)
              this.asyncEnc.write(i);
            else {
              return 0;
            }
          }
        }
        break;
      default:
        return 0;
      }
      return 0;
    }
    catch (Exception e)
    {
      throw new ErrorCodeException(104, "Error encoding data.");
    }
  }

  public void setSink(ByteSink sink)
  {
    this.sink = sink;
  }

  public void writeData(byte[] data, int offset, int length)
  {
    if (this.sink != null)
      try {
        this.sink.write(data, offset, length);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    this.bytesProcessed += length;
  }
}
