package ZalroRio;

/**
 * A read or a write of one connection property by name, as the host hands it to the
 * connection: a read has no value; a write carries the value as text.
 */
public class PropertyRequest {
  private final String name;
  private final String value;
  private final boolean read;

  /** A read of the property. */
  public PropertyRequest(String name) {
    this.name = name;
    this.value = null;
    this.read = true;
  }

  /** A write of the value to the property. */
  public PropertyRequest(String name, String value) {
    this.name = name;
    this.value = value;
    this.read = false;
  }

  public boolean isNamed(String propertyName) {
    return name != null && name.equalsIgnoreCase(propertyName);
  }

  public boolean isRead() {
    return read;
  }

  public String getStringValue() {
    return value;
  }

  /** The value as an int; text that is no integer is an error. */
  public int getIntValue() throws CacheException {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException ex) {
      throw new CacheException("PropertyRequest", "The property " + name + " requires an integer value: [" + value + "].");
    }
  }

  /** The value as a boolean (true/false, yes/no, 1/0). */
  public boolean getBooleanValue() throws CacheException {
    return StringUtils.getBooleanValue(value, false);
  }
}
