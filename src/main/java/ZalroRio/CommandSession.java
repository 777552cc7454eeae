package ZalroRio;

import java.io.IOException;
import java.net.Socket;

/**
 * The server's session: hands each statement to the command handler (SchemaMetadataProvider
 * over the ConnectorRegistry's driver connections) and writes its answers.
 *
 * The int the handler's execute / executeQuery take is the client's collation id: the handler
 * passes it on to SchemaMetadataProvider, which builds its column definitions with it as their
 * character set.
 */
class CommandSession extends ServerSession {
  private final ConnectorRegistry registry;
  private AbstractCommandHandler handler;

  CommandSession(MySqlRemotingServer server, Socket socket, int connectionId,
      ConnectorRegistry registry) {
    super(server, socket, connectionId);
    this.registry = registry;
  }

  @Override
  protected void opened() {
    handler = new SchemaMetadataProvider(registry);
    handler.initialize(this, propertyBag);
  }

  /**
   * A statement the parser rejects is thrown as SqlException(SqlRequest.SYNTAX_ERROR), which the
   * session sends as error 1064. Statements accepted by keyword (CREATE USER, GRANT...) go to
   * the handler's handleStatement; CACHE and REPLICATE to the driver through the handler's
   * executeUpdate (its OK carries the rows cached); every other one to execute.
   */
  @Override
  protected Object executeSql(String sql) {
    SqlRequest request = new SqlRequest(sql);
    if (request.statement instanceof KeywordStatement) {
      return handler.handleStatement(sql, (KeywordStatement) request.statement);
    }
    if (request.statement instanceof CacheStatement || request.statement instanceof ReplicateStatement) {
      // the handler has no case of its own for them: the driver runs the text, as an update
      return new OkResult(handler.executeUpdate(sql, null, null), 0, 0, "");
    }
    return handler.execute(request, charset);
  }

  @Override
  protected Object listFields(String table, String wildcard) {
    return handler.executeQuery(table, wildcard, charset);
  }

  @Override
  protected void closed() {
    registry.close(propertyBag.getConnectionKey());
  }

  @Override
  protected void writeResult(Object result) throws IOException {
    if (result instanceof ResultSetData) {
      ResultSetData data = (ResultSetData) result;
      if (data.getColumns().length == 0) {
        writeOk(data.getRecordsAffected(), 0, 0, "");
      } else {
        writeResultSet(data.getCatalog(), data.getColumns(), data.rows());
      }
    } else {
      super.writeResult(result);
    }
  }
}
