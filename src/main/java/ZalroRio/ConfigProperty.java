package ZalroRio;

/**
 * A configuration setting "name=value"; without "=" it is a query for the setting's value.
 */
public class ConfigProperty {
  private final String name;
  private final String value;
  private final boolean query;

  public ConfigProperty(String setting) {
    int eq = setting.indexOf('=');
    this.query = eq < 0;
    this.name = (query ? setting : setting.substring(0, eq)).trim();
    this.value = query ? "" : setting.substring(eq + 1).trim();
  }

  public String getName() {
    return name;
  }

  /** Whether this is the setting of the given name (case-insensitive). */
  public boolean is(String settingName) {
    return name.equalsIgnoreCase(settingName);
  }

  public boolean isQuery() {
    return query;
  }

  public String getValue() {
    return value;
  }

  public String getStringValue() {
    return value;
  }

  public boolean getBooleanValue() {
    return StringUtils.getBooleanValue(value, false);
  }

  public int getIntValue() {
    return StringUtils.getIntValue(value, 0);
  }
}
