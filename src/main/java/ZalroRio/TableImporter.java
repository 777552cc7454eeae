/*
 * Copies the rows of a select that names an into-table and into-target into that target. The
 * constructor captures both names; execute then clears them on the select info and re-parses the
 * SQL. It runs the query through a cache executor and opens the target. It then executes SQL built
 * from the result's column metadata to create the table, and runs a column-based statement once
 * per row with that row's values bound. Static helpers build the SQL text, the parameter list and
 * the target connection from the metadata rows.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TableImporter {
    private String databaseUrl;
    private String tableName;
    private List<Parameter> columns;
    private NameUtils source;
    private MetadataConnection connection;
    private int batchSize;

    /**
     * Target names are captured here; execute later sets the into fields to null on the object
     * getSelect returns.
     */
    public TableImporter(MetadataConnection connection, NameUtils source, List<Parameter> columns, int batchSize) {
        this.connection = connection;
        this.source = source;
        this.columns = columns;
        this.batchSize = batchSize;
        this.tableName = this.source.getSelect().intoTable;
        this.databaseUrl = this.source.getSelect().intoTarget;
    }

    public QueryResult execute() throws Exception {
        DataTarget spConn = null;
        int totalRowsAffected = 0;

        StatementBuilder cmd = new StatementBuilder();
        cmd.setConnection(connection);

        CacheQueryExecutor qe = new CacheQueryExecutor(connection);
        qe.cache = cmd;

        NameUtils ci = source;
        SelectStatement info = ci.getSelect();
        // The into fields are cleared before toSql, so the query that is re-parsed and run is
        // built without them.
        info.intoTable = null;
        info.intoTarget = null;

        ci = NameUtils.parse(info.toSql());
        Object cachedResultSetObject = qe.execute(ci);
        CachedResultSet rst = (CachedResultSet) cachedResultSetObject;

        // With no result or no rows the target is never opened, and the result reports 0 rows
        // affected.
        if (rst != null && rst.rows != null) {
            // The target comes from databaseUrl; if that is empty, openDataSource falls back to
            // the table name.
            spConn = openDataSource(this.databaseUrl, null, null, this.tableName);
            spConn.open();

            List columnData = null;

            if (rst.metaData != null) {
                // Each metadata row is a Hashtable describing one column. A null metaData leaves
                // columnData null, which makes both SQL strings empty and params empty.
                columnData = rst.metaData.rows;
            }

            ci = NameUtils.parse(toCreateTableSql(this.tableName, columnData));
            spConn.execute(ci, this.columns, this.batchSize);

            ci = NameUtils.parse(toSelectSql(this.tableName, columnData));
            spConn.setCommand(ci);

            List<Parameter> params = readColumns(columnData);

            // params follows metadata order, so parameter i takes the row's 1-based column i+1.
            while (rst.moveNext()) {
                for (int i = 0; i < params.size(); i++) {
                    params.get(i).value = rst.getObject(i + 1);
                }

                // rowCount from each per-row execute is summed; three rows each reporting 1 give a
                // total of 3.
                totalRowsAffected += spConn.execute(ci, params, 0).rowCount;
            }

            if (rst != null) {
                if (!rst.isClosed()) {
                    rst.close();
                }
            }

            spConn.close();
        }


        return new UpdateResult(totalRowsAffected);
    }

    /**
     * Returns an empty string when the table name is empty or there are no metadata rows.
     * Otherwise each row's COLUMN_NAME, COLUMN_SIZE, TYPE_NAME and ISKEY become one column
     * definition, with ISKEY converted to boolean.
     */
    private static String toCreateTableSql(String tableName, List<Hashtable> params) throws Exception {
        String sql = "";

        if (!StringUtils.isEmpty(tableName)) {
            if (params != null && params.size() > 0) {
                CreateTableBuilder ctb = new CreateTableBuilder();
                ctb.tableName = tableName;
                ctb.columns = new ArrayList<ColumnDef>();

                for (int i = 0; i < params.size(); i++) {
                    ColumnDef ci = new ColumnDef();
                    ci.name = (String) params.get(i).get("COLUMN_NAME");
                    ci.size = (String) params.get(i).get("COLUMN_SIZE");
                    ci.type = (String) params.get(i).get("TYPE_NAME");
                    ci.key = ValueConverter.toBoolean((String) params.get(i).get("ISKEY"));

                    ctb.columns.add(ci);
                }

                sql = ctb.build(defaultOptions());
            }
        }

        return sql;
    }

    /**
     * Same guards as toCreateTableSql; only COLUMN_NAME is read, in metadata order.
     */
    private static String toSelectSql(String tableName, List<Hashtable> params) throws Exception {
        String sql = "";

        if (!StringUtils.isEmpty(tableName)) {
            if (params != null && params.size() > 0) {
                SelectBuilder sbb = new SelectBuilder();
                sbb.tableName = tableName;
                sbb.columns = new ArrayList<Column>();

                for (int i = 0; i < params.size(); i++) {
                    String columnName = (String) params.get(i).get("COLUMN_NAME");
                    Column ci = new Column(columnName);

                    sbb.columns.add(ci);
                }

                sql = sbb.build(defaultOptions());
            }
        }

        return sql;
    }

    /**
     * One parameter per metadata row, named by COLUMN_NAME and typed by TYPE_NAME, with a null
     * value that execute fills per row. Null or empty input gives an empty list.
     */
    private static List<Parameter> readColumns(List<Hashtable> params) throws Exception {
        List<Parameter> outList = new ArrayList<Parameter>();

        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                String columnName = (String) params.get(i).get("COLUMN_NAME");
                String dataType = (String) params.get(i).get("TYPE_NAME");
                Parameter ci = new Parameter(columnName, null);
                ci.type = dataType;

                outList.add(ci);
            }
        }

        return outList;
    }

    private static DataTarget openDataSource(String url1, String dsn, String dbUrl, String schema)
            throws Exception {
        DataTarget conn = null;

        String url = url1;

        // The first non-empty of the four arguments is used.
        if (StringUtils.isEmpty(url)) { url = dsn; }
        if (StringUtils.isEmpty(url)) { url = dbUrl; }
        if (StringUtils.isEmpty(url)) { url = schema; }

        String[] parts = splitUrl(url);

        // A url without "://" yields null from splitUrl and fails here.
        if (parts == null || parts.length != 2) {
            throw new CacheException("", Messages.format("Invalid database url: '{0}'", new Object[]{url}));
        }

        String connectionType = parts[0];
        String connectionString = parts[1];

        if (connectionType.equalsIgnoreCase("csv")) {
            conn = new DataTarget();
            MetadataConnection ci = null;
            ci = new MetadataConnection("Data Export Provider");
            ci.setProperty("_connection", connectionString);
            CsvReader cr = new CsvReader(connectionString);

            // read properties until the reader runs out or fails
            try {
                // Each row read becomes a property. Reading stops at a null row, or silently at
                // the first exception, keeping the properties already set.
                while (true) {
                    CsvRow row = cr.readRow();

                    if (row == null) { break; }
                    ci.setProperty(row.key, row.value);
                }
            } catch (Exception e) {
                // ignore
            }

            conn.setConnection(ci);


        } else {
            throw new CacheException("", Messages.format("Invalid database url: '{0}'", new Object[]{url}));
        }

        return conn;
    }

    private static String[] splitUrl(String url) {
        String[] list = null;

        if (url != null) {
            // Splits at the first "://", and the three separator characters belong to neither
            // part.
            int pos = url.toLowerCase().indexOf("://");

            if (pos > -1) {
                list = new String[]{url.substring(0, pos), url.substring(pos + 3, url.length())};
            }
        }

        return list;
    }

    private static Replacement defaultOptions() {
        return Replacement.DEFAULT;
    }
}
