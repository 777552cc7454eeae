package ZalroRio;

import java.io.IOException;

/**
 * An I/O failure of a compressor or decompressor (CompressionCodec), carried unchecked.
 */
public class CompressionException extends CodecException {
  public CompressionException(IOException cause) {
    super(ErrorCodeException.messageOf(cause));
    initCause(cause);
  }
}
