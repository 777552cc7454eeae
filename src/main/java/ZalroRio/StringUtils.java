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

  /** The line separator written between the lines of the driver's text files. */
  public static final String NEWLINE = System.lineSeparator();

  /** The message of an exception, or its class name where it has none. */
  public static String messageOf(Throwable e) {
    return ErrorCodeException.messageOf(e);
  }

  /** Whether the file or folder exists; a jar: path is looked up on the class path. */
  public static boolean fileExists(String path) {
    if (isNullOrEmpty(path)) {
      return false;
    }
    return isJarPath(path) ? ResourceLoader.exists(stripJarPrefix(path)) : new File(path).exists();
  }

  public static boolean directoryExists(String path) {
    return !isNullOrEmpty(path) && new File(path).isDirectory();
  }

  /**
   * The folder a path names: a folder (or a jar: path) as it is, otherwise the folder the file
   * is in; "" when the path has no folder part.
   */
  public static String getFolder(String path) {
    if (isNullOrEmpty(path) || isJarPath(path) || new File(path).isDirectory()) {
      return path;
    }
    String parent = new File(path).getParent();
    return parent == null ? "" : parent;
  }

  public static boolean isAbsolutePath(String path) {
    return !isNullOrEmpty(path) && new File(path).isAbsolute();
  }

  /** A path inside the class path: "jar://folder/file" or "jar:file:/x.jar!/folder/file". */
  public static boolean isJarPath(String path) {
    return path != null && path.toLowerCase().startsWith("jar:");
  }

  /** The class-path name of a jar: path ("jar://a/b" and "jar:file:/x.jar!/a/b" give "a/b"). */
  public static String stripJarPrefix(String path) {
    int bang = path.indexOf("!/");
    if (bang >= 0) {
      return path.substring(bang + 2);
    }
    return path.toLowerCase().startsWith("jar://") ? path.substring(6) : path.substring(4);
  }

  /** The class-path names of the files directly in the folder a jar: path names. */
  public static String[] listJarEntries(String path) {
    return ResourceLoader.list(stripJarPrefix(path));
  }

  /** The paths of the files in the folder whose names match the glob ("*.dll"). */
  public static String[] listFiles(String folder, String glob) {
    java.nio.file.PathMatcher matcher = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + glob);
    File[] files = new File(folder).listFiles();
    java.util.List<String> found = new java.util.ArrayList<>();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isFile() && matcher.matches(files[i].toPath().getFileName())) {
        found.add(files[i].getPath());
      }
    }
    return found.toArray(new String[0]);
  }

  public static boolean deleteFile(String path) {
    return new File(path).delete();
  }

  /** Splits the text at each occurrence of the character, keeping empty parts. */
  public static String[] split(String text, char separator) {
    return split(text, String.valueOf(separator));
  }

  /**
   * Splits the text at any of the delimiter characters; with trim each part is trimmed and
   * the empty parts are left out ("GET, POST" with ", " gives GET and POST).
   */
  public static String[] split(String text, boolean trim, String delimiters) {
    java.util.List<String> parts = new java.util.ArrayList<>();
    int start = 0;
    for (int i = 0; text != null && i <= text.length(); i++) {
      if (i == text.length() || delimiters.indexOf(text.charAt(i)) >= 0) {
        String part = trim ? text.substring(start, i).trim() : text.substring(start, i);
        if (!trim || part.length() > 0) {
          parts.add(part);
        }
        start = i + 1;
      }
    }
    return parts.toArray(new String[0]);
  }

  public static String[] split(String text, boolean trim, char delimiter) {
    return split(text, trim, String.valueOf(delimiter));
  }

  /** The key under which a connection property is kept: lower case, trimmed. */
  public static String normalizeKey(String key) {
    return key == null ? null : key.trim().toLowerCase();
  }

  /** The value of a connection property as it may be logged: secrets are masked. */
  public static String maskValue(String key, String value) {
    String k = key == null ? "" : key.toLowerCase();
    boolean secret = k.contains("password") || k.equals("pwd") || k.contains("secret")
        || k.contains("token") || k.endsWith("key") && !k.endsWith("primarykey") && !k.endsWith("cachekey");
    return secret && !isNullOrEmpty(value) ? "********" : value;
  }

  /**
   * A connection string ("a=1;password=x" or a JDBC URL with ;key=value parts) with the values
   * of its secret keys masked; with maskAll every value is masked.
   */
  public static String maskConnectionString(String connectionString, boolean maskAll) {
    if (connectionString == null) {
      return null;
    }
    String[] parts = split(connectionString, ";");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (i > 0) {
        sb.append(';');
      }
      if (eq > 0) {
        String key = parts[i].substring(0, eq);
        String value = parts[i].substring(eq + 1);
        sb.append(key).append('=').append(maskAll && value.length() > 0 ? "********" : maskValue(key.trim(), value));
      } else {
        sb.append(parts[i]);
      }
    }
    return sb.toString();
  }

  /** Whether the text is an SQL statement rather than a bare table or script name. */
  public static boolean isQuery(String text) {
    if (isNullOrEmpty(text)) {
      return false;
    }
    String first = text.trim().split("[\\s(]", 2)[0].toUpperCase();
    return java.util.Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE", "UPSERT", "EXEC", "EXECUTE",
        "CALL", "CREATE", "DROP", "CACHE", "REPLICATE", "WITH", "GETDELETED", "TRUNCATE").contains(first);
  }

  /** The file name of a script path, without its folder ("/a/Products.rsd" gives Products.rsd). */
  public static String resolveFileName(Object context, String path) {
    String name = path.replace('\\', '/');
    return name.substring(name.lastIndexOf('/') + 1);
  }

  /** The object (table or procedure) a script path names: its file name without extension. */
  public static String resolveObjectName(Object context, String path) {
    String name = resolveFileName(context, path);
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }
}
