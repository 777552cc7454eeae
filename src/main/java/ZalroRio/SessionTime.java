package ZalroRio;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The moment a session started; INFORMATION_SCHEMA reports it as the tables' CREATE_TIME. */
class SessionTime {
  private final long millis;

  SessionTime(long millis) {
    this.millis = millis;
  }

  public long getMillis() {
    return millis;
  }

  /** The time as MySQL prints a DATETIME: yyyy-MM-dd HH:mm:ss. */
  public String asString() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
  }
}
