package ZalroRio;

import java.util.List;

/**
 * SCOPE_IDENTITY(): the key of the record the connection's last INSERT made (the key column of
 * the last row the table's script returned), or null when there is none.
 */
public class ScopeIdentityFunction extends SqlFunction {
  private final MetadataConnection connection;

  public ScopeIdentityFunction(MetadataConnection connection) {
    this.connection = connection;
  }

  @Override
  public String describe() {
    return "<rsb:info title='SCOPE_IDENTITY()' desc='Returns the key of the record the last INSERT created.'>"
        + "<output desc='The key of the inserted record.' xs:type='string'/>"
        + "</rsb:info>";
  }

  @Override
  public String evaluate(String[] parameters) throws SqlException {
    List<ColumnInfo> rows = connection.getLastResultList();
    if (rows == null || rows.isEmpty() || StringUtils.isNullOrEmpty(connection.lastQueryName)) {
      return null;
    }
    ColumnInfo last = rows.get(rows.size() - 1);
    try {
      for (ColumnInfo column : connection.getAdoNetSchema(connection.lastQueryName)) {
        if (ValueConverter.toBoolean(column.get("IsKey"))) {
          return last.get(MetadataRows.getColumnName(column));
        }
      }
    } catch (SqlException e) {
      throw e;
    } catch (Exception e) {
      throw new SqlException("SCOPE_IDENTITY", ErrorCodeException.messageOf(e));
    }
    return null;
  }
}
