package ZalroRio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Collects bytes and decodes them as text in a charset (UTF-8 where none or an unknown one is
 * set), as NameValuePair does for the %xx escapes of an RFC 2231 value.
 */
class StringAccumulator {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private Charset charset = StandardCharsets.UTF_8;

  public void setCharset(String name) {
    try {
      charset = name == null || name.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(name);
    } catch (IllegalArgumentException e) {
      charset = StandardCharsets.UTF_8;
    }
  }

  public void append(int b) {
    bytes.write(b);
  }

  public String toDecodedString() {
    return new String(bytes.toByteArray(), charset);
  }
}
