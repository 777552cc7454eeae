package ZalroRio;

/**
 * The "language.service" object operations get from their context: it gives the settings items
 * the executor's call handlers keep ("_connection", "_query"...).
 */
public class LanguageService {
  private final ScriptExecutor executor;

  public LanguageService(ScriptExecutor executor) {
    this.executor = executor;
  }

  /** The first handler's item under the name; an empty item when no handler keeps one. */
  public ColumnInfo getSettings(String name) throws CacheException {
    for (CallHandler handler : executor.getHandlers()) {
      ColumnInfo item = handler == null ? null : handler.getSettings(name);
      if (item != null) {
        return item;
      }
    }
    return new RowWrapper(new RowData());
  }
}
