package ZalroRio;

/**
 * The collation a session's text columns are described with: its name (COLLATION_NAME of the
 * column rowsets), its locale id and comparison flags, and its SQL sort id. toBytes gives the
 * 5-byte COLLATION of a TDS TYPE_INFO.
 */
class ColumnSource {
  /** SQL_Latin1_General_CP1_CI_AS: US English, case-insensitive, accent-sensitive, sort id 52. */
  static final ColumnSource DEFAULT = new ColumnSource("SQL_Latin1_General_CP1_CI_AS", 0x0409, 0x0D, (byte) 52);

  private final String collation;
  private final int localeId;
  private final int flags;
  private final byte sortId;

  /** flags: the comparison flags of the COLLATION (1 ignore case, 2 ignore accent, 4 ignore kana, 8 ignore width, 0x10 binary). */
  ColumnSource(String collation, int localeId, int flags, byte sortId) {
    this.collation = collation;
    this.localeId = localeId;
    this.flags = flags;
    this.sortId = sortId;
  }

  public String getCollation() {
    return collation;
  }

  public int getLocaleId() {
    return localeId;
  }

  public byte getSortId() {
    return sortId;
  }

  /** The COLLATION of a TYPE_INFO: LCID (20 bits) and the flags above it, little-endian, then the sort id. */
  byte[] toBytes() {
    int info = (localeId & 0xFFFFF) | (flags << 20);
    return new byte[] {(byte) info, (byte) (info >> 8), (byte) (info >> 16), (byte) (info >> 24), sortId};
  }
}
