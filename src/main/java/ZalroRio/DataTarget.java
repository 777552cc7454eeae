package ZalroRio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The target of SELECT ... INTO [csv://file.csv]: a CSV file, named by the URI setting of its
 * connection (see CsvReader). CREATE TABLE starts the file with a header line of the table's
 * column names; each INSERT appends one line with the values of its parameters, taken by column
 * name (or in order). Values that hold the separator, a quote or a line break are quoted.
 */
public class DataTarget {
  /** The outcome of one statement: the number of rows it wrote. */
  public static class Result {
    public int rowCount;

    Result(int rowCount) {
      this.rowCount = rowCount;
    }
  }

  private MetadataConnection connection;
  private NameUtils command;
  private BufferedWriter writer;
  private List<String> columns = new ArrayList<String>();
  private int batchSize = 0;
  private int pending = 0;

  public void setConnection(MetadataConnection connection) {
    this.connection = connection;
  }

  public void setCommand(NameUtils command) {
    this.command = command;
  }

  /** Checks that the connection names the file. */
  public void open() throws CacheException {
    if (StringUtils.isNullOrEmpty(fileName())) {
      throw new CacheException("DataTarget", "The target of SELECT INTO names no file: set the file as in csv://file.csv.");
    }
  }

  /**
   * Runs a CREATE TABLE (creates the file, batchSize rows are written between flushes, 0: all at
   * the close) or an INSERT (writes one row).
   */
  public Result execute(NameUtils statement, List<Parameter> params, int batchSize) throws Exception {
    if (statement == null) {
      statement = this.command;
    }
    if (statement.getError() != null) {
      throw statement.getError();
    }
    if (statement.getCreateTable() != null) {
      this.batchSize = batchSize;
      this.columns = new ArrayList<String>();
      for (Column column : statement.getCreateTable().columns) {
        this.columns.add(column.name);
      }
      close();
      File file = new File(fileName()).getAbsoluteFile();
      this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
      writeLine(this.columns);
      return new Result(0);
    }
    if (statement.getInsert() != null) {
      if (this.writer == null) {
        throw new CacheException("DataTarget", "The target table was not created.");
      }
      List<Column> targets = statement.getInsert().columns;
      List<String> line = new ArrayList<String>();
      for (String name : this.columns) {
        Object value = null;
        for (int i = 0; i < targets.size(); i++) {
          if (targets.get(i).name.equalsIgnoreCase(name) && i < params.size()) {
            value = valueOf(params, name, i);
          }
        }
        line.add(value == null ? "" : StringUtils.toText(value));
      }
      writeLine(line);
      if (this.batchSize > 0 && ++this.pending >= this.batchSize) {
        this.writer.flush();
        this.pending = 0;
      }
      return new Result(1);
    }
    throw new CacheException("DataTarget", "The statement is not supported by the CSV target: " + statement.getText());
  }

  public void close() throws IOException {
    if (this.writer != null) {
      this.writer.close();
      this.writer = null;
    }
  }

  private String fileName() {
    String file = this.connection == null ? null : this.connection.getProperty(CsvReader.URI);
    return file;
  }

  /** The parameter named after the column, or else the one at the column's position. */
  private static Object valueOf(List<Parameter> params, String name, int index) {
    for (Parameter p : params) {
      if (name.equalsIgnoreCase(p.name)) {
        return p.value;
      }
    }
    return params.get(index).value;
  }

  private void writeLine(List<String> values) throws IOException {
    for (int i = 0; i < values.size(); i++) {
      String value = values.get(i);
      if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
        value = "\"" + value.replace("\"", "\"\"") + "\"";
      }
      this.writer.write(i > 0 ? "," + value : value);
    }
    this.writer.write("\r\n");
  }
}
