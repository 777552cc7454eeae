/*
 * Callback interface for message logging: status codes with text, keyed messages and counts,
 * string pairs and triples, and rule flags.
 */
package ZalroRio;

/**
 * Standard interface for message logging.
 */
public interface MessageLogger {

  void logStatus(int statusCode, String statusMessage);

  void logArrayMessage(String message, String action, String[] array);

  void logFlags(long rule, int msgType, int optionType, boolean[] flags);

  void logPair(String item1, String item2);

  void logTriple(String item1, String item2, String item3);

  void logMessage(String key);

  void logCount(String key, int value);

}
