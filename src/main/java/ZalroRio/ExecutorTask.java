package ZalroRio;

/** Work a connection runs in its script executor's current context (ScriptExecutor.run(ExecutorTask[])). */
public interface ExecutorTask {
  void run(ConnectionContext context) throws Exception;
}
