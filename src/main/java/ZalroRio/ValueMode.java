package ZalroRio;

/**
 * How the driver reports empty and null values: the EmptyValueMode property (EmptyAsEmpty, the
 * default, or EmptyAsNull) and the NullValueMode property (ReturnAsNull, the default, or
 * ReturnAsEmpty).
 */
public enum ValueMode {
  DEFAULT_EMPTY,
  EMPTY_AS_NULL,
  DEFAULT_NULL,
  NULL_AS_EMPTY;

  /** The EmptyValueMode property's value; an empty value keeps the default. */
  public static ValueMode parseEmptyMode(String value) {
    if (StringUtils.isNullOrEmpty(value) || value.equalsIgnoreCase("EmptyAsEmpty")) {
      return DEFAULT_EMPTY;
    }
    if (value.equalsIgnoreCase("EmptyAsNull")) {
      return EMPTY_AS_NULL;
    }
    throw new CacheException("EmptyValueMode",
        "Invalid value for EmptyValueMode [" + value + "]. Expected EmptyAsEmpty or EmptyAsNull.");
  }

  /** The NullValueMode property's value; an empty value keeps the default. */
  public static ValueMode parseNullMode(String value) {
    if (StringUtils.isNullOrEmpty(value) || value.equalsIgnoreCase("ReturnAsNull")) {
      return DEFAULT_NULL;
    }
    if (value.equalsIgnoreCase("ReturnAsEmpty")) {
      return NULL_AS_EMPTY;
    }
    throw new CacheException("NullValueMode",
        "Invalid value for NullValueMode [" + value + "]. Expected ReturnAsNull or ReturnAsEmpty.");
  }
}
