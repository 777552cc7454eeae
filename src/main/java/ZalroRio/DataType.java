package ZalroRio;

import java.sql.Types;

/**
 * The TDS (SQL Server wire) type a value of a JDBC type travels as: the type byte of its
 * TYPE_INFO, its length and, for decimals and times, its scale and precision. forType maps the
 * java.sql.Types codes the driver reports; ROWSTAT is the hidden status column of a server
 * cursor's rows.
 */
class DataType {
  // TDS type bytes (MS-TDS 2.2.5.4)
  static final int INT1 = 0x30;
  static final int BIT = 0x32;
  static final int INT2 = 0x34;
  static final int INT4 = 0x38;
  static final int DATETIM4 = 0x3A;
  static final int FLT4 = 0x3B;
  static final int MONEY = 0x3C;
  static final int DATETIME = 0x3D;
  static final int FLT8 = 0x3E;
  static final int MONEY4 = 0x7A;
  static final int INT8 = 0x7F;
  static final int GUID = 0x24;
  static final int INTN = 0x26;
  static final int DATEN = 0x28;
  static final int TIMEN = 0x29;
  static final int DATETIME2N = 0x2A;
  static final int BITN = 0x68;
  static final int DECIMALN = 0x6A;
  static final int NUMERICN = 0x6C;
  static final int FLTN = 0x6D;
  static final int DATETIMN = 0x6F;
  static final int IMAGE = 0x22;
  static final int TEXT = 0x23;
  static final int NTEXT = 0x63;
  static final int BIGVARBINARY = 0xA5;
  static final int BIGVARCHAR = 0xA7;
  static final int BIGBINARY = 0xAD;
  static final int BIGCHAR = 0xAF;
  static final int NVARCHAR = 0xE7;
  static final int NCHAR = 0xEF;

  /** The length of a (n)varchar(max) or varbinary(max) column: its values go as PLP chunks. */
  static final int MAX_LENGTH = 0xFFFF;

  /** The ROWSTAT column a server cursor adds to its rows: int not null, 1 for a fetched row. */
  static final class ROWSTAT {
    static final byte TYPE = (byte) INT4;
    static final short LENGTH = 4;
    static final byte SCALE = 0;
    static final byte PRECISION = 0;

    private ROWSTAT() {
    }
  }

  final int type;
  final int length;
  final byte scale;
  final byte precision;

  DataType(int type, int length, int scale, int precision) {
    this.type = type;
    this.length = length;
    this.scale = (byte) scale;
    this.precision = (byte) precision;
  }

  /** The TDS type of a java.sql.Types code; text (nvarchar) for the codes it has no other type for. */
  static DataType forType(short sqlType) {
    switch (sqlType) {
      case Types.TINYINT:
        return new DataType(INTN, 1, 0, 0);
      case Types.SMALLINT:
        return new DataType(INTN, 2, 0, 0);
      case Types.INTEGER:
        return new DataType(INTN, 4, 0, 0);
      case Types.BIGINT:
        return new DataType(INTN, 8, 0, 0);
      case Types.BIT:
      case Types.BOOLEAN:
        return new DataType(BITN, 1, 0, 0);
      case Types.REAL:
        return new DataType(FLTN, 4, 0, 0);
      case Types.FLOAT:
      case Types.DOUBLE:
        return new DataType(FLTN, 8, 0, 0);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return new DataType(DECIMALN, 17, 10, 38);
      case Types.DATE:
        return new DataType(DATEN, 3, 0, 0);
      case Types.TIME:
      case Types.TIMESTAMP:
        return new DataType(DATETIMN, 8, 0, 0);
      case Types.BINARY:
      case Types.VARBINARY:
        return new DataType(BIGVARBINARY, 8000, 0, 0);
      case Types.LONGVARBINARY:
      case Types.BLOB:
        return new DataType(BIGVARBINARY, MAX_LENGTH, 0, 0);
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        return new DataType(NVARCHAR, MAX_LENGTH, 0, 0);
      default:
        return new DataType(NVARCHAR, 8000, 0, 0);
    }
  }
}
