package ZalroRio;

/** Where the script engine writes its log messages (level 0 errors, 1 info, 2+ detail). */
public interface LogProvider {
  void log(int level, String message);
}
