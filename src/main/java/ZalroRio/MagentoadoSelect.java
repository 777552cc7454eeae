package ZalroRio;

/**
 * magentoadoSelect: the GET of a Magento table, which HubspotExecutor2 runs: the URL is _query's
 * MAGENTO_SELECT (filters from the WHERE clause, order, the key's own path; built here when the
 * driver has not set it), HubspotExecutor2 adds the page size from the LIMIT and runs it through
 * HubspotExecutor, which pushes one row per JSON item and puts the next page's marker
 * (rows@next) on the last row of a full page.
 */
public class MagentoadoSelect extends HubspotExecutor2 {
  @Override
  protected void initialize(ConnectionContext context) throws CacheException {
    super.initialize(context);
    OperationBase.buildQueryValues(this, MagentoQueryBuilder.KEYWORD_SELECT, MagentoQueryBuilder.KEYWORD_ISKEY);
  }
}
