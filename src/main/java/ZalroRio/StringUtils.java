package ZalroRio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Hashtable;

/**
 * The package's string and file helpers.
 */
public class StringUtils {
	public static final String UTF8_CHARSET = "utf-8";
	private static Hashtable entityMap = null;
	

	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		
		return (str.length() <= 0);
	}
	
	public static byte[] getBytes(String str, String charset) throws CacheException {
		if (str == null) {
			return null;
		}
		
		try {
			return str.getBytes(charset);
		} catch(Exception ex) {
			throw new CacheException("getBytes", SqlErrorCode.messageOf(ex));
		}
	}
	
	public static String decodeBytes(byte[] array, String charset) throws CacheException {
		if (array == null) {
			return null;
		}
		
		return decodeBytesRange(array, 0, array.length, charset);
	}
	
	public static String decodeBytesRange(byte[] array, int offset, int length, String charset) throws CacheException {
		if (array == null) {
			return null;
		}
		
		try {
			return new String(array, offset, length, charset);
		} catch(Exception ex) {
			throw new CacheException("getString", SqlErrorCode.messageOf(ex));
		}
	}
	
	/**
	 * Takes string and returns a string encoded in utf8 and base64 for interoperatability.
	 * @param s The string to normalize.
	 * @return Returns the resulting string.
	 * @throws CacheException on error.
	 */
	public static String normalizeUtf8(String s) throws CacheException {
		byte[] array = StringUtils.getBytes(s, UTF8_CHARSET);
		String output = StringUtils.encodeBase64(array);
		
		return output;
	}
	
	public static String encodeBase64(byte[] array) {
		if (array == null || array.length <= 0) {
			return "";
		}
		
		return Base64.getEncoder().encodeToString(array);
	}
	
	public static int getIntValue(String value, int defaultValue) throws CacheException {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		
		int result = 0;
		
		try {
			result = NumberFormat.getInstance().parse(value).intValue();
		} catch(Exception ex) {
			throw new CacheException("getValueAsInt", "Error parsing int value [" + value + "].");
		}
		
		return result;
	}
	
	public static boolean getBooleanValue(String value, boolean defaultValue) throws CacheException {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		
		String text = value.trim().toLowerCase();
		boolean result = false;
		
		if (text.equals("1") || text.equals("y") || text.equals("yes") || text.equals("true")) {
			result = true;
		} else if (text.equals("0") || text.equals("n") || text.equals("no") || text.equals("false")) {
			result = false;
		} else {
			throw new CacheException("getValueAsBool", "Error parsing boolean value [" + text + "].");
		}
		
		return result;
	}
	
	public static String defaultIfEmpty(String s, String defaultString) {
		return StringUtils.isEmpty(s) ? defaultString : s;
	}
	
	public static ValueParser parseOrDefault(String s, ValueParser defaultParser) {
		try {
			return ValueParser.parse(s);
		} catch(Exception ex) {
			return defaultParser;
		}
	}
	
	public static String escapeXml(String text) {
		if (entityMap == null) {
			entityMap = new Hashtable();
			entityMap.put("39", "&apos;");
			entityMap.put("34", "&quot;");
			entityMap.put("38", "&amp;");
			entityMap.put("60", "&lt;");
			entityMap.put("62", "&gt;");
		}
		
		StringBuffer buffer = new StringBuffer();
		
		for (int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			
			if (entityMap.containsKey("" + (int)ch)) {
				buffer.append(entityMap.get("" + (int)ch));
			} else {
				buffer.append(ch);
			}
		}
		
		return buffer.toString();
	}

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

  /** Reads a whole text file (UTF-8). */
  public static String readFile(String path) throws CacheException {
    try {
      return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new CacheException("readFile", "Unable to read the file " + path + ": " + ex.getMessage());
    }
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

  /** Parses a whole decimal integer; anything else is an error. */
  public static int parseInt(String text) throws CacheException {
    try {
      return Integer.parseInt(text.trim());
    } catch (RuntimeException ex) {
      throw new CacheException("parseInt", "Not an integer: [" + text + "].");
    }
  }

  /** Replaces each match of the regular expression; a null text stays null. */
  public static String replaceAll(String text, String regex, String replacement) {
    return text == null ? null : text.replaceAll(regex, replacement);
  }

  /** Form-encodes the text (UTF-8, space as '+'); null becomes "". */
  public static String urlEncode(String text) {
    return text == null ? "" : java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  /**
   * Whether an error status (HTTP 400 or more) should leave the last status as it was; set by
   * the system property ZalroRio.http.ignoreErrorStatus=true.
   */
  public static boolean ignoreErrorStatus() {
    return Boolean.getBoolean("ZalroRio.http.ignoreErrorStatus");
  }

  /**
   * The number of a certificate store type name (PFXFILE, JKSFILE, PEMKEY_FILE...): -1 for an
   * unknown name, AUTO (99) for an empty one.
   */
  public static int parseCertStoreType(String name) {
    if (isEmpty(name)) {
      return 99;
    }
    String[] names = {"USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB", "PEMKEY_FILE",
        "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_BLOB", "P7BFILE",
        "P7BBLOB", "SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB", "XMLFILE", "XMLBLOB", "JWKFILE",
        "JWKBLOB", "SECURITY_KEY", "BCFKSFILE", "BCFKSBLOB", "PKCS11"};
    String key = name.trim().toUpperCase();
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(key) || ("CST" + names[i]).equals(key)) {
        return i;
      }
    }
    if (key.equals("AUTO") || key.equals("CSTAUTO")) {
      return 99;
    }
    if (key.chars().allMatch(Character::isDigit)) {
      int value = Integer.parseInt(key);
      return value < names.length || value == 99 ? value : -1;
    }
    return -1;
  }

  /** Whether the text is a whole decimal integer (an optional minus, then digits). */
  public static boolean isInteger(String text) {
    return text != null && text.matches("-?\\d+");
  }

  /** Resolves JSON escapes (backslash sequences and backslash-u hex escapes); other text stays. */
  public static String unescape(String text) {
    if (text == null || text.indexOf('\\') < 0) {
      return text;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c != '\\' || i + 1 >= text.length()) {
        sb.append(c);
        continue;
      }
      char n = text.charAt(++i);
      switch (n) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          if (i + 4 < text.length() && text.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
            sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
            i += 4;
          } else {
            sb.append('\\').append(n);
          }
          break;
        default: sb.append(n);
      }
    }
    return sb.toString();
  }

  /**
   * The key as an item column name: whitespace and '#' (which marks an item's value list) become
   * '_'; an empty key becomes "_".
   */
  public static String toColumnName(String key) {
    if (isEmpty(key)) {
      return "_";
    }
    StringBuilder sb = new StringBuilder(key.length());
    for (char c : key.toCharArray()) {
      sb.append(Character.isWhitespace(c) || c == '#' ? '_' : c);
    }
    return sb.toString();
  }

  /** Turns each name into its column name, in place. */
  public static void prepareNames(String[] names) {
    for (int i = 0; names != null && i < names.length; i++) {
      names[i] = toColumnName(names[i]);
    }
  }

  /** Copies every value of the source item into the target; with replace, a copied column loses its old values. */
  public static void copyFields(Record source, Record target, boolean replace) {
    for (String name : source.getFieldNames()) {
      if (replace) {
        target.clearFields(name);
      }
      int count = source.fieldCount(name);
      for (int i = 0; i < count; i++) {
        target.add(name, source.getValueAt(name, i));
      }
    }
  }

  /** The exception's stack trace as text. */
  public static String getStackTrace(Exception error) {
    java.io.StringWriter text = new java.io.StringWriter();
    error.printStackTrace(new java.io.PrintWriter(text));
    return text.toString();
  }

  /**
   * The attributes of the item whose names match the pattern ("param:*"), keyed by the part of
   * the name after the pattern's fixed prefix, each with its first value.
   */
  public static java.util.Hashtable collectMatching(ColumnInfo item, String pattern) {
    java.util.Hashtable<String, String> result = new java.util.Hashtable<String, String>();
    if (item == null) {
      return result;
    }
    int star = pattern.indexOf('*');
    String prefix = star < 0 ? pattern : pattern.substring(0, star);
    for (String name : item.findNames(pattern)) {
      String value = item.getFirstValue(name);
      if (value != null && name.length() >= prefix.length()) {
        result.put(name.substring(prefix.length()), value);
      }
    }
    return result;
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

  /** The text from start (inclusive) to end (exclusive). */
  public static String substring(String text, int start, int end) {
    return text.substring(start, end);
  }

  /** The text with every occurrence of target replaced (plain text, not a pattern); null stays null. */
  public static String replace(String text, String target, String replacement) {
    return text == null ? null : text.replace(target, replacement);
  }

  /** The byte value of the text, or the default when it is empty; see parseBigDecimal. */
  public static byte parseByte(String value, byte defaultValue) {
    return isBlank(value) ? defaultValue : parseBigDecimal(value, null).byteValue();
  }

  /** The short value of the text, or the default when it is empty; see parseBigDecimal. */
  public static short parseShort(String value, short defaultValue) {
    return isBlank(value) ? defaultValue : parseBigDecimal(value, null).shortValue();
  }

  /** The long value of the text, or the default when it is empty; see parseBigDecimal. */
  public static long parseLong(String value, long defaultValue) {
    return isBlank(value) ? defaultValue : parseBigDecimal(value, null).longValue();
  }

  /** The float value of the text, or the default when it is empty; see parseBigDecimal. */
  public static float parseFloat(String value, float defaultValue) {
    return isBlank(value) ? defaultValue : parseBigDecimal(value, null).floatValue();
  }

  /** The double value of the text, or the default when it is empty; see parseBigDecimal. */
  public static double parseDouble(String value, double defaultValue) {
    return isBlank(value) ? defaultValue : parseBigDecimal(value, null).doubleValue();
  }

  /**
   * The number the text holds (surrounding spaces ignored, a fraction and an exponent allowed),
   * or the default when the text is empty. Text that is not a number throws a CacheException.
   */
  public static java.math.BigDecimal parseBigDecimal(String value, java.math.BigDecimal defaultValue) {
    if (isBlank(value)) {
      return defaultValue;
    }
    try {
      return new java.math.BigDecimal(value.trim());
    } catch (NumberFormatException ex) {
      throw new CacheException("parseNumber", "Error parsing numeric value [" + value + "].");
    }
  }

  /** The date the text holds (the forms DateFormatter.parse reads). */
  public static java.util.Date parseDate(String value) {
    return DateFormatter.parse(value).toDate();
  }

  /**
   * A value as the driver's text: null stays null; dates as yyyy-MM-dd, times as HH:mm:ss,
   * timestamps as yyyy-MM-dd HH:mm:ss (with .SSS when there are milliseconds); bytes as UTF-8;
   * decimals without an exponent; anything else its toString.
   */
  public static String toText(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof byte[]) {
      return new String((byte[]) value, StandardCharsets.UTF_8);
    }
    if (value instanceof java.math.BigDecimal) {
      return ((java.math.BigDecimal) value).toPlainString();
    }
    if (value instanceof java.util.Date) {
      java.util.Date date = (java.util.Date) value;
      String pattern = value instanceof java.sql.Date ? "yyyy-MM-dd"
          : value instanceof java.sql.Time ? "HH:mm:ss"
          : date.getTime() % 1000 != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
      return new java.text.SimpleDateFormat(pattern).format(date);
    }
    return value.toString();
  }

  /** The name without its quotes ([name], `name`, "name") and without its table qualifier. */
  public static String normalizeName(String name) {
    return normalizeName(name, true);
  }

  /**
   * The column name as the rows store it: each part loses its quotes ([name], `name`, "name"),
   * and with stripQualifier only the part after the last dot outside quotes is kept
   * ("p.[Name]" gives "Name"). An expression (a function call such as SUM(t.x)) is kept as it is.
   */
  public static String normalizeName(String name, boolean stripQualifier) {
    if (name == null || name.indexOf('(') >= 0) {
      return name;
    }
    java.util.List<String> parts = new java.util.ArrayList<>();
    StringBuilder part = new StringBuilder();
    char close = 0;
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (close != 0) {
        if (ch == close) {
          close = 0;
        } else {
          part.append(ch);
        }
      } else if (part.length() == 0 && (ch == '[' || ch == '`' || ch == '"')) {
        close = ch == '[' ? ']' : ch;
      } else if (ch == '.') {
        parts.add(part.toString());
        part.setLength(0);
      } else {
        part.append(ch);
      }
    }
    parts.add(part.toString());
    return stripQualifier ? parts.get(parts.size() - 1) : String.join(".", parts);
  }

  /** A connection string to show in the log: the values of password keys are masked. */
  public static String toDisplayString(String connectionString) {
    if (connectionString == null) {
      return "";
    }
    return connectionString.replaceAll("(?i)((?:password|pwd)\\s*=)[^;&]*", "$1*****");
  }

  /** The message of an error, or its class name when it has none. */
  public static String getMessage(Exception e) {
    return ErrorCodeException.messageOf(e);
  }

  /** The number the text starts with (a version part such as "6-MariaDB" gives 6); 0 if none. */
  public static int toInt(String text) {
    String t = text == null ? "" : text.trim();
    int end = 0;
    while (end < t.length() && Character.isDigit(t.charAt(end))) {
      end++;
    }
    return end == 0 ? 0 : Integer.parseInt(t.substring(0, end));
  }

  /** Splits the text at each of the delimiter characters; removeEmpty drops the empty parts. */
  public static String[] split(String text, boolean removeEmpty, String delimiters) {
    java.util.List<String> parts = new java.util.ArrayList<>();
    if (text == null) {
      return new String[0];
    }
    StringBuilder part = new StringBuilder();
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || delimiters.indexOf(text.charAt(i)) >= 0) {
        if (!removeEmpty || part.length() > 0) {
          parts.add(part.toString());
        }
        part.setLength(0);
      } else {
        part.append(text.charAt(i));
      }
    }
    return parts.toArray(new String[0]);
  }

  /** The line separator written between the lines of the driver's text files. */
  public static final String NEWLINE = System.lineSeparator();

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

  /** Splits the text at the character; removeEmpty drops the empty parts. */
  public static String[] split(String text, boolean removeEmpty, char delimiter) {
    return split(text, removeEmpty, String.valueOf(delimiter));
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
