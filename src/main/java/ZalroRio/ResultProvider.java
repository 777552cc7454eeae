/*
 * A Provider that also returns its query result, and may throw CacheException while doing so.
 */
package ZalroRio;

interface ResultProvider extends Provider {
   QueryResult getResult() throws CacheException;
}
