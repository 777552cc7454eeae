package ZalroRio;

import java.math.BigDecimal;

/**
 * A literal parsed into its typed value: a boolean, a whole number (Long) or a decimal number
 * (BigDecimal). parse() rejects anything else.
 */
public class ValueParser {
  private final Object value;

  private ValueParser(Object value) {
    this.value = value;
  }

  public static ValueParser parse(String s) {
    String text = s.trim();
    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
      return new ValueParser(Boolean.valueOf(text));
    }
    BigDecimal number = new BigDecimal(text);
    if (number.scale() <= 0) {
      try {
        return new ValueParser(number.longValueExact());
      } catch (ArithmeticException tooLarge) {
        return new ValueParser(number);
      }
    }
    return new ValueParser(number);
  }

  public Object getValue() {
    return value;
  }
}
