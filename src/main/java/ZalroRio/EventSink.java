package ZalroRio;

/**
 * Receives the lines of a log instead of a file: a connection given an EventSink logs to
 * "sinkevent://..." and each line goes to the sink.
 */
public interface EventSink {
  void write(int level, String line);
}
