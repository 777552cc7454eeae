package ZalroRio;

/**
 * The character sets the server knows, each with its default collation (MySQL ids), and the
 * Java charset its text is encoded with.
 */
class CharacterSet {
  /** One entry per character set, with its default collation (SHOW CHARACTER SET). */
  static final CharacterSet[] CHARACTER_SETS = {
    new CharacterSet(8, "latin1", "latin1_swedish_ci", "cp1252 West European", 1, "windows-1252", true),
    new CharacterSet(9, "latin2", "latin2_general_ci", "ISO 8859-2 Central European", 1, "ISO-8859-2", true),
    new CharacterSet(11, "ascii", "ascii_general_ci", "US ASCII", 1, "US-ASCII", true),
    new CharacterSet(33, "utf8", "utf8_general_ci", "UTF-8 Unicode", 3, "UTF-8", true),
    new CharacterSet(35, "ucs2", "ucs2_general_ci", "UCS-2 Unicode", 2, "UTF-16BE", true),
    new CharacterSet(45, "utf8mb4", "utf8mb4_general_ci", "UTF-8 Unicode", 4, "UTF-8", true),
    new CharacterSet(51, "cp1251", "cp1251_general_ci", "Windows Cyrillic", 1, "windows-1251", true),
    new CharacterSet(54, "utf16", "utf16_general_ci", "UTF-16 Unicode", 4, "UTF-16BE", true),
    new CharacterSet(60, "utf32", "utf32_general_ci", "UTF-32 Unicode", 4, "UTF-32BE", true),
    new CharacterSet(63, "binary", "binary", "Binary pseudo charset", 1, "ISO-8859-1", true),
  };

  /** Other collations clients announce in the handshake or columns carry. */
  private static final CharacterSet[] OTHER_COLLATIONS = {
    new CharacterSet(47, "latin1", "latin1_bin", "cp1252 West European", 1, "windows-1252", false),
    new CharacterSet(83, "utf8", "utf8_bin", "UTF-8 Unicode", 3, "UTF-8", false),
    new CharacterSet(192, "utf8", "utf8_unicode_ci", "UTF-8 Unicode", 3, "UTF-8", false),
    new CharacterSet(46, "utf8mb4", "utf8mb4_bin", "UTF-8 Unicode", 4, "UTF-8", false),
    new CharacterSet(224, "utf8mb4", "utf8mb4_unicode_ci", "UTF-8 Unicode", 4, "UTF-8", false),
    new CharacterSet(255, "utf8mb4", "utf8mb4_0900_ai_ci", "UTF-8 Unicode", 4, "UTF-8", false),
  };

  private final int id;
  private final String name;
  private final String collation;
  private final String description;
  private final int maxBytesPerChar;
  private final String javaCharset;
  private final boolean isDefault;

  private CharacterSet(int id, String name, String collation, String description,
      int maxBytesPerChar, String javaCharset, boolean isDefault) {
    this.id = id;
    this.name = name;
    this.collation = collation;
    this.description = description;
    this.maxBytesPerChar = maxBytesPerChar;
    this.javaCharset = javaCharset;
    this.isDefault = isDefault;
  }

  /** The character set by name, with its default collation; null when unknown. */
  static CharacterSet findByCharset(String name) {
    for (CharacterSet set : CHARACTER_SETS) {
      if (set.name.equalsIgnoreCase(name)) {
        return set;
      }
    }
    return null;
  }

  static CharacterSet findByCollation(String collation) {
    for (CharacterSet set : CHARACTER_SETS) {
      if (set.collation.equalsIgnoreCase(collation)) {
        return set;
      }
    }
    for (CharacterSet set : OTHER_COLLATIONS) {
      if (set.collation.equalsIgnoreCase(collation)) {
        return set;
      }
    }
    return null;
  }

  /** The collation by its MySQL id; null when unknown. */
  static CharacterSet forId(int id) {
    for (CharacterSet set : CHARACTER_SETS) {
      if (set.id == id) {
        return set;
      }
    }
    for (CharacterSet set : OTHER_COLLATIONS) {
      if (set.id == id) {
        return set;
      }
    }
    return null;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getCollationName() {
    return collation;
  }

  public String getCollation() {
    return collation;
  }

  public int getMaxBytesPerChar() {
    return maxBytesPerChar;
  }

  public int getMaxLength() {
    return maxBytesPerChar;
  }

  public String getJavaCharset() {
    return javaCharset;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public boolean isCompiled() {
    return true;
  }

  public int getSortLength() {
    return 1;
  }
}
