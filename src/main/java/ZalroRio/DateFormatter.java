package ZalroRio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time, read from text. parse(value) takes the common date and date-time forms
 * (ISO 8601 with or without a zone, "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd", "MM/dd/yyyy", each
 * with an optional time); parse(value, format) takes a java.time pattern. A value without a
 * zone is in the local zone; a time without a date is on 1970-01-01. Text that does not parse
 * throws a CacheException.
 */
public class DateFormatter {
  private static final String[] PATTERNS = {
    "yyyy-MM-dd['T'][ ]HH:mm[:ss][.SSS][XXX]",
    "yyyy-MM-dd HH:mm:ss[.SSSSSSSSS][.SSSSSS][.SSS][.SS][.S]",
    "yyyy-MM-dd",
    "yyyy/M/d[ H:mm[:ss]]",
    "M/d/yyyy[ H:mm[:ss]]",
    "H:mm:ss",
  };

  private long time;

  /** The current time. */
  public DateFormatter() {
    this(new Date());
  }

  public DateFormatter(Date date) {
    this.time = date.getTime();
  }

  public Date toDate() {
    return new Date(time);
  }

  public static DateFormatter parse(String value) throws CacheException {
    if (value != null) {
      for (String pattern : PATTERNS) {
        try {
          return parse(value, pattern);
        } catch (CacheException e) {
          // try the next form
        }
      }
    }
    throw new CacheException("DateFormatter", "Unable to parse the date: " + value);
  }

  public static DateFormatter parse(String value, String format) throws CacheException {
    return parsePattern(value, format, false);
  }

  /** The text read with a java.time pattern; a value without a zone is in GMT when gmt is set, else in the local zone. */
  private static DateFormatter parsePattern(String value, String format, boolean gmt) throws CacheException {
    try {
      TemporalAccessor t = DateTimeFormatter.ofPattern(format, Locale.US).parse(value.trim());
      LocalDate date = t.query(TemporalQueries.localDate());
      LocalTime clock = t.query(TemporalQueries.localTime());
      ZoneId zone = t.query(TemporalQueries.zone());
      if (date == null && clock == null) {
        throw new CacheException("DateFormatter", "No date or time in: " + value);
      }
      ZonedDateTime at = ZonedDateTime.of(date != null ? date : LocalDate.EPOCH,
          clock != null ? clock : LocalTime.MIDNIGHT, zone != null ? zone : gmt ? ZoneId.of("GMT") : ZoneId.systemDefault());
      return new DateFormatter(Date.from(at.toInstant()));
    } catch (DateTimeParseException | IllegalArgumentException | NullPointerException e) {
      throw new CacheException("DateFormatter", "Unable to parse the date '" + value + "' as " + format + ".");
    }
  }

  /** The time given in milliseconds since the epoch. */
  public DateFormatter(long time) {
    this.time = time;
  }

  /**
   * The text read with a java.time pattern; a value without a zone is read in GMT when gmt is
   * set, in the local zone otherwise. Text that does not parse throws a CacheException.
   */
  public DateFormatter parseWithFormat(String value, String format, boolean gmt) throws CacheException {
    return parsePattern(value, format, gmt);
  }

  /** The text read in any of the forms parse(value) takes. */
  public DateFormatter parseAny(String value) throws CacheException {
    return parse(value);
  }

  /** The start of this time's day, in the local zone. */
  public DateFormatter truncated() {
    ZonedDateTime at = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault());
    return new DateFormatter(Date.from(at.toLocalDate().atStartOfDay(at.getZone()).toInstant()));
  }

  /** The time written with a SimpleDateFormat pattern, in GMT when gmt is set. */
  public String format(String pattern, boolean gmt) {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, Locale.US);
    if (gmt) {
      f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    }
    return f.format(new Date(time));
  }

  /** The time as yyyy-MM-dd HH:mm:ss in the local zone. */
  @Override
  public String toString() {
    return format("yyyy-MM-dd HH:mm:ss", false);
  }

  /** Whether format writes the time in GMT (set by parse with gmt) rather than the local zone. */
  private boolean gmt;

  /** The time written with a java.text.SimpleDateFormat pattern, in GMT or the local zone. */
  public String format(String pattern) {
    return format(pattern, gmt);
  }

  /**
   * Reads the value as parse(value) does; with gmt a value without a zone is taken as GMT and
   * format writes GMT. Text that does not parse throws when throwOnError, else gives null.
   */
  public static DateFormatter parse(String value, boolean gmt, boolean throwOnError) throws CacheException {
    DateFormatter d;
    try {
      d = parse(value);
    } catch (CacheException e) {
      if (throwOnError) {
        throw e;
      }
      return null;
    }
    if (gmt && !value.trim().matches(".*(Z|[+-]\\d\\d:?\\d\\d)$")) {
      d = new DateFormatter(new Date(d.time + java.util.TimeZone.getDefault().getOffset(d.time)));
    }
    d.gmt = gmt;
    return d;
  }

  /** The current time. */
  public static DateFormatter now() {
    return new DateFormatter();
  }

  /** The time in milliseconds since the epoch. */
  public long getTime() {
    return time;
  }

  /** Negative, zero or positive as this time is before, at or after the other. */
  public int compareTo(DateFormatter other) {
    return Long.compare(time, other.time);
  }

  /** Moves this time by the minutes (back when negative). */
  public void addMinutes(int minutes) {
    time += minutes * 60000L;
  }

  /** Moves this time by the days (back when negative), keeping the local time of day. */
  public void addDays(int days) {
    time = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).plusDays(days).toInstant().toEpochMilli();
  }

  /** The time as SQL writes a datetime literal, yyyy-MM-dd HH:mm:ss (in GMT when read as GMT). */
  public String toSqlFormat() {
    return format("yyyy-MM-dd HH:mm:ss");
  }
}
