package ZalroRio;

/** Argument checks of the SQL math functions. */
final class MathArgs {
  private MathArgs() {
  }

  /** Parses the text into result[0]; false when it is not a number. */
  static boolean tryParseDouble(String text, double[] result) {
    if (text == null) {
      return false;
    }
    try {
      result[0] = Double.parseDouble(text.trim());
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /** Throws the function's error for an argument that is not a number. */
  static void invalidNumber(String function, String value) throws SqlException {
    throw Messages.createException(function, "Invalid number: [{0}].", value);
  }
}
