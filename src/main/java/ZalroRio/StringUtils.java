package ZalroRio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The package's string and file helpers. It builds on StringUtils2, whose static members
 * (isEmpty, getIntValue, getBooleanValue, defaultIfEmpty...) it inherits.
 */
public class StringUtils extends StringUtils2 {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** Replaces each {n} in the pattern with args[n]. */
  public static String format(String pattern, String[] args) {
    if (pattern == null || args == null) {
      return pattern;
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char ch = pattern.charAt(i);
      int close = ch == '{' ? pattern.indexOf('}', i) : -1;
      if (close > i + 1) {
        String index = pattern.substring(i + 1, close);
        if (index.chars().allMatch(Character::isDigit) && Integer.parseInt(index) < args.length) {
          sb.append(args[Integer.parseInt(index)]);
          i = close + 1;
          continue;
        }
      }
      sb.append(ch);
      i++;
    }
    return sb.toString();
  }

  /** Joins a folder and a file name; an absolute or empty-folder name is returned as it is. */
  public static String combinePath(String folder, String name) {
    if (isNullOrEmpty(folder)) {
      return name;
    }
    if (isNullOrEmpty(name)) {
      return folder;
    }
    if (new File(name).isAbsolute()) {
      return name;
    }
    return new File(folder, name).getPath();
  }

  /** Creates the file's folder and the file itself where they do not exist yet. */
  public static void prepareFile(String path, String encoding) {
    File file = new File(path);
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    if (!file.exists()) {
      try (Writer w = new OutputStreamWriter(new FileOutputStream(file),
          isEmpty(encoding) ? UTF8_CHARSET : encoding)) {
        // creates the empty file in the encoding the log lines are written in
      } catch (IOException ex) {
        throw new CacheException("prepareFile", ex.getMessage());
      }
    }
  }

  /** Appends the text and a line break to the file. */
  public static void appendLine(String text, String path) throws CacheException {
    try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
      w.write(text);
      w.write(System.lineSeparator());
    } catch (IOException ex) {
      throw new CacheException("appendLine", ex.getMessage());
    }
  }

  /** HTML-encodes the text; with escapeSpaces each space becomes &amp;nbsp;. */
  public static String htmlEncode(String text, boolean escapeSpaces) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case ' ': sb.append(escapeSpaces ? "&nbsp;" : " "); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  /** Splits the text at each occurrence of the literal separator, keeping empty parts. */
  public static String[] split(String text, String separator) {
    if (text == null) {
      return new String[0];
    }
    java.util.List<String> parts = new java.util.ArrayList<>();
    int start = 0;
    int at;
    while (!separator.isEmpty() && (at = text.indexOf(separator, start)) >= 0) {
      parts.add(text.substring(start, at));
      start = at + separator.length();
    }
    parts.add(text.substring(start));
    return parts.toArray(new String[0]);
  }

  /** The UTF-8 bytes of the text. */
  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** Splits the text at each occurrence of the delimiter; with trim each part is trimmed. */
  public static String[] split(String text, String delimiter, boolean trim) {
    String[] parts = split(text, delimiter);
    for (int i = 0; trim && i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /** The text trimmed; null becomes "". */
  public static String normalize(String text) {
    return text == null ? "" : text.trim();
  }

  /** The int value of the text, or the default when it is empty (see getIntValue). */
  public static int toInt(String value, int defaultValue) {
    return getIntValue(value, defaultValue);
  }

  /** The boolean value of the text, or the default when it is empty (see getBooleanValue). */
  public static boolean toBoolean(String value, boolean defaultValue) {
    return getBooleanValue(value, defaultValue);
  }

  /** Null, empty or only whitespace. */
  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** The name a script calls the formatter or function by (e.g. "regexmatch"). */
  public static String getName(Object formatter) {
    return ScriptRegistry.nameOf(formatter);
  }
}
