package ZalroRio;

import java.util.Hashtable;

/**
 * Reads connection-string text: "name=value" pairs separated by ';'. A value may be quoted
 * with " or ' (a doubled quote inside stands for one), so it can hold ';' and '='. Names and
 * unquoted values are trimmed; a pair without '=' gets the value "".
 */
public class PropertyParser {
  private PropertyParser() {
  }

  public static Hashtable parse(String text) throws CacheException {
    Hashtable<String, String> result = new Hashtable<String, String>();
    if (text == null) {
      return result;
    }
    int i = 0;
    int n = text.length();
    while (i < n) {
      int nameStart = i;
      while (i < n && text.charAt(i) != '=' && text.charAt(i) != ';') {
        i++;
      }
      String name = text.substring(nameStart, i).trim();
      String value = "";
      if (i < n && text.charAt(i) == '=') {
        i++;
        while (i < n && Character.isWhitespace(text.charAt(i))) {
          i++;
        }
        if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
          char quote = text.charAt(i++);
          StringBuilder sb = new StringBuilder();
          while (true) {
            if (i >= n) {
              throw new CacheException("PropertyParser", "The value of the property " + name + " has no closing quote.");
            }
            char ch = text.charAt(i++);
            if (ch == quote) {
              if (i < n && text.charAt(i) == quote) {
                sb.append(quote);
                i++;
                continue;
              }
              break;
            }
            sb.append(ch);
          }
          value = sb.toString();
          while (i < n && text.charAt(i) != ';') {
            if (!Character.isWhitespace(text.charAt(i))) {
              throw new CacheException("PropertyParser", "Unexpected text after the quoted value of the property " + name + ".");
            }
            i++;
          }
        } else {
          int valueStart = i;
          while (i < n && text.charAt(i) != ';') {
            i++;
          }
          value = text.substring(valueStart, i).trim();
        }
      }
      if (name.length() > 0) {
        result.put(name, value);
      }
      i++;
    }
    return result;
  }

  /** The text as an int; anything but a whole number is an error. */
  public static int parseInt(String text) throws CacheException {
    try {
      return Integer.parseInt(text.trim());
    } catch (RuntimeException ex) {
      throw new CacheException("PropertyParser", "The value [" + text + "] is not an integer.");
    }
  }
}
