package ZalroRio;

/**
 * magentoadoDelete: DELETEs _query's MAGENTO_DELETE (the item's URL, from the key in the WHERE
 * clause) and pushes one row with the key values.
 */
public class MagentoadoDelete extends OperationBase implements ItemReference {
  public void execute(ConnectionContext context) throws CacheException {
    executeRows(context, MagentoQueryBuilder.KEYWORD_DELETE, () -> {
      String table = this.query.get(QueryBuilder.KEYWORD_TABLE);
      send("DELETE", this.query.get(MagentoQueryBuilder.KEYWORD_DELETE), null);
      pushKeyValues(context, table);
    });
  }
}
