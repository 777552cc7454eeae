/*
 * Callback that receives an RssContext and may throw CacheException.
 */
package ZalroRio;

interface Visitor
{
   public void visit(RssContext xrac) throws CacheException;

}
