package ZalroRio;

/**
 * The value of a record field held as bytes. Subclasses call init(type, size, nullable) with
 * their field type code, and set format to the display format of toString (3: hex dump, see
 * BinaryStringValue). toString writes the value's length into text; subclasses append to it.
 */
abstract class FieldValue {
  protected int type;
  protected int size;
  protected boolean nullable;
  protected int format;
  protected TextBuilder text = new TextBuilder();
  private byte[] data = new byte[0];

  protected void init(int type, int size, boolean nullable) {
    this.type = type;
    this.size = size;
    this.nullable = nullable;
    this.data = new byte[0];
  }

  public void setBytes(byte[] value) {
    data = value == null ? new byte[0] : value.clone();
  }

  public byte[] getBytes() {
    return data;
  }

  public int getLength() {
    return data.length;
  }

  @Override
  public String toString() {
    text.clear();
    text.append(Integer.toString(getLength()));
    return text.getText();
  }
}
