package ZalroRio;

/** The text of an exception as the result writers report it. */
class ExceptionText {
  private ExceptionText() {
  }

  /** The exception's message, or its class name where it has none. */
  static String describe(Exception e) {
    return ErrorCodeException.messageOf(e);
  }

  /** The message followed by the messages of the exceptions that caused it. */
  static String format(Exception e) {
    StringBuilder text = new StringBuilder(describe(e));
    for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
      text.append(" Caused by: ").append(ErrorCodeException.messageOf(cause));
    }
    return text.toString();
  }
}
