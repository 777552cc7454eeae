/*
 * Callback interface for reporting errors by key, by code and source, or with rule flags.
 */
package ZalroRio;

/**
 * Standard interface for error logging.
 */
public interface ErrorLogger {

  void logNamed(String source, int code, String message);

  void logCode(int code, String source);

  void logErrorFlags(long rule, int msgType, int optionType, boolean[] flags);

  void logError(String key);

}
