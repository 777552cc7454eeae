package ZalroRio;

import java.util.List;

/**
 * Runs after an INSERT, UPDATE or DELETE that takes its rows from a #Temp table: writes the
 * rows the data source returned for it (the connection's last results) into
 * LastResultInfo#Temp, one row each with Success (1 or 0: the row's Success value, 1 when it
 * has none) and the row's ErrorStatusCode, ErrorMessage and ErrorDescription, so the statement's
 * update count is the number of rows that succeeded.
 */
public class TempTableTask implements ExecutorTask {
  private final MetadataConnection connection;

  public TempTableTask(MetadataConnection connection) {
    this.connection = connection;
  }

  public void run(ConnectionContext context) throws Exception {
    TempTableManager tables = new TempTableManager(context);
    tables.dropTable(TempTableManager.RESULT_INFO_TABLE);
    NameValueEntry[] columns = tables.createLastResultInfoTable(new NameValueEntry[0]);
    List<ColumnInfo> rows = this.connection.getLastResultList();
    if (columns == null || rows == null) {
      return;
    }
    for (ColumnInfo row : rows) {
      String[] values = new String[columns.length];
      for (int i = 0; i < columns.length; i++) {
        values[i] = row.get(columns[i].getName());
      }
      values[0] = StringUtils.toBoolean(values[0], true) ? "1" : "0";
      tables.insertRow(TempTableManager.RESULT_INFO_TABLE, columns, values);
    }
  }
}
