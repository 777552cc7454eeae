package ZalroRio;

import java.io.InputStream;

/**
 * The inflated bytes of a StreamDecoder's input. Running out of input mid-stream is the error
 * code 130, which the decoder takes as "feed more".
 */
class InflaterSource extends DecompressingInputStream {
  public InflaterSource(InputStream input, InflateOptions options) {
    super(input);
    setRawMode(options == null || options.isRawMode());
  }

  @Override
  protected int endOfInput() {
    throw new ErrorCodeException(130, "More compressed input is needed.");
  }
}
