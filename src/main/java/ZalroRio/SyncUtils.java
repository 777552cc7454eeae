package ZalroRio;

/**
 * Monitor helpers.
 */
public final class SyncUtils {
  private SyncUtils() {
  }

  /** Wakes every thread waiting on the object's monitor. */
  public static void signal(Object lock) {
    if (lock != null) {
      synchronized (lock) {
        lock.notifyAll();
      }
    }
  }
}
