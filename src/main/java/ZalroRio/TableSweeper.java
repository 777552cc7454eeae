package ZalroRio;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drops the tables of a QueryCache whose time is up, once a period, while it runs.
 */
public class TableSweeper {
  static final long PERIOD_MILLIS = 10000;

  private final QueryCache cache;
  private Timer timer;

  public TableSweeper(QueryCache cache) {
    this.cache = cache;
  }

  /** Starts the sweeping (once: a running sweeper goes on). */
  public synchronized void start() {
    if (timer != null) {
      return;
    }
    timer = new Timer("QueryCache sweeper", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        sweep();
      }
    }, PERIOD_MILLIS, PERIOD_MILLIS);
  }

  public synchronized void stop() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /** Drops each table whose entry has expired. */
  void sweep() {
    for (String table : cache.getTableNames()) {
      ExpiryTimer entry = cache.getEntry(table);
      if (entry != null && entry.isExpired()) {
        cache.drop(table);
      }
    }
  }
}
