package ZalroRio;

import java.util.List;

/**
 * magentoadoInsert: POSTs the row's column values (its inputs, as RestApiClient's JSON body) to
 * _query's MAGENTO_INSERT and pushes one row with the key column set to the new item's id (the
 * last step of the reply's Location).
 */
public class MagentoadoInsert extends OperationBase implements ItemReference {
  public void execute(ConnectionContext context) throws CacheException {
    executeRows(context, MagentoQueryBuilder.KEYWORD_INSERT, () -> {
      String table = this.query.get(QueryBuilder.KEYWORD_TABLE);
      HubspotExecutor call = send("POST", this.query.get(MagentoQueryBuilder.KEYWORD_INSERT), buildColumnDefinitions(table));
      String location = (String) call.getRequest().getResponseHeaders().get("location");
      List<String> keys = keyColumns(table);
      if (!StringUtils.isEmpty(location) && !keys.isEmpty()) {
        context.setOutput(keys.get(0), location.substring(location.lastIndexOf('/') + 1));
      }
      context.pushItem();
    });
  }
}
