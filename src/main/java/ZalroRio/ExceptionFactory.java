package ZalroRio;

/**
 * Makes the driver's errors by kind: the message is formatted with its {n} arguments, and the
 * kind ("HttpException", "OAuthContextException"...) becomes the error's source.
 */
public class ExceptionFactory {
  private ExceptionFactory() {
  }

  public static CacheException create(String type, String message, Object... args) {
    String[] texts = new String[args == null ? 0 : args.length];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = String.valueOf(args[i]);
    }
    String text = StringUtils.format(message, texts);
    if ("HttpException".equals(type)) {
      return new HttpRequestException(text);
    }
    return new CacheException(type, text);
  }
}
