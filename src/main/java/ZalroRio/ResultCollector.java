package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the rows a script pushes to the executor (ScriptExecutor.setCollector). For an @info
 * call the info row is the first row pushed (the rsb:info block's own); otherwise it is the
 * executor's info item.
 */
public class ResultCollector implements ResultStore {
  private final RssCallHelper context;
  private final boolean infoQuery;
  private final List<ColumnInfo> rows = new ArrayList<>();

  public ResultCollector(RssCallHelper context, boolean infoQuery) {
    this.context = context;
    this.infoQuery = infoQuery;
  }

  /** Keeps a copy of the row; the driver reads its columns without regard to case. */
  public void store(RssContext from, RowData row) throws CacheException {
    RowWrapper kept = new RowWrapper(RowData.withFlag(row, row.isReadOnly()));
    kept.setIgnoreCase(true);
    rows.add(kept);
  }

  public List<ColumnInfo> getRows() {
    return rows;
  }

  public ColumnInfo getInfoRow() {
    if (infoQuery) {
      return rows.isEmpty() ? null : rows.get(0);
    }
    return context.getPrimaryItem();
  }

  /** Stops collecting: rows pushed afterwards no longer come here. */
  public void close() {
    RssContext root = context.getContext();
    if (root.getSession() == this) {
      root.setSession(null);
    }
  }
}
