package ZalroRio;

/**
 * A reusable text buffer (SignatureFinder, FieldValue).
 */
class TextBuilder {
  private final StringBuilder sb = new StringBuilder();

  public void append(String s) {
    sb.append(s);
  }

  public String getText() {
    return sb.toString();
  }

  public void clear() {
    sb.setLength(0);
  }
}
