package ZalroRio;

/**
 * Reads a blob of length-prefixed fields (a 4-byte big-endian length, then the bytes), as
 * in SSH key blobs.
 */
public class BlobReader {
  private final byte[] data;
  private int pos;

  public BlobReader(byte[] data) {
    this.data = data;
  }

  /** The bytes of the next field. */
  public byte[] readBytes() {
    int length = readLength();
    byte[] out = java.util.Arrays.copyOfRange(data, pos, pos + length);
    pos += length;
    return out;
  }

  /** Passes over the next field. */
  public void skip() {
    int length = readLength();
    pos += length;
  }

  private int readLength() {
    if (pos + 4 > data.length) {
      throw new DecodeException(280, "Unexpected end of key data.");
    }
    int length = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    pos += 4;
    if (length < 0 || length > data.length - pos) {
      throw new DecodeException(280, "Invalid field length in key data.");
    }
    return length;
  }
}
