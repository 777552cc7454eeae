package ZalroRio;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Wildcard matching ('*' any run of characters, '?' one character), as rsb:match type="glob"
 * and the attribute-name patterns ("other:*") use it.
 */
final class Glob {
  private Glob() {
  }

  static boolean matches(String value, String pattern) {
    return matches(value, pattern, false);
  }

  static boolean matches(String value, String pattern, boolean ignoreCase) {
    return FilenameUtils.wildcardMatch(value, pattern,
        ignoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE);
  }
}
