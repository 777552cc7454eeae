package ZalroRio;

/**
 * Where ChunkedBufferDecoder streams the content octets it decodes.
 */
interface ChunkOutput {
  void write(byte[] data, int offset, int length);
}
