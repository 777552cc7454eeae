package ZalroRio;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Writes the tokens of a TDS (MS-TDS, SQL Server wire) response into a PacketBuffer: a column
 * of COLMETADATA (0x81), a value of a ROW (0xD1), DONE (0xFD), DONEPROC (0xFE), DONEINPROC
 * (0xFF), RETURNSTATUS (0x79), RETURNVALUE (0xAC), TABNAME (0xA4) and the entries of COLINFO
 * (0xA5). The long every method takes is the session's TDS version (PacketChannel.getAddress):
 * from TDS 7.2 on, row counts are 8 bytes and user types 4.
 */
class PacketUtil {
  static final long TDS_7_1 = 0x71000001L;
  static final long TDS_7_2 = 0x72090002L;
  static final long TDS_7_4 = 0x74000004L;

  static final int COLMETADATA = 0x81;
  static final int ROW = 0xD1;
  static final int DONE = 0xFD;
  static final int DONEPROC = 0xFE;
  static final int DONEINPROC = 0xFF;
  static final int RETURNSTATUS = 0x79;
  static final int RETURNVALUE = 0xAC;
  static final int TABNAME = 0xA4;
  static final int COLINFO = 0xA5;

  private static final LocalDate DATETIME_BASE = LocalDate.of(1900, 1, 1);
  private static final LocalDate DATE_BASE = LocalDate.of(1, 1, 1);

  private PacketUtil() {
  }

  /** DONE: the end of a statement's results (status 0x10: the row count is valid). */
  static void writeHeader(PacketBuffer b, long version, short status, short command, long rowCount) {
    writeDone(b, DONE, version, status, command, rowCount);
  }

  /** DONEINPROC: the end of a statement inside a procedure (an RPC such as sp_cursoropen). */
  static void writeStart(PacketBuffer b, long version, short status, short command, long rowCount) {
    writeDone(b, DONEINPROC, version, status, command, rowCount);
  }

  /** DONEPROC: the end of a procedure (an RPC). */
  static void writeEnd(PacketBuffer b, long version, short status, short command, long rowCount) {
    writeDone(b, DONEPROC, version, status, command, rowCount);
  }

  private static void writeDone(PacketBuffer b, int token, long version, short status, short command, long rowCount) {
    b.writeByte(token);
    b.writeUShort(status);
    b.writeUShort(command);
    if (version >= TDS_7_2) {
      b.writeLong(rowCount);
    } else {
      b.writeInt((int) rowCount);
    }
  }

  /** RETURNSTATUS: the return value of a procedure. */
  static void writeInt(PacketBuffer b, int value) {
    b.writeByte(RETURNSTATUS);
    b.writeInt(value);
  }

  /**
   * RETURNVALUE: an output parameter of a procedure, by its ordinal (and name, when given), with
   * its status (1: an output parameter), user type, flags, type and value.
   */
  static void writeParam(PacketBuffer b, long version, short ordinal, String name, byte status,
      int userType, short flags, DataType type, Object value) {
    b.writeByte(RETURNVALUE);
    b.writeUShort(ordinal);
    writeBVarchar(b, name == null ? "" : name);
    b.writeByte(status);
    writeUserType(b, version, userType);
    b.writeUShort(flags);
    writeTypeInfo(b, type.type, type.length, type.scale, type.precision, ColumnSource.DEFAULT);
    writeValue(b, version, (byte) type.type, ColumnSource.DEFAULT, type.length, type.scale, type.precision, value);
  }

  /** TABNAME: the name of the table the columns come from, its parts (catalog, schema, table) given. */
  static void writeTableInfo(PacketBuffer b, long version, String[] parts) {
    PacketBuffer name = new PacketBuffer();
    if (version >= TDS_7_1) {
      writeTableName(name, parts);
    } else { // before TDS 7.1 revision 1 the table name is one US_VARCHAR
      writeUsVarchar(name, parts == null ? "" : String.join(".", parts));
    }
    byte[] bytes = name.toByteArray();
    b.writeByte(TABNAME);
    b.writeUShort(bytes.length);
    b.writeBytes(bytes);
  }

  /**
   * An entry of COLINFO: the column's number, the number of its table in TABNAME (0: an
   * expression) and its status (4 expression, 8 key, 0x10 hidden).
   */
  static void writeColumnDescriptor(PacketBuffer b, byte column, byte table, byte status) {
    b.writeByte(column);
    b.writeByte(table);
    b.writeByte(status);
  }

  /**
   * A column of COLMETADATA: user type, flags, TYPE_INFO, the table name of text, ntext and image
   * columns, and the column name. flags are the processor's: 1 a key column, 4 read-only,
   * 0x10 nullable; they are written as TDS's fKey, usUpdateable and fNullable. A name that is not
   * well-formed UTF-16 (an unpaired surrogate) cannot be sent: CharacterCodingException.
   */
  static void writeColumn(PacketBuffer b, long version, String[] tableNames, String name, int userType,
      int type, short length, byte scale, byte precision, short flags, ColumnSource source) throws IOException {
    writeUserType(b, version, userType);
    int tdsFlags = 0;
    if ((flags & 0x10) != 0) {
      tdsFlags |= 0x0001;
    }
    if ((flags & 4) == 0) {
      tdsFlags |= 0x0004;
    }
    if ((flags & 1) != 0) {
      tdsFlags |= 0x4000;
    }
    b.writeUShort(tdsFlags);
    int t = type & 0xFF;
    writeTypeInfo(b, t, length & 0xFFFF, scale, precision, source);
    if (t == DataType.TEXT || t == DataType.NTEXT || t == DataType.IMAGE) {
      if (version >= TDS_7_2) {
        writeTableName(b, tableNames);
      } else { // before TDS 7.2 the table name is one US_VARCHAR
        writeUsVarchar(b, tableNames == null ? "" : String.join(".", tableNames));
      }
    }
    String columnName = name == null ? "" : name;
    ByteBuffer encoded = StandardCharsets.UTF_16LE.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(columnName));
    b.writeByte(columnName.length());
    b.writeBytes(encoded.array(), 0, encoded.limit());
  }

  /** A value of a ROW (or of a RETURNVALUE) as the column's type carries it; null as the type's NULL. */
  static void writeValue(PacketBuffer b, long version, byte type, ColumnSource source, int length,
      short scale, short precision, Object value) {
    int t = type & 0xFF;
    length &= 0xFFFF;
    switch (t) {
      case DataType.INT1:
      case DataType.INT2:
      case DataType.INT4:
      case DataType.INT8:
        writeInteger(b, toLong(notNull(value, t)), fixedLength(t));
        return;
      case DataType.INTN:
        if (value == null) {
          b.writeByte(0);
        } else {
          b.writeByte(length);
          writeInteger(b, toLong(value), length);
        }
        return;
      case DataType.BIT:
        b.writeByte(toBoolean(notNull(value, t)) ? 1 : 0);
        return;
      case DataType.BITN:
        if (value == null) {
          b.writeByte(0);
        } else {
          b.writeByte(1);
          b.writeByte(toBoolean(value) ? 1 : 0);
        }
        return;
      case DataType.FLT4:
        b.writeInt(Float.floatToIntBits((float) toDouble(notNull(value, t))));
        return;
      case DataType.FLT8:
        b.writeLong(Double.doubleToLongBits(toDouble(notNull(value, t))));
        return;
      case DataType.FLTN:
        if (value == null) {
          b.writeByte(0);
        } else if (length == 4) {
          b.writeByte(4);
          b.writeInt(Float.floatToIntBits((float) toDouble(value)));
        } else {
          b.writeByte(8);
          b.writeLong(Double.doubleToLongBits(toDouble(value)));
        }
        return;
      case DataType.DECIMALN:
      case DataType.NUMERICN:
        writeDecimal(b, value, scale, precision);
        return;
      case DataType.DATETIMN:
        if (value == null) {
          b.writeByte(0);
          return;
        }
        b.writeByte(length);
        writeDateTime(b, toDateTime(value), length);
        return;
      case DataType.DATETIME:
        writeDateTime(b, toDateTime(notNull(value, t)), 8);
        return;
      case DataType.DATEN:
        if (value == null) {
          b.writeByte(0);
        } else {
          b.writeByte(3);
          writeDate(b, toDateTime(value).toLocalDate());
        }
        return;
      case DataType.TIMEN:
      case DataType.DATETIME2N:
        if (value == null) {
          b.writeByte(0);
          return;
        }
        LocalDateTime time = toDateTime(value);
        int timeLength = scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
        b.writeByte(t == DataType.TIMEN ? timeLength : timeLength + 3);
        writeInteger(b, time.toLocalTime().toNanoOfDay() / BigInteger.TEN.pow(9 - scale).longValue(), timeLength);
        if (t == DataType.DATETIME2N) {
          writeDate(b, time.toLocalDate());
        }
        return;
      case DataType.GUID:
        if (value == null) {
          b.writeByte(0);
        } else {
          UUID id = value instanceof UUID ? (UUID) value : UUID.fromString(value.toString().trim());
          b.writeByte(16);
          long high = id.getMostSignificantBits();
          b.writeInt((int) (high >>> 32));
          b.writeShort((int) (high >>> 16));
          b.writeShort((int) high);
          writeInteger(b, Long.reverseBytes(id.getLeastSignificantBits()), 8);
        }
        return;
      case DataType.NVARCHAR:
      case DataType.NCHAR:
        writeVarying(b, value == null ? null : toText(value).getBytes(StandardCharsets.UTF_16LE), length);
        return;
      case DataType.BIGVARBINARY:
      case DataType.BIGBINARY:
        writeVarying(b, value == null ? null : toBinary(value), length);
        return;
      case DataType.NTEXT:
        writeText(b, value == null ? null : toText(value).getBytes(StandardCharsets.UTF_16LE));
        return;
      case DataType.TEXT:
        writeText(b, value == null ? null : toText(value).getBytes(StandardCharsets.ISO_8859_1));
        return;
      case DataType.IMAGE:
        writeText(b, value == null ? null : toBinary(value));
        return;
      default:
        throw new IllegalArgumentException("TDS type 0x" + Integer.toHexString(t) + " is not supported.");
    }
  }

  // ---- pieces ----

  private static void writeUserType(PacketBuffer b, long version, int userType) {
    if (version >= TDS_7_2) {
      b.writeInt(userType);
    } else {
      b.writeUShort(userType);
    }
  }

  /** TYPE_INFO: the type byte and, as the type has them, its length, precision, scale and collation. */
  private static void writeTypeInfo(PacketBuffer b, int type, int length, int scale, int precision, ColumnSource source) {
    b.writeByte(type);
    switch (type) {
      case DataType.INT1:
      case DataType.BIT:
      case DataType.INT2:
      case DataType.INT4:
      case DataType.INT8:
      case DataType.FLT4:
      case DataType.FLT8:
      case DataType.DATETIME:
      case DataType.DATEN:
        return;
      case DataType.INTN:
      case DataType.BITN:
      case DataType.FLTN:
      case DataType.DATETIMN:
      case DataType.GUID:
        b.writeByte(length);
        return;
      case DataType.DECIMALN:
      case DataType.NUMERICN:
        b.writeByte(decimalLength(precision) + 1);
        b.writeByte(precision);
        b.writeByte(scale);
        return;
      case DataType.TIMEN:
      case DataType.DATETIME2N:
        b.writeByte(scale);
        return;
      case DataType.NVARCHAR:
      case DataType.NCHAR:
        b.writeUShort(length);
        b.writeBytes(source.toBytes());
        return;
      case DataType.BIGVARBINARY:
      case DataType.BIGBINARY:
        b.writeUShort(length);
        return;
      case DataType.TEXT:
      case DataType.NTEXT:
        b.writeInt(0x7FFFFFFF);
        b.writeBytes(source.toBytes());
        return;
      case DataType.IMAGE:
        b.writeInt(0x7FFFFFFF);
        return;
      default:
        throw new IllegalArgumentException("TDS type 0x" + Integer.toHexString(type) + " is not supported.");
    }
  }

  /** A table name: the number of its parts, then each part as US_VARCHAR. */
  private static void writeTableName(PacketBuffer b, String[] parts) {
    int n = 0;
    for (int i = 0; parts != null && i < parts.length; i++) {
      if (parts[i] != null && parts[i].length() > 0) {
        n++;
      }
    }
    b.writeByte(n);
    for (int i = 0; parts != null && i < parts.length; i++) {
      if (parts[i] != null && parts[i].length() > 0) {
        writeUsVarchar(b, parts[i]);
      }
    }
  }

  /** US_VARCHAR: the length in characters as a USHORT, then the UCS-2 characters. */
  private static void writeUsVarchar(PacketBuffer b, String s) {
    b.writeUShort(s.length());
    b.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
  }

  /** B_VARCHAR: the length in characters as a byte, then the UCS-2 characters. */
  private static void writeBVarchar(PacketBuffer b, String s) {
    b.writeByte(s.length());
    b.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
  }

  private static Object notNull(Object value, int type) {
    if (value == null) {
      throw new IllegalArgumentException("A NULL cannot be sent in a column of the fixed-length TDS type 0x" + Integer.toHexString(type) + ".");
    }
    return value;
  }

  private static int fixedLength(int type) {
    return type == DataType.INT1 ? 1 : type == DataType.INT2 ? 2 : type == DataType.INT4 ? 4 : 8;
  }

  private static void writeInteger(PacketBuffer b, long v, int n) {
    for (int i = 0; i < n; i++) {
      b.writeByte((int) (v >> (8 * i)));
    }
  }

  private static int decimalLength(int precision) {
    return precision <= 9 ? 4 : precision <= 19 ? 8 : precision <= 28 ? 12 : 16;
  }

  /** DECIMALN: length, sign (1 positive) and the unscaled magnitude, little-endian. */
  private static void writeDecimal(PacketBuffer b, Object value, int scale, int precision) {
    if (value == null) {
      b.writeByte(0);
      return;
    }
    BigInteger unscaled = toDecimal(value).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
    int n = decimalLength(precision);
    b.writeByte(n + 1);
    b.writeByte(unscaled.signum() < 0 ? 0 : 1);
    byte[] magnitude = unscaled.abs().toByteArray();
    for (int i = 0; i < n; i++) {
      b.writeByte(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
    }
  }

  /** datetime: days since 1900-01-01 and 1/300 seconds of the day; smalldatetime (4): days and minutes. */
  private static void writeDateTime(PacketBuffer b, LocalDateTime value, int length) {
    long days = ChronoUnit.DAYS.between(DATETIME_BASE, value.toLocalDate());
    long nanos = value.toLocalTime().toNanoOfDay();
    if (length == 4) {
      b.writeUShort((int) days);
      b.writeUShort((int) (nanos / 60_000_000_000L));
      return;
    }
    long ticks = Math.round(nanos * 300.0 / 1_000_000_000L);
    if (ticks >= 300L * 86400) {
      days++;
      ticks = 0;
    }
    b.writeInt((int) days);
    b.writeInt((int) ticks);
  }

  /** date: days since 0001-01-01 in three bytes. */
  private static void writeDate(PacketBuffer b, LocalDate date) {
    writeInteger(b, ChronoUnit.DAYS.between(DATE_BASE, date), 3);
  }

  /** A USHORT-length value (0xFFFF: NULL), or PLP chunks when the column's length is the max length. */
  private static void writeVarying(PacketBuffer b, byte[] bytes, int length) {
    if (length == DataType.MAX_LENGTH) {
      if (bytes == null) {
        b.writeLong(-1L);
        return;
      }
      b.writeLong(bytes.length);
      if (bytes.length > 0) {
        b.writeInt(bytes.length);
        b.writeBytes(bytes);
      }
      b.writeInt(0);
      return;
    }
    if (bytes == null) {
      b.writeUShort(0xFFFF);
      return;
    }
    b.writeUShort(bytes.length);
    b.writeBytes(bytes);
  }

  /** text, ntext, image: a 16-byte text pointer, an 8-byte timestamp and the data; NULL has no pointer. */
  private static void writeText(PacketBuffer b, byte[] bytes) {
    if (bytes == null) {
      b.writeByte(0);
      return;
    }
    b.writeByte(16);
    b.writeBytes(new byte[16]);
    b.writeBytes(new byte[8]);
    b.writeInt(bytes.length);
    b.writeBytes(bytes);
  }

  // ---- value conversions: the driver hands values as Java objects or as their text ----

  private static long toLong(Object value) {
    if (value instanceof Boolean) {
      return ((Boolean) value) ? 1 : 0;
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return toDecimal(value).longValue();
  }

  private static double toDouble(Object value) {
    return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
  }

  private static BigDecimal toDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Double || value instanceof Float) {
      return BigDecimal.valueOf(((Number) value).doubleValue());
    }
    if (value instanceof BigInteger) {
      return new BigDecimal((BigInteger) value);
    }
    if (value instanceof Number) {
      return BigDecimal.valueOf(((Number) value).longValue());
    }
    return new BigDecimal(value.toString().trim());
  }

  private static boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue() != 0;
    }
    String s = value.toString().trim();
    return s.equalsIgnoreCase("true") || s.equals("1");
  }

  private static LocalDateTime toDateTime(Object value) {
    if (value instanceof LocalDateTime) {
      return (LocalDateTime) value;
    }
    if (value instanceof LocalDate) {
      return ((LocalDate) value).atStartOfDay();
    }
    if (value instanceof java.util.Date) {
      return new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime();
    }
    String s = value.toString().trim();
    if (s.length() == 10) {
      return LocalDate.parse(s).atStartOfDay();
    }
    if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) {
      return OffsetDateTime.parse(s.replace(' ', 'T')).toLocalDateTime();
    }
    return LocalDateTime.parse(s.replace(' ', 'T'));
  }

  private static String toText(Object value) {
    return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
  }

  private static byte[] toBinary(Object value) {
    return value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
  }
}
