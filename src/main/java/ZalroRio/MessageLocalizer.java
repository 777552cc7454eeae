package ZalroRio;

/**
 * Formats catalogue messages: the source's text for the message, with each {n} replaced by
 * the n-th argument.
 */
public class MessageLocalizer {
  public static final String DEFAULT_DOMAIN = "default";

  public static String format(MessageSource source, String message, Object... args) {
    String text = source.localize(DEFAULT_DOMAIN, message);
    if (text == null || args == null || args.length == 0) {
      return text;
    }
    String[] values = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      values[i] = String.valueOf(args[i]);
    }
    return StringUtils.format(text, values);
  }

  public static SqlException createException(MessageSource source, String code, String message,
      Object... args) {
    return new SqlException(code, format(source, message, args));
  }
}
