package ZalroRio;

/** The log events ProxyEngine reports (the same members as a LogSink, which ProxyConfig forwards to). */
public interface ProxyEventListener extends LogSink {
}
