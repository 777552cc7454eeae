package ZalroRio;

/** Message texts with {n} placeholders (Messages.format), and the messages of the rowsets. */
class MessageFormatter {
  private MessageFormatter() {
  }

  static String format(String message, Object... args) {
    return Messages.format(message, args);
  }

  /** The message of a schema rowset called without a restriction it needs. */
  static String missingRestriction(String rowset, String restriction) {
    return format("The restriction {1} is required for the rowset {0}.", rowset, restriction);
  }
}
