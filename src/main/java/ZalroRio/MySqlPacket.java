package ZalroRio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The payload of one MySQL protocol packet, built for writing or wrapped for reading, with
 * the protocol's integer and string encodings: fixed-length little-endian integers,
 * length-encoded integers (1 byte below 251, else 0xFC + 2, 0xFD + 3 or 0xFE + 8 bytes; 0xFB
 * marks NULL), length-encoded strings and NUL-terminated strings.
 */
class MySqlPacket {
  /** The byte that stands for a NULL value in a text row. */
  static final int NULL_VALUE = 0xFB;

  private final ByteArrayOutputStream out;
  private final byte[] data;
  private int position;

  /** An empty payload to write. */
  MySqlPacket() {
    out = new ByteArrayOutputStream();
    data = null;
  }

  private MySqlPacket(byte[] payload) {
    out = null;
    data = payload;
  }

  /** A received payload to read. */
  static MySqlPacket wrap(byte[] payload) {
    return new MySqlPacket(payload);
  }

  // ---- writing

  MySqlPacket int1(int value) {
    out.write(value & 0xFF);
    return this;
  }

  MySqlPacket int2(int value) {
    return intN(value, 2);
  }

  MySqlPacket int3(int value) {
    return intN(value, 3);
  }

  MySqlPacket int4(long value) {
    return intN(value, 4);
  }

  private MySqlPacket intN(long value, int bytes) {
    for (int i = 0; i < bytes; i++) {
      out.write((int) (value >>> (8 * i)) & 0xFF);
    }
    return this;
  }

  MySqlPacket lenencInt(long value) {
    if (value >= 0 && value < 251) {
      return int1((int) value);
    }
    if (value >= 0 && value < 0x10000) {
      return int1(0xFC).int2((int) value);
    }
    if (value >= 0 && value < 0x1000000) {
      return int1(0xFD).int3((int) value);
    }
    return int1(0xFE).intN(value, 8);
  }

  MySqlPacket bytes(byte[] value) {
    out.write(value, 0, value.length);
    return this;
  }

  MySqlPacket lenencBytes(byte[] value) {
    return lenencInt(value.length).bytes(value);
  }

  /** A length-encoded string; null becomes the NULL marker 0xFB. */
  MySqlPacket lenencString(String value, Charset charset) {
    if (value == null) {
      return int1(NULL_VALUE);
    }
    return lenencBytes(value.getBytes(charset));
  }

  MySqlPacket nulString(String value, Charset charset) {
    return bytes(value.getBytes(charset)).int1(0);
  }

  /** A string that runs to the end of the packet. */
  MySqlPacket eofString(String value, Charset charset) {
    return bytes(value.getBytes(charset));
  }

  MySqlPacket zeros(int count) {
    for (int i = 0; i < count; i++) {
      out.write(0);
    }
    return this;
  }

  byte[] toByteArray() {
    return out.toByteArray();
  }

  // ---- reading

  boolean hasMore() {
    return position < data.length;
  }

  int remaining() {
    return data.length - position;
  }

  int readInt1() {
    return data[position++] & 0xFF;
  }

  int readInt2() {
    return (int) readIntN(2);
  }

  long readInt4() {
    return readIntN(4);
  }

  private long readIntN(int bytes) {
    long value = 0;
    for (int i = 0; i < bytes; i++) {
      value |= (long) (data[position++] & 0xFF) << (8 * i);
    }
    return value;
  }

  /** A length-encoded integer; -1 for the NULL marker. */
  long readLenencInt() {
    int first = readInt1();
    switch (first) {
      case 0xFB: return -1;
      case 0xFC: return readIntN(2);
      case 0xFD: return readIntN(3);
      case 0xFE: return readIntN(8);
      default: return first;
    }
  }

  byte[] readBytes(int count) {
    byte[] value = new byte[count];
    System.arraycopy(data, position, value, 0, count);
    position += count;
    return value;
  }

  byte[] readLenencBytes() {
    long length = readLenencInt();
    return length < 0 ? null : readBytes((int) length);
  }

  /** A NUL-terminated string (or the rest of the packet when there is no NUL). */
  String readNulString(Charset charset) {
    int end = position;
    while (end < data.length && data[end] != 0) {
      end++;
    }
    String value = new String(data, position, end - position, charset);
    position = Math.min(end + 1, data.length);
    return value;
  }

  String readEofString(Charset charset) {
    String value = new String(data, position, data.length - position, charset);
    position = data.length;
    return value;
  }

  void skip(int count) {
    position += count;
  }
}
