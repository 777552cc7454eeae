package ZalroRio;

import java.nio.charset.Charset;

/**
 * The text charset of a provider: an explicit charset, or else the one of the charset
 * mode (0: UTF-8; 1, chosen on a Japanese locale: Shift_JIS). With useSystemDefault the
 * mode-0 charset is the platform's default instead of UTF-8.
 */
public class CharsetConfig {
  private final boolean useSystemDefault;
  private int mode;
  private String charset = "";

  public CharsetConfig(boolean useSystemDefault) {
    this.useSystemDefault = useSystemDefault;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public String getCharset() {
    if (charset.length() > 0) {
      return charset;
    }
    if (mode == 1) {
      return "Shift_JIS";
    }
    return useSystemDefault ? Charset.defaultCharset().name() : "UTF-8";
  }

  /** Sets the charset; an empty value goes back to the mode's charset. */
  public void setCharset(String charset) {
    if (charset != null && charset.length() > 0 && !Charset.isSupported(charset)) {
      throw new ProviderException(202, "Unsupported charset \"" + charset + "\".");
    }
    this.charset = charset == null ? "" : charset;
  }
}
