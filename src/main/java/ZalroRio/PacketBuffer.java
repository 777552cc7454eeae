package ZalroRio;

import java.util.Arrays;

/**
 * A growable byte buffer for wire packets. Values are written at the end of the bytes held
 * (length) in the little-endian order of MS-TDS; the header ints are big-endian (network order).
 * Reads start at position. DataStreamProcessor and ServerCursor fill one with TDS tokens and hand
 * its contents to a PacketChannel; HeaderedPacketBuffer puts a 16-byte header in front.
 */
class PacketBuffer {
  protected byte[] data;
  /** The next byte to read. */
  protected int position;
  /** The number of bytes held. */
  protected int length;

  public PacketBuffer() {
    this.data = new byte[256];
  }

  /** A buffer holding the bytes, to be read from the start. */
  public PacketBuffer(byte[] bytes) {
    this.data = bytes;
    this.length = bytes.length;
  }

  private void grow(int n) {
    if (length + n > data.length) {
      data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
    }
  }

  public void writeByte(int b) {
    grow(1);
    data[length++] = (byte) b;
  }

  /** Two bytes, little-endian. */
  public void writeShort(int v) {
    writeByte(v);
    writeByte(v >> 8);
  }

  /** An unsigned 16-bit value (USHORT), little-endian. */
  public void writeUShort(int v) {
    writeShort(v & 0xFFFF);
  }

  /** The count field of a token (the column count of COLMETADATA): a USHORT. */
  public void writeCount(int count) {
    writeUShort(count);
  }

  /** Four bytes, little-endian. */
  public void writeInt(int v) {
    writeShort(v);
    writeShort(v >> 16);
  }

  /** Eight bytes, little-endian. */
  public void writeLong(long v) {
    writeInt((int) v);
    writeInt((int) (v >>> 32));
  }

  public void writeBytes(byte[] bytes) {
    writeBytes(bytes, 0, bytes.length);
  }

  public void writeBytes(byte[] bytes, int offset, int count) {
    grow(count);
    System.arraycopy(bytes, offset, data, length, count);
    length += count;
  }

  /** A header int: four bytes, big-endian. */
  public void writeHeaderInt(int v) {
    writeByte(v >> 24);
    writeByte(v >> 16);
    writeByte(v >> 8);
    writeByte(v);
  }

  /** A byte array prefixed with its length as a USHORT. */
  public void writeBytesField(byte[] bytes) {
    writeUShort(bytes.length);
    writeBytes(bytes, 0, bytes.length);
  }

  /** Throws when fewer than n bytes are left to read. */
  protected void ensureAvailable(int n) {
    if (n < 0 || position + n > length) {
      throw new DecodeException(1, "The packet ends before the " + n + " bytes to read at offset " + position + " (" + length + " bytes).");
    }
  }

  public byte readByte() {
    ensureAvailable(1);
    return data[position++];
  }

  public byte[] readBytes(int n) {
    ensureAvailable(n);
    byte[] bytes = Arrays.copyOfRange(data, position, position + n);
    position += n;
    return bytes;
  }

  /** A header int written by writeHeaderInt. */
  public int readHeaderInt() {
    ensureAvailable(4);
    int v = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
        | ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
    position += 4;
    return v;
  }

  /** A byte array written by writeBytesField. */
  public byte[] readBytesField() {
    ensureAvailable(2);
    int n = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
    position += 2;
    return readBytes(n);
  }

  /** The number of bytes this buffer's packet carries. */
  public int getMaxSize() {
    return length;
  }

  /** The bytes written so far. */
  public byte[] contents() {
    return Arrays.copyOf(data, length);
  }

  public byte[] toByteArray() {
    return contents();
  }

  /** Empties the buffer for the next packet. */
  public void reset() {
    length = 0;
    position = 0;
  }
}
