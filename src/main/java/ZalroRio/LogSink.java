package ZalroRio;

/** Receives log output: named messages, events and debug lines, each with a level or type. */
public interface LogSink {
  void logMessage(String name, int level, String text);

  void logEvent(int eventType, String event);

  void logDebug(int level, String text);
}
