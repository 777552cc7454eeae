package ZalroRio;

import java.util.regex.Matcher;

/** A match of a RegexPattern over one input. */
class RegexMatcher {
  private final String input;
  private final Matcher matcher;

  RegexMatcher(String input, Matcher matcher) {
    this.input = input;
    this.matcher = matcher;
  }

  boolean find() {
    return matcher.find();
  }

  /** The input with the match found last replaced ($n refers to group n). */
  String replace(String replacement) {
    StringBuffer sb = new StringBuffer();
    matcher.appendReplacement(sb, replacement);
    sb.append(input.substring(matcher.end()));
    return sb.toString();
  }
}
