package ZalroRio;

import java.io.File;

/**
 * The column metadata of a table, as an operation (RestApiClient.fetchTable runs it): input
 * query:table; it pushes one row per column (attr/output) of the table script's rsb:info, with
 * the names TableColumnLoader writes: columnname, datatype, iskey, isreadonly, description,
 * info:required and the other:* attributes. The script is TABLE.rsd in the connection's Location
 * folder, else the built-in one of the connection's schema ("schema" or "profile", Magento by
 * default), the order MetadataConnection looks scripts up in.
 */
public class ColumnsQuery implements ItemReference {

  public String describe() {
    return "<rsb:info desc='Lists the columns of a table.'>"
        + "<input name='query:table' desc='The table.' required='true'/>"
        + "<output name='columnname'/><output name='datatype'/><output name='iskey'/>"
        + "<output name='isreadonly'/><output name='description'/><output name='other:*'/>"
        + "</rsb:info>";
  }

  public void execute(ConnectionContext context) throws CacheException {
    String table = context.getInput("query:table");
    if (StringUtils.isEmpty(table)) {
      throw new CacheException("columns", "The table is required (query:table).");
    }
    ColumnInfo in = context.createSettings();
    in.set("@info", "1");
    ColumnInfo[] rows = context.execute(findScript(context, table), in);
    Record out = context.getOutputItem();
    for (ColumnInfo row : rows) {
      if (!"output".equalsIgnoreCase(row.get("info:type"))) {
        continue;
      }
      out.clearValues("*");
      out.set("columnname", row.get("info:name"));
      out.set("datatype", StringUtils.isEmpty(row.get("info:datatype")) ? "string" : row.get("info:datatype"));
      out.set("iskey", "" + StringUtils.toBoolean(row.get("info:iskey"), false));
      out.set("isreadonly", "" + StringUtils.toBoolean(row.get("info:isreadonly"), false));
      out.set("description", row.get("info:description") == null ? "" : row.get("info:description"));
      out.set("info:required", "" + StringUtils.toBoolean(row.get("info:required"), false));
      for (String name : row.findNames("other:*")) {
        out.set(name, row.get(name));
      }
      context.pushItem();
    }
  }

  private static CompiledScript findScript(ConnectionContext context, String table) throws CacheException {
    ColumnInfo connection = new RowWrapper(new RowData());
    Object service = context.getService(ScriptExecutor.LANGUAGE_SERVICE);
    if (service instanceof LanguageService) {
      connection = ((LanguageService) service).getSettings("_connection");
    }
    String fileName = table.toUpperCase() + ".RSD";
    ScriptReader reader = new ScriptReader(null);
    String location = connection.get("location");
    if (!StringUtils.isEmpty(location)) {
      File file = new File(location, table + ".rsd");
      if (file.isFile()) {
        reader.load(location, file.getName(), null, null, null);
        return reader.document;
      }
    }
    String schema = connection.get("schema");
    if (StringUtils.isEmpty(schema)) {
      schema = connection.get("profile");
    }
    String script = SchemaRegistry.forName(StringUtils.isEmpty(schema) ? "Magento" : schema).getScript(fileName);
    if (StringUtils.isEmpty(script)) {
      throw new CacheException("columns", "Invalid object name '" + table + "'.");
    }
    reader.checkFile = false;
    reader.load(null, fileName, script, null, null);
    return reader.document;
  }
}
