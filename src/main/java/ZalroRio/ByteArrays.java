package ZalroRio;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers on byte arrays.
 */
public class ByteArrays {
  /** The UTF-8 bytes of a string. */
  public static byte[] toUtf8Bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
