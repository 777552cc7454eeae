package ZalroRio;

/**
 * Up to four byte arrays and two strings carried beside a codec's data.
 */
public class BytePayload {
  private byte[] primary;
  private byte[] secondary;
  private byte[] tertiary;
  private byte[] quaternary;
  private String primaryString = "";
  private String secondaryString = "";

  public BytePayload() {
    this(null, null, null, null);
  }

  public BytePayload(byte[] primary, byte[] secondary, byte[] tertiary) {
    this(primary, secondary, tertiary, null);
  }

  public BytePayload(byte[] primary, byte[] secondary, byte[] tertiary, byte[] quaternary) {
    this.primary = primary;
    this.secondary = secondary;
    this.tertiary = tertiary;
    this.quaternary = quaternary;
  }

  public byte[] getPrimary() {
    return primary;
  }

  public void setPrimary(byte[] primary) {
    this.primary = primary;
  }

  public byte[] getSecondary() {
    return secondary;
  }

  public void setSecondary(byte[] secondary) {
    this.secondary = secondary;
  }

  public byte[] getTertiary() {
    return tertiary;
  }

  public void setTertiary(byte[] tertiary) {
    this.tertiary = tertiary;
  }

  public byte[] getQuaternary() {
    return quaternary;
  }

  public void setQuaternary(byte[] quaternary) {
    this.quaternary = quaternary;
  }

  public String getPrimaryString() {
    return primaryString;
  }

  public void setPrimaryString(String primaryString) {
    this.primaryString = primaryString;
  }

  public String getSecondaryString() {
    return secondaryString;
  }

  public void setSecondaryString(String secondaryString) {
    this.secondaryString = secondaryString;
  }
}
