package ZalroRio;

/** Receives the connection's log messages of the verbosity the connection is set to. */
public interface LogListener {
  void log(String message, int verbosity);
}
