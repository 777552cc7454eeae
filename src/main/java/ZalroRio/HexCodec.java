package ZalroRio;

/**
 * Hex digits to bytes and back: decodeByte reads the two digits of a %xx escape
 * (NameValuePair), toHex writes a byte as two upper-case digits (BinaryStringValue).
 */
class HexCodec {
  public static byte decodeByte(byte[] data, int offset) {
    int hi = offset + 1 < data.length ? Character.digit(data[offset], 16) : -1;
    int lo = hi >= 0 ? Character.digit(data[offset + 1], 16) : -1;
    if (lo < 0) {
      throw new DecodeException(1, "Invalid hex escape at offset " + offset + ".");
    }
    return (byte) ((hi << 4) | lo);
  }

  public static String toHex(byte b) {
    return String.format("%02X", b & 0xff);
  }
}
