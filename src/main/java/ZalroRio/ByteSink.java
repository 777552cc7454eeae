package ZalroRio;

import java.io.IOException;

/**
 * Takes the encoded bytes of an EncodingStream.
 */
public interface ByteSink {
  void write(byte[] data, int offset, int length) throws IOException;
}
