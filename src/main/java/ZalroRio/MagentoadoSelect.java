package ZalroRio;

/**
 * magentoadoSelect: the GET of a Magento table. The URL is _query's MAGENTO_SELECT (filters from
 * the WHERE clause, order, the key's own path); HubspotExecutor2 adds the page size from the
 * LIMIT and runs it through HubspotExecutor, which pushes one row per JSON item and puts the
 * next page's marker (rows@next) on the last row of a full page.
 */
public class MagentoadoSelect extends OperationBase implements ItemReference {
  public void execute(ConnectionContext context) throws CacheException {
    prepare(context, MagentoQueryBuilder.KEYWORD_SELECT, MagentoQueryBuilder.KEYWORD_ISKEY);
    new HubspotExecutor2().execute(context);
  }
}
