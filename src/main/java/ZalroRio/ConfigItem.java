package ZalroRio;

/**
 * One configuration setting handed to a component's getOption: "Name" reads the option,
 * "Name=value" sets it.
 */
class ConfigItem {
  private final String name;
  private final String value;

  ConfigItem(String setting) {
    String text = setting == null ? "" : setting;
    int eq = text.indexOf('=');
    if (eq < 0) {
      name = text.trim();
      value = null;
    } else {
      name = text.substring(0, eq).trim();
      value = text.substring(eq + 1).trim();
    }
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isNamed(String optionName) {
    return name.equalsIgnoreCase(optionName);
  }

  /** True when the setting only reads the option (no "=value"). */
  public boolean isGet() {
    return value == null;
  }

  public boolean getBooleanValue() {
    return StringUtils.toBoolean(value, false);
  }

  public int getIntValue() {
    return StringUtils.toInt(value, 0);
  }
}
