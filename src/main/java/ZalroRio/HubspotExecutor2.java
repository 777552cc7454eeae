/*
 * Builds the request settings for one page of a table read from the query's Table, Limit, Offset
 * and URL values, or resumes from a rows@next marker left in the context. It then hands the
 * request to a HubspotExecutor with this object as the callback. processOutputs copies each mapped
 * column to its output name before finishing the context.
 */
package ZalroRio;

import java.util.Hashtable;
import java.util.Set;

public class HubspotExecutor2 extends RestApiClient implements RssCallback, ItemReference {
   private Hashtable outputMappings;

   public void execute(ConnectionContext connection) throws CacheException {
      String resultsSoFar = "0";
      String lastId = "";
      // -1 means no limit was given.
      Integer limit = -1;
      Integer offset = 0;
      this.initialize(connection);
      String table = this.query.get("Table");
      if (!StringUtils.isNullOrEmpty(this.query.get("Limit"))) {
         limit = Integer.parseInt(this.query.get("Limit"));
      }

      if (!StringUtils.isNullOrEmpty(this.query.get("Offset"))) {
         offset = Integer.parseInt(this.query.get("Offset"));
      }
      // the rows skipped for the offset come in the pages too
      if (limit > 0) limit += offset;

      String url;
      if (StringUtils.isNullOrEmpty(this.context.get("rows@next"))) {
         url = this.query.get("MAGENTO_SELECT");
         // Only the first page builds its URL here; later pages take theirs from the marker.
         url = this.buildPagedUrl(url, limit);
      } else {
         // the next-page marker has the form url|resultsSoFar|lastId
         String[] parts = StringUtils.split(this.context.get("rows@next"), "|");
         // For example, the marker "u|50|x" gives url u, resultsSoFar 50 and lastId x.
         lastId = parts[2];
         resultsSoFar = parts[1];
         url = parts[0];
      }

      this.config.set("url", url);
      this.config.set("repeatElementXpath", this.encodeFormat(Boolean.valueOf(StringUtils.toBoolean(this.query.get("MAGENTO_ISKEY"), false)), table));
      this.config.set("resultsSoFar", resultsSoFar);
      this.config.set("lastId", lastId);
      this.config.set("limit", limit.toString());
      this.config.set("offset", offset.toString());
      this.config.set("requesttype", "GET");
      // Every config value must be set before the context executes the request below.
      this.addKeyColumns(this.fetchTable(table));
      this.outputMappings = this.mapColumnNames(table, "other:outputname");
      this.context.execute(new HubspotExecutor(), this.config, this);
   }

   private String buildPagedUrl(String url, Integer limit) {
      if (url.contains("?")) {
         url = url + "&limit=";
      } else {
         url = url + "?limit=";
      }

      // The page size is capped at 100: a limit of 30 gives "limit=30", and -1 or 250 gives
      // "limit=100".
      return limit != -1 && limit <= 100 ? url + limit : url + "100";
   }

   public void processOutputs(ColumnInfo row) throws CacheException {
      for (String column : (Set<String>) this.outputMappings.keySet()) {
         // Only columns that hold at least one value are copied to their output name.
         if (row.getValueCount(column) > 0) {
            row.setValue((String)this.outputMappings.get(column), row.getValue(column));
         }
      }

      // finish runs after the mapping loop on every call.
      this.context.finish();
   }

   public String describe() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<rsb:info                     desc='Executes a request against Hubspot.'>");
      buffer.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
      buffer.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
      buffer.append("</rsb:info>");
      return buffer.toString();
   }
}
