package ZalroRio;

/**
 * magentoadoUpdate: PUTs the row's column values (its inputs, as RestApiClient's JSON body) to
 * _query's MAGENTO_UPDATE (the item's URL, from the key in the WHERE clause) and pushes one row
 * with the key values.
 */
public class MagentoadoUpdate extends OperationBase implements ItemReference {
  public void execute(ConnectionContext context) throws CacheException {
    executeRows(context, MagentoQueryBuilder.KEYWORD_UPDATE, () -> {
      String table = this.query.get(QueryBuilder.KEYWORD_TABLE);
      send("PUT", this.query.get(MagentoQueryBuilder.KEYWORD_UPDATE), buildColumnDefinitions(table));
      pushKeyValues(context, table);
    });
  }
}
