package ZalroRio;

/**
 * Receives the bytes an encoder makes (BlockEncoder without a sink).
 */
public interface EncodedDataHandler {
  void writeData(byte[] data, int offset, int length);
}
