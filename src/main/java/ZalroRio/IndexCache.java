package ZalroRio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The index AutoIndex keeps (IndexLocation): for each table a query cached whole, its key
 * columns, in index.properties in the index folder, beside the Location of the scripts it came
 * from.
 */
public class IndexCache {
  private final File file;
  private final String location;

  public IndexCache(String indexLocation, String location) {
    this.file = new File(indexLocation, "index.properties");
    this.location = location;
  }

  /** Records a table and the key columns of its definition. */
  public synchronized void addEntry(String table, KeyInfo entry) throws Exception {
    Properties index = new Properties();
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        index.load(in);
      }
    }
    StringBuilder keys = new StringBuilder();
    for (ColumnDefinition column : entry.keyColumns) {
      keys.append(keys.length() > 0 ? "," : "").append(column.getName());
    }
    index.setProperty(table, keys.toString());
    if (location != null) {
      index.setProperty("@location", location);
    }
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      index.store(out, "AutoIndex");
    }
  }
}
