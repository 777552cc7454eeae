/*
 * Runs one parsed statement against a metadata connection and wraps the rows that come back as a
 * query result. execute is the entry point: it checks that the connection is open and applies the
 * read-only rule, then resolves the table name. CREATE and DROP TABLE go to the sys_tables
 * resource, procedure calls go to fetchRows plus a list of output columns, and all other
 * statements go to buildResult. fetchRows turns the statement into a Hashtable of arguments and
 * runs the resource either as a query or as a registered compiled script. The connection, the
 * statement, tableName and mapIndex are shared state, so setStatement must come after setMode and
 * before execute.
 */
package ZalroRio;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class StatementBuilder {
    /**
     * Stays null until setConnection is called; checkConnectionReady rejects a null connection
     * before execute touches it.
     */
    private MetadataConnection connection = null;
    /**
     * Selects how the statement is read. With 4 the command text is used as a procedure name. Any
     * value other than 1 with no procedure call gives an empty table name in resolveTableName.
     */
    private int mode = 1;
    /**
     * Written by execute on every call and read afterwards by fetchRows and buildResult, so those
     * methods rely on execute having set it first.
     */
    private String tableName = null;
    /**
     * execute and the binding methods dereference this without a null check. Because setMode sets
     * it to null, setStatement must be called after any mode change.
     */
    private NameUtils statement;
    /**
     * Counter used for mapped input names. fetchRows resets it to 1 and putParameter increments
     * it, so the first mapped column of a fetch is named mappedname1.
     */
    private int mapIndex = 0;
    /**
     * Timeout in seconds, 60 by default; in this class it is only stored and returned.
     */
    private int timeout = 60;
    public static final String ROWS_NEXT_KEY = "rows@next";
    public static final String FILTER_CLIENT_KEY = "filter@client";

    public void setStatement(NameUtils statement) {
        this.statement = statement;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Changing the mode drops the current statement, so a new one has to be supplied before the
     * next execute.
     */
    public void setMode(int aMode) {
        this.mode = aMode;
        this.statement = null;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public MetadataConnection getConnection() {
        return this.connection;
    }

    public void setConnection(MetadataConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns the result and reports the affected count through rowsAffected, a single-element out
     * array that is set to -1 here and overwritten only in buildResult. Bit 8 of requestMode
     * limits the output to the first row. Other code compares requestMode to 2 by equality, so
     * with requestMode 10 (8|2) the first-row limit applies but none of the requestMode 2 branches
     * do.
     */
    public QueryResult execute(int requestMode, List<Parameter> parameters, int[] rowsAffected) throws Exception {
        this.checkConnectionReady();
        // The start time is stored on the connection before any checks or fetching, so the
        // recorded time covers the whole execution.
        this.connection.queryStartMillis = System.currentTimeMillis();
        // On a read-only datasource, unless the connection passes queries through, only statements
        // with a select, schema, info or deleted-select part are allowed. Every other kind is
        // rejected before any resource runs.
        if (this.connection.getBooleanProperty("readonly", false) && (!this.connection.isQueryPassthrough() && this.statement.getSelect() == null && this.statement.getSchemaQuery() == null && this.statement.getInfoQuery() == null && this.statement.getDeletedSelect() == null)) {
            throw Messages.createException("ExecuteException", "The read-only datasource supports only SELECT queries.", new Object[0]);
        }
        // This has to run before the DDL and fetch steps below, because they read tableName rather
        // than recomputing it.
        this.tableName = this.resolveTableName();

        rowsAffected[0] = -1;
        boolean fillExisting = false;
        if ((requestMode & 8) != 0) {
            fillExisting = true;
        }

        if (this.statement.getCreateTable() != null) {
            this.createTable();
            return JdbcObjectFactory.newEmptyResultSet();
        }
        if (this.statement.getDropTable() != null) {
            this.dropTable();
            return JdbcObjectFactory.newEmptyResultSet();
        }

        // Procedure calls, and mode 4, skip schema-aware result building unless
        // SPResultsIncludeSchema is set. The rows are paired with columns built from the
        // procedure's output parameters, and rowsAffected stays at -1.
        if ((this.mode == 4 || this.statement.isProcedureCall()) && !Settings.config.getBoolean("SPResultsIncludeSchema", false)) {
            List<ColumnInfo> rows = this.fetchRows(fillExisting, requestMode, parameters);
            rowsAffected[0] = -1;
            String commandText = this.resolveCommandText();
            return new QueryResultBuilder(commandText, buildOutputColumns(commandText), rows, this.connection).build();
        }

        return this.buildResult(fillExisting, requestMode, parameters, rowsAffected);
    }

    /**
     * CREATE TABLE needs sys_tables.rsd, either as a file in the access folder or from the schema
     * provider. Without SupportDDL, the resource's info:methods must contain "post"
     * (case-insensitive), and an existing table is an error unless IF NOT EXISTS was given; in
     * that case the method returns without running anything. The resource receives the table name
     * and the full statement text, with operation 1.
     */
    private void createTable() throws Exception {
        String resource = "sys_tables.rsd";
        String resolved = StringUtils.combinePath(this.connection.getAccessFolder(), resource);
        if (!new File(resolved).exists()) {
            if (!this.connection.getSchemaProvider().hasSchema(resource)) {
                throw Messages.createException("ExecuteException", "The query cannot be executed: [CREATE TABLE] is not supported.", new Object[0]);
            }
        }

        CreateTableInfo createInfo = this.statement.getCreateTable();
        Hashtable parameters = new Hashtable();
        parameters.put("table", createInfo.defaultTable);
        parameters.put("query", this.statement.getText());

        CompiledScript reference = null;
        if (!Settings.config.isEnabled("SupportDDL")) {
            ColumnInfo schemaRow = (ColumnInfo) this.connection.getSchemaInfoRows(resource, true).get(0);
            String methods = schemaRow.get("info:methods");
            if (methods == null || !methods.toLowerCase().contains("post")) {
                throw Messages.createException("ExecuteException", "The query cannot be executed: [CREATE TABLE] is not supported.", new Object[0]);
            }
            if (this.connection.getSchemaObjects(TableKind.ST_TABLE, createInfo.defaultTable).size() > 0) {
                if (createInfo.ifNotExists) {
                    return;
                }
                throw Messages.createException("ExecuteException", "The table [{0}] already exists.", new Object[]{createInfo.defaultTable});
            }
        }

        // A script registered under the resource name in Settings.scripts is run through
        // ScriptCloner.copy; otherwise the resource file is executed as a query.
        if (Settings.scripts != null && Settings.scripts.containsKey(resource)) {
            reference = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(resource));
        }

        if (reference == null) {
            this.connection.executeQuery(resource, parameters, 1, CallType.CALL_TABLE_DATA);
        } else {
            this.connection.executeScript(reference, parameters, 1, CallType.CALL_TABLE_DATA);
        }
    }

    /**
     * DROP TABLE uses the same sys_tables.rsd checks as createTable, except that info:methods must
     * contain "delete". When the table is missing, the method returns quietly if IF EXISTS was
     * given and throws otherwise. The resource then runs with operation 3.
     */
    private void dropTable() throws Exception {
        String resource = "sys_tables.rsd";
        String resolved = StringUtils.combinePath(this.connection.getAccessFolder(), resource);
        if (!new File(resolved).exists()) {
            if (!this.connection.getSchemaProvider().hasSchema(resource)) {
                throw Messages.createException("ExecuteException", "The query cannot be executed: [DROP TABLE] is not supported.", new Object[0]);
            }
        }

        DropTableInfo dropInfo = this.statement.getDropTable();
        Hashtable parameters = new Hashtable();
        parameters.put("table", dropInfo.defaultTable);
        parameters.put("query", this.statement.getText());

        CompiledScript reference = null;
        if (!Settings.config.isEnabled("SupportDDL")) {
            ColumnInfo schemaRow = (ColumnInfo) this.connection.getSchemaInfoRows(resource, true).get(0);
            String methods = schemaRow.get("info:methods");
            if (methods == null || !methods.toLowerCase().contains("delete")) {
                throw Messages.createException("ExecuteException", "The query cannot be executed: [DROP TABLE] is not supported.", new Object[0]);
            }
            // The schema object count drives the existence test, so a count of zero is treated as
            // "table not found".
            if (this.connection.getSchemaObjects(TableKind.ST_TABLE, dropInfo.defaultTable).size() <= 0) {
                if (dropInfo.ifExists) {
                    return;
                }
                throw Messages.createException("ExecuteException", "The table [{0}] does not exist.", new Object[]{dropInfo.defaultTable});
            }
        }

        if (Settings.scripts != null && Settings.scripts.containsKey(resource)) {
            reference = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(resource));
        }

        if (reference == null) {
            this.connection.executeQuery(resource, parameters, 3, CallType.CALL_TABLE_DATA);
        } else {
            this.connection.executeScript(reference, parameters, 3, CallType.CALL_TABLE_DATA);
        }
    }

    private List<ColumnInfo> fetchRows(boolean fillExisting, int requestMode, List<Parameter> parameters) throws Exception {
        // Each fetch starts its mapped-name numbering again at 1 and clears any page left over
        // from the previous call.
        this.mapIndex = 1;
        this.connection.clearPendingPage();
        CallType callMode = CallType.CALL_TABLE_DATA;
        // In mode 4 the command text (a procedure name or the raw text) is the target; otherwise
        // the table resolved by execute is used. A deleted-rows name is then turned back into its
        // base table name.
        String target = this.mode == 4 ? this.resolveCommandText() : this.tableName;
        if (MetadataRows.isDeletedName(target)) {
            target = MetadataRows.toBaseTableName(target);
        }
        // Schema file lookup may use the cache only in mode 1 when there is no procedure call.
        // isInfo is an out flag set by resolveSchemaFile.
        boolean allowCache = this.mode == 1 && this.statement.getProcedureCall() == null;
        Boolean[] isInfo = new Boolean[]{false};
        String resource = this.connection.resolveSchemaFile(target, allowCache, isInfo);
        int operation = 0;
        boolean useSysCall = false;
        Hashtable argumentMap = new Hashtable();
        // The table branch: the command kind selects the operation code. UPDATE gives 2, INSERT
        // and UPSERT give 1, DELETE gives 3, GETDELETED gives 4, and anything else stays at 0 (a
        // read). CREATE and DROP reuse 1 and 3 but bind no columns.
        if (this.mode != 4 && !this.statement.isProcedureCall()) {
            if (this.statement.getType() == NameUtils.CommandKind.UNKNOWN) {
                throw Messages.createException("ConnectionException", "Invalid statement for the command type specified.", new Object[0]);
            }
            // When the resolved file is an info schema, the table name is passed as an argument
            // because that resource serves more than one table.
            if (isInfo[0]) {
                argumentMap.put("Table", target);
            }
            boolean returnAllRows = true;
            if (this.statement.getType() == NameUtils.CommandKind.UPDATE) {
                operation = 2;
            } else if (this.statement.getType() == NameUtils.CommandKind.INSERT || this.statement.getType() == NameUtils.CommandKind.UPSERT) {
                operation = 1;
            } else if (this.statement.getType() == NameUtils.CommandKind.DELETE) {
                operation = 3;
            } else if (this.statement.getType() == NameUtils.CommandKind.GETDELETED) {
                operation = 4;
            } else if (this.statement.getType() == NameUtils.CommandKind.CREATE) {
                operation = 1;
                returnAllRows = false;
            } else if (this.statement.getType() == NameUtils.CommandKind.DROP) {
                operation = 3;
                returnAllRows = false;
            }
            if (this.statement.statement != null && returnAllRows) {
                this.bindTableColumns(argumentMap, this.statement.statement, parameters, operation);
            }
        } else {
            // The procedure branch: if no schema file exists for the resource, the call falls back
            // to sys_call.rsd further down.
            useSysCall = !this.connection.hasSchemaFile(resource);
            // Arguments written in the call text replace the caller's parameter list. A leading
            // "@" is removed from each name, and a value that is a parameter reference is looked
            // up among the caller's parameters; an unknown reference throws.
            if (this.statement.getProcedureCall() != null) {
                List<Parameter> boundParameters = new ArrayList<Parameter>();
                for (Column column : this.statement.getProcedureCall().columns) {
                    String name = column.name;
                    Object value = column.value.text;
                    if (name.startsWith("@")) {
                        name = name.substring(1);
                    }
                    if (column.value.isParameter()) {
                        Parameter param = ValueConverter.findParameter(parameters, column.value.text);
                        if (param == null) {
                            throw Messages.createException("CommandException", "Unable to bind the parameter: {0}.", new Object[]{column.value.text});
                        }
                        value = param.value;
                    }
                    boundParameters.add(new Parameter(name, value));
                }
                parameters = boundParameters;
            }
            // A parameter whose name starts with a digit from 1 to 9 is renamed after the
            // procedure parameter row at that index. For example, "@2" with three rows takes the
            // info:name of the third row (index 2). "2a" fails to parse and keeps its name, and
            // "0" is not matched at all.
            List<ColumnInfo> procedureParams = this.connection.getProcedureParamRows(target);
            for (Parameter parameter : parameters) {
                String key = parameter.name;
                if (key == null || key.length() <= 0) continue;
                if (key.startsWith("@")) {
                    key = key.substring(1);
                }
                int positionIndex = -1;
                // a numeric name refers to the procedure parameter at that position
                if (key.length() > 0 && "123456789".indexOf(key.charAt(0)) != -1) {
                    try {
                        positionIndex = Integer.parseInt(key);
                        if (positionIndex < procedureParams.size()) {
                            parameter.name = ((ColumnInfo)procedureParams.get(positionIndex)).get("info:name");
                        }
                    }
                    catch (Exception ex) {}
                }
            }
            // The argument map is rebuilt from the possibly renamed parameters; anything bound
            // earlier in this branch is replaced.
            argumentMap = this.toParameterMap(parameters);
        }
        // Procedure-style calls are redirected to sys_call.rsd only when that resource exists as a
        // file or in the schema provider; otherwise the resolved resource is kept.
        if (this.mode == 4 || useSysCall) {
            String sysCallResource = "sys_call.rsd";
            if (StringUtils.fileExists(StringUtils.combinePath(this.connection.getAccessFolder(), sysCallResource)) || this.connection.getSchemaProvider().hasSchema(sysCallResource)) {
                resource = StringUtils.combinePath(this.connection.getAccessFolder(), sysCallResource);
            }
        }
        // A standalone connection returns no rows, and nothing is executed or logged.
        if (this.connection.standalone) {
            return new ArrayList<ColumnInfo>();
        }
        CompiledScript reference = null;
        if (Settings.scripts != null && Settings.scripts.containsKey(resource)) {
            reference = (CompiledScript)ScriptCloner.copy(Settings.scripts.get(resource));
        }
        List<ColumnInfo> rows = reference == null ? this.connection.executeQuery(resource, argumentMap, operation, callMode) : this.connection.executeScript(reference, argumentMap, operation, callMode);
        // Paging state is recorded from the last row only for reads (operation 0 or 4) that
        // returned at least one row.
        if (!(rows.size() <= 0 || callMode == CallType.CALL_OPERATION || operation != 0 && operation != 4)) {
            this.connection.setNextPage(rows.get(rows.size() - 1), argumentMap, resource, this.connection.dataReader);
        }
        this.connection.logQueryResult(requestMode, rows.size());
        // With the first-row flag from execute, only the first row is kept. For example, five
        // returned rows become a list holding just the first one. Logging above still reports the
        // full count.
        if (fillExisting && rows.size() > 1) {
            ArrayList<ColumnInfo> singleRow = new ArrayList<ColumnInfo>();
            singleRow.add(rows.get(0));
            rows = singleRow;
        }
        return rows;
    }

    /**
     * Values are converted to text. Entries with a null name or null value are skipped, and when a
     * name repeats, the later value overwrites the earlier one.
     */
    private Hashtable toParameterMap(List<Parameter> parameters) {
        Hashtable argumentMap = new Hashtable();
        for (int index = 0; index < parameters.size(); ++index) {
            Parameter parameter = parameters.get(index);
            if (parameter.name == null || parameter.value == null) continue;
            argumentMap.put(parameter.name, StringUtils.toText(parameter.value));
        }
        return argumentMap;
    }

    /**
     * Fills the argument map from a table statement. The bulk forms (INSERT with a SELECT, UPDATE
     * or DELETE with a source) bind only the source table, under the select-mode name. Otherwise,
     * column schemas for the main table and its joins are cached by lower-cased name, set and
     * insert columns are bound, and the WHERE comparisons are bound. Updates and deletes must
     * identify every key column unless that check is disabled.
     */
    private void bindTableColumns(Hashtable argumentMap, SqlSelect select, List<Parameter> parameters, int operation) throws Exception {
        boolean hasQualifiedColumns = select instanceof InsertStatement2 && ((InsertStatement2)select).getSelectQuery() != null;
        boolean hasBackfill = select instanceof UpdateStatement && ((UpdateStatement)select).getSource() != null;
        boolean hasRebind = select instanceof DeleteStatement && ((DeleteStatement)select).getSource() != null;
        if (hasQualifiedColumns || hasBackfill || hasRebind) {
            // the bulk form: the operation takes its rows from the table of the statement's query
            SqlSelect source = hasQualifiedColumns ? ((InsertStatement2)select).getSelectQuery() : ((BulkStatement)select).getSource();
            argumentMap.put((hasQualifiedColumns ? TempTableManager.SelectMode.InsertSelect : hasBackfill ? TempTableManager.SelectMode.UpdateSelect : TempTableManager.SelectMode.DeleteSelect).name(), source.defaultTable);
            return;
        }

        Hashtable<String, List<ColumnInfo>> columnCache = new Hashtable<String, List<ColumnInfo>>();
        Hashtable<String, List<ColumnInfo>> keyCache = new Hashtable<String, List<ColumnInfo>>();
        boolean flexibleSchema = Settings.config.isEnabled("flexibleschema");
        // The schemas are loaded up front unless getschemainops is enabled. With flexibleschema, a
        // failed load is ignored and the caches may stay empty.
        if (!Settings.config.isEnabled("getschemainops")) {
            try {
                columnCache.put(select.defaultTable.toLowerCase(), this.connection.getColumnSchema(select.defaultTable, SchemaType.Kind.ADO_NET_SCHEMA, false, false));
                keyCache.put(select.defaultTable.toLowerCase(), this.connection.getQueryColumns(select.defaultTable));
                if (select.joins.size() > 0) {
                    for (Join order : select.joins) {
                        columnCache.put(order.table.toLowerCase(), this.connection.getColumnSchema(order.table, SchemaType.Kind.ADO_NET_SCHEMA, false, false));
                        keyCache.put(order.table.toLowerCase(), this.connection.getQueryColumns(order.table));
                    }
                }
            }
            catch (Exception ex) {
                if (!flexibleSchema) {
                    throw ex;
                }
            }
        }
        // Reads (operation 0) bind no column values. For updates, each column is checked for
        // read-only status first, and only plain columns with a value text are bound. Repeated
        // names build up a list because allowParameterAdd is true.
        if (select.columns != null && operation != 0) {
            for (Column column : select.columns) {
                if (operation == 2 && !flexibleSchema) {
                    this.checkReadOnlyColumn(column, columnCache.get(select.defaultTable.toLowerCase()));
                }
                if (column.value.text == null || column.kind != ColumnKind.Column) continue;
                this.bindComparison(argumentMap, column.name, false, column.value, parameters, columnCache, keyCache, true);
            }
        }
        Hashtable<String, Integer> keysFound = new Hashtable<String, Integer>();
        boolean allowNonKeyInWhere = Settings.config.isEnabled("AllowUpdateWithoutKey");
        if (select.whereClause != null) {
            if (operation == 2 || operation == 3) {
                String allowNonKeyString = "AllowNonKeyColumnInWhereClause";
                // Only key comparisons are bound when AllowNonKeyColumnInWhereClause is empty or
                // not enabled.
                boolean onlyKeys = Settings.config.getString(allowNonKeyString).equals("") || !Settings.config.isEnabled(allowNonKeyString);
                this.bindConditionWithKeys(argumentMap, select.whereClause, parameters, columnCache, keyCache, onlyKeys, keysFound);
                if (!flexibleSchema) {
                    List<ColumnInfo> columns = columnCache.get(select.defaultTable.toLowerCase());
                    int totalKeys = 0;
                    for (ColumnInfo column : columns) {
                        String keyFlag = column.get("ISKEY");
                        if (!StringUtils.toBoolean(keyFlag, false)) continue;
                        ++totalKeys;
                    }
                    // Every key column must appear in the WHERE. For example, with keys Id and
                    // Region, "WHERE Id = 1" finds 1 of 2 keys and throws unless
                    // AllowUpdateWithoutKey is set. A table with no keys also throws, because
                    // keysFound is then empty.
                    if (!(allowNonKeyInWhere || keysFound.size() != 0 && keysFound.size() == totalKeys)) {
                        throw ErrorFactory.create(405);
                    }
                }
            } else {
                this.bindCondition(argumentMap, select.whereClause, parameters, columnCache, keyCache);
            }
        } else if (!allowNonKeyInWhere && (operation == 2 || operation == 3)) {
            throw ErrorFactory.create(405);
        }
    }

    /**
     * Finds the first schema row whose COLUMN_NAME matches the column name (case-insensitive) and
     * throws when its ISREADONLY is true, unless the connection allows read-only columns in
     * updates. An empty or missing ISREADONLY counts as writable, and a column with no matching
     * row passes.
     */
    private void checkReadOnlyColumn(Column column, List<ColumnInfo> columns) throws Exception {
        boolean allowWrite = this.connection.getBooleanProperty("allowreadonlycolumnsinupdate", false);
        for (ColumnInfo row : columns) {
            String name = row.get("COLUMN_NAME");
            String value = row.get("ISREADONLY");
            boolean isReadOnly = false;
            if (value != null && value.length() > 0) {
                isReadOnly = ValueConverter.toBoolean(value);
            }
            if (!StringUtils.equalsIgnoreCase(column.name, name)) continue;
            if (isReadOnly && !allowWrite) {
                throw Messages.createException("ReadOnlyException", "Column [{0}] could not be updated. This column is read-only.", new Object[]{column.name});
            }
            break;
        }
    }

    /**
     * Binds every comparison, with no key filtering and no key tracking.
     */
    private void bindCondition(Hashtable argumentMap, Criteria filter, List<Parameter> parameters, Hashtable columns, Hashtable keys) throws Exception {
        this.bindConditionWithKeys(argumentMap, filter, parameters, columns, keys, false, null);
    }

    /**
     * Walks the criteria tree depth first, left side before right. Comparisons whose left side is
     * not an identifier, or that wrap a function, are skipped. When keyMatches is given, the
     * lower-cased names of key columns found are recorded, so a key repeated in the WHERE counts
     * once. With onlyKeys, non-key comparisons are not bound.
     */
    private void bindConditionWithKeys(Hashtable argumentMap, Criteria filter, List<Parameter> parameters, Hashtable<String, List<ColumnInfo>> columns, Hashtable<String, List<ColumnInfo>> keys, boolean onlyKeys, Hashtable keyMatches) throws Exception {
        boolean flexibleSchema = Settings.config.isEnabled("flexibleschema");
        if (filter instanceof Comparison) {
            Comparison comparison = (Comparison)filter;
            if (comparison.left.type != TokenType.Identifier || comparison.function != null) {
                return;
            }
            // A parameter on the left is replaced in the tree by a literal token of its value
            // (null, number, boolean or quoted string). The left side is then no longer an
            // identifier, so the check below leaves such a comparison unbound.
            if (comparison.left.isParameter()) {
                Parameter parameter = this.findParameter(parameters, comparison.left.text);
                if (parameter.value == null) {
                    comparison.left = new Token("NULL", TokenType.Null);
                } else {
                    comparison.left = ValueConverter.isNumeric(parameter.value) ? new Token(parameter.value.toString(), TokenType.Number) : (parameter.value instanceof Boolean ? new Token(parameter.value.toString(), TokenType.Bool) : new Token(parameter.value.toString(), true, TokenType.Str));
                }
            }
            if (!flexibleSchema && keyMatches != null) {
                List<ColumnInfo> columnSchema = columns.get(this.statement.statement.defaultTable.toLowerCase());
                boolean isKey = false;
                for (ColumnInfo row : columnSchema) {
                    String name = MetadataRows.getColumnName(row);
                    if (!comparison.left.equals(name)) continue;
                    isKey = MetadataRows.isKey(row);
                    if (isKey) {
                        keyMatches.put(name.toLowerCase(), 1);
                    }
                    break;
                }
                if (onlyKeys && !isKey) {
                    return;
                }
            }
            if (comparison.left.type == TokenType.Identifier) {
                this.bindComparison(argumentMap, comparison.left.text, comparison.left.quoted, comparison.value, parameters, columns, keys, false);
            }
        } else {
            // Any filter that is not a Comparison is treated as a two-sided logical node.
            LogicalCriteria logical = (LogicalCriteria)filter;
            this.bindConditionWithKeys(argumentMap, logical.left, parameters, columns, keys, onlyKeys, keyMatches);
            this.bindConditionWithKeys(argumentMap, logical.right, parameters, columns, keys, onlyKeys, keyMatches);
        }
    }

    /**
     * Binds one column and value pair into the argument map. A dotted name such as "o.Total", with
     * o mapped to Orders in aliasMap, switches the scope to "orders" for the existence check while
     * columnName stays "o.Total". A quoted dotted name under SupportHierarchyColumns keeps only
     * the lower-cased part before the dot.
     */
    private void bindComparison(Hashtable argumentMap, String columnName, boolean isID, Token value, List<Parameter> parameters, Hashtable<String, List<ColumnInfo>> columns, Hashtable<String, List<ColumnInfo>> keys, boolean allowParameterAdd) throws Exception {
        String scopedTable = this.statement.statement.defaultTable.toLowerCase();
        boolean flexibleSchema = Settings.config.isEnabled("flexibleschema");
        List<ColumnInfo> columnSchema = null;
        if (!flexibleSchema) {
            columnSchema = columns.get(scopedTable);
            List<ColumnInfo> queryColumns = keys.get(scopedTable);
            int dotIndex = columnName.indexOf(46);
            if (dotIndex > -1) {
                if (isID && Settings.config.getBoolean("SupportHierarchyColumns", false)) {
                    columnName = columnName.toLowerCase().substring(0, dotIndex);
                } else {
                    scopedTable = columnName.toLowerCase().substring(0, dotIndex);
                    Enumeration aliasKeys = this.statement.statement.aliasMap.keys();
                    while (aliasKeys.hasMoreElements()) {
                        String tableAlias = (String)aliasKeys.nextElement();
                        if (!tableAlias.equalsIgnoreCase(scopedTable)) continue;
                        scopedTable = this.statement.statement.aliasMap.get(tableAlias).toLowerCase();
                        break;
                    }
                    columnSchema = columns.get(scopedTable);
                    queryColumns = keys.get(scopedTable);
                }
            }
            MetadataRows.checkColumnExists(columnName, columnSchema, queryColumns, scopedTable);
        }
        String javaColumn = columnName;
        // With UseInternalName, the bound key becomes the InternalColumnName of the matching
        // script-schema row. The match ignores any "#" suffix, and an empty internal name keeps
        // the original name.
        if (Settings.config.isEnabled("UseInternalName")) {
            List<ColumnInfo> internal = this.connection.getSchemaForType(scopedTable, SchemaType.Kind.SYS_SCRIPT_SCHEMA);
            String match = this.stripColumnSuffix(columnName);
            for (ColumnInfo row : internal) {
                if (!StringUtils.equalsIgnoreCase(match, MetadataRows.getColumnName(row))) continue;
                String internalName = row.get("InternalColumnName");
                if (internalName != null && internalName.length() > 0) {
                    javaColumn = internalName;
                }
                break;
            }
        }
        // A parameter value is bound only when the parameter is found, its value is not null, and
        // the map has no entry under the unmapped column name yet. A NULL literal is never bound.
        // Other literals are converted in place on the token according to the column type.
        if (value.isParameter()) {
            String constantValue;
            Parameter parameter = this.findParameter(parameters, value.text);
            if (parameter != null && parameter.value != null && !argumentMap.containsKey(columnName)) {
                constantValue = StringUtils.toText(parameter.value);
                this.putParameter(argumentMap, javaColumn, constantValue, allowParameterAdd);
            }
        } else if (value.type != TokenType.Null) {
            if (!flexibleSchema) {
                value.text = this.convertValue(columnSchema, columnName, value.text);
            }
            this.putParameter(argumentMap, javaColumn, value.text, allowParameterAdd);
        }
    }

    /**
     * Normalises literal text by the column's TYPE_NAME: double through Double.parseDouble, and
     * decimal through a BigDecimal-parsing DecimalFormat in the default locale, so "1,234.5"
     * becomes 1234.5 and "12abc" becomes 12. datetime is handled only when the connection uses
     * GMT. If parsing fails, or the value or the schema list is empty, the raw text is returned.
     */
    private String convertValue(List<ColumnInfo> columns, String columnName, String rawValue) {
        String converted = rawValue;
        if (rawValue != null && rawValue.length() > 0 && columns != null && columns.size() > 0) {
            String type = this.getColumnAttribute(columns, columnName, "TYPE_NAME");
            if ("double".equals(type)) {
                try {
                    double number = Double.parseDouble(converted);
                    converted = StringUtils.toText(number);
                }
                catch (Exception ex) {
                }
            } else if ("decimal".equals(type)) {
                try {
                    DecimalFormat format = new DecimalFormat();
                    format.setMaximumFractionDigits(Integer.MAX_VALUE);
                    format.setParseBigDecimal(true);
                    converted = StringUtils.toText(format.parse(converted));
                }
                catch (Exception ex) {}
            } else if ("datetime".equals(type) && this.connection != null && this.connection.isDateTimeGmt()) {
                try {
                    converted = DateFormatter.parse(rawValue, true, true).toString();
                }
                catch (CacheException ex) {
                }
            }
        }
        return converted;
    }

    /**
     * Matches on the part after the first dot, so "o.Total" looks up "Total". Returns "" when no
     * row matches or when anything throws, and may return null when the row lacks the attribute.
     */
    private String getColumnAttribute(List<ColumnInfo> columns, String columnName, String attributeName) {
        try {
            String baseName = columnName;
            int dotIndex = baseName.indexOf(46);
            if (dotIndex > -1) {
                baseName = baseName.substring(dotIndex + 1);
            }
            for (ColumnInfo row : columns) {
                if (!baseName.equalsIgnoreCase(MetadataRows.getColumnName(row))) continue;
                return row.get(attributeName);
            }
            return "";
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Unless flexibleschema is enabled, any "#" suffix is stripped from the name. With
     * UseMappedInput, a name such as "Name" with mapIndex 1 is stored as map:mappedname1=Name and
     * the value goes under mappedname1. When adding is allowed and the key already exists, the
     * values collect into a list: "a" then "b" gives [a, b]. Otherwise the new value overwrites
     * the old one.
     */
    private void putParameter(Hashtable argumentMap, String columnName, String value, boolean allowParameterAdd) {
        if (!Settings.config.isEnabled("flexibleschema")) {
            columnName = this.stripColumnSuffix(columnName);
        }
        if (Settings.config.isEnabled("UseMappedInput")) {
            argumentMap.put("map:mappedname" + this.mapIndex, columnName);
            columnName = "mappedname" + this.mapIndex;
            ++this.mapIndex;
        }
        if (argumentMap.containsKey(columnName) && allowParameterAdd) {
            Object existing = argumentMap.get(columnName);
            if (existing instanceof List) {
                ((List)existing).add(value);
            } else {
                String existingRaw = (String)existing;
                argumentMap.remove(columnName);
                ArrayList replacement = new ArrayList();
                replacement.add(existingRaw);
                replacement.add(value);
                argumentMap.put(columnName, replacement);
            }
        } else {
            argumentMap.put(columnName, value);
        }
    }

    /**
     * Cuts the name at the first "#" (character 35), so "Amount#2" becomes "Amount"; a name
     * without one is returned unchanged.
     */
    private String stripColumnSuffix(String columnName) {
        if (columnName.contains("#")) {
            columnName = columnName.substring(0, columnName.indexOf(35));
        }
        return columnName;
    }

    private Parameter findParameter(List<Parameter> parameters, String aliasOrName) {
        return ValueConverter.findParameter(parameters, aliasOrName);
    }

    /**
     * Offline connections never get a schema. An empty ResultsIncludeSchema, or the value "false",
     * returns true. Any other value returns false with no parsed statement. With an empty default
     * table, it returns true only when the select's first column is SCOPE_IDENTITY or _LAST_, or
     * when the setting is "columnsonly". A select that reuses the last result returns true;
     * otherwise the table's metadata must come from script info.
     */
    public Boolean shouldReturnSchema() throws Exception {
        if (this.connection.isOffline()) {
            return false;
        }
        if (!(StringUtils.isNullOrEmpty(Settings.config.getString("ResultsIncludeSchema")) || Settings.config.getString("ResultsIncludeSchema").toLowerCase().equals("false"))) {
            if (this.statement.statement == null) {
                return false;
            }
            if (this.statement.statement.defaultTable.equals("")) {
                if (!(this.statement.getSelect() != null && (this.statement.getSelect().columns.get(0).name.toUpperCase().equals("SCOPE_IDENTITY") || this.statement.getSelect().columns.get(0).name.toUpperCase().equals("_LAST_")) || Settings.config.getString("ResultsIncludeSchema").toLowerCase().equals("columnsonly"))) {
                    return false;
                }
                return true;
            }
            if (this.statement.getSelect() != null && this.statement.getSelect().useLastResult) {
                return true;
            }
            MetadataSource source = MetadataRows.resolveMetadataSource(this.connection.getAccessFolder(), this.connection.getSchemaProvider(), this.statement.statement.defaultTable);
            if (source == MetadataSource.FROM_SCRIPTINFO) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the RequiresStatementProcessing setting, which defaults to true when it is not
     * configured.
     */
    public Boolean requiresStatementProcessing() throws Exception {
        return Settings.config.getBoolean("RequiresStatementProcessing", true);
    }

    /**
     * Has three paths. Without a schema, rows are returned directly, and a non-query marker row
     * turns into an empty result with affectedrows. Non-select statements fetch, record the last
     * results and report a count. Selects and deleted selects gather per-table column schemas and
     * then choose where their rows come from: the last results, a single placeholder row, a
     * schema-only answer, or a normal fetch.
     */
    private QueryResult buildResult(boolean fillExisting, int requestMode, List<Parameter> parameters, int[] rowsAffected) throws Exception {
        QueryResult result = null;
        if (!this.shouldReturnSchema()) {
            // For requestMode 2, a select returns an empty row list with the column schemas of its
            // table and joins, and nothing is fetched.
            if (requestMode == 2 && this.statement.getSelect() != null) {
                Hashtable<String, List<ColumnInfo>> cache = new Hashtable<String, List<ColumnInfo>>();
                if (this.tableName != null && this.tableName.length() > 0) {
                    cache.put(this.tableName.toLowerCase(), this.connection.getColumnsBySchemaType(this.tableName, 0));
                    if (this.statement.getSelect() != null && this.statement.getSelect().joins.size() > 0) {
                        for (Join order : this.statement.getSelect().joins) {
                            cache.put(order.table.toLowerCase(), this.connection.getColumnsBySchemaType(order.table, 0));
                        }
                    }
                }
                return new PlainQueryResult(new ArrayList<ColumnInfo>(), cache, this.statement, this.connection);
            }
            List rows = this.fetchRows(fillExisting, requestMode, parameters);
            // The first row carrying "@isnonquery" marks a write. Its affectedrows value becomes
            // the reported count, and the rows are stored as the table's last results.
            if (rows.size() > 0 && ((ColumnInfo)rows.get(0)).get("@isnonquery") != null) {
                this.connection.setLastResults(this.tableName, rows);
                rowsAffected[0] = ValueConverter.toInt(((ColumnInfo)rows.get(0)).get("affectedrows"));
                result = new PlainEmptyResultSet(new String[0], new ColumnDescriptor[0], this.connection);
            } else {
                if (requestMode == 2) {
                    rows = this.filterSchemaRows(rows);
                }
                result = new PlainQueryResult(rows, this.statement, this.connection);
                result.nextPage = this.connection.nextPage;
            }
        } else if (this.statement.getSelect() == null && this.statement.getDeletedSelect() == null) {
            List rows = this.fetchRows(fillExisting, requestMode, parameters);
            List columns = new ArrayList<ColumnInfo>();
            MetadataSource source = MetadataRows.resolveMetadataSource(this.connection.getAccessFolder(), this.connection.getSchemaProvider(), this.tableName);
            if (source == MetadataSource.FROM_COLUMNS) {
                columns = this.connection.getAdoNetSchema(this.tableName);
            } else if (source == MetadataSource.FROM_SCRIPTINFO) {
                columns = this.connection.getColumns(this.tableName);
            }
            this.connection.openResultSet(rows, columns);
            this.connection.openKeyResultSet(rows, columns);
            if (this.connection.queryCache != null) {
                this.connection.queryCache.drop(this.tableName);
            }
            this.connection.setLastResults(this.tableName, rows);
            rowsAffected[0] = 1;
            // For the bulk forms, the temp-table task runs and the count is read from
            // LastResultInfo. The in-memory store counts every row; otherwise only rows with
            // Success = 1 are counted, falling back to 1 when the count cannot be read. The
            // executor is reset afterwards.
            if (this.statement.getUpdate() != null && this.statement.getUpdate().getSource() != null || this.statement.getDelete() != null && this.statement.getDelete().getSource() != null || this.statement.getInsert() != null && this.statement.getInsert().getSelectQuery() != null) {
                this.connection.executor.run(new ExecutorTask[]{new TempTableTask(this.connection)});
                TempTableManager tempTables = new TempTableManager(this.connection.executor.getContext());
                if (Settings.config.getBoolean("MemoryTempDB", false)) {
                    ColumnInfo[] rows2 = tempTables.selectAllRows("LastResultInfo");
                    if (rows2 != null && rows2.length > 0) {
                        rowsAffected[0] = rows2.length;
                    }
                } else {
                    ColumnInfo[] rows2 = tempTables.selectColumns("LastResultInfo", "Success = 1", "Count(*) AS count", false);
                    if (rows2 != null && rows2.length > 0) {
                        rowsAffected[0] = StringUtils.toInt(rows2[0].get("count"), 1);
                    }
                }
                this.connection.executor.reset();
            }
            result = new PlainEmptyResultSet(new String[0], new ColumnDescriptor[0], this.connection);
        } else {
            List rows = new ArrayList<ColumnInfo>();
            List list = new ArrayList<ColumnInfo>();
            Hashtable<String, List<ColumnInfo>> columnsByTable = new Hashtable<String, List<ColumnInfo>>();
            if (this.tableName != null && this.tableName.length() > 0) {
                rows = this.connection.getColumnsBySchemaType(this.tableName, 0);
                columnsByTable.put(this.tableName.toLowerCase(), rows);
                if (this.statement.getSelect() != null && this.statement.getSelect().joins.size() > 0) {
                    for (Join order : this.statement.getSelect().joins) {
                        columnsByTable.put(order.table.toLowerCase(), this.connection.getColumnsBySchemaType(order.table, 0));
                    }
                }
            }
            boolean requiresFetch = true;
            // A lone SCOPE_IDENTITY with no table answers from the connection's last result list,
            // or with an empty result set when there is none.
            if (this.tableName.equals("") && this.statement.getSelect() != null && this.statement.getSelect().columns.size() == 1 && this.statement.getSelect().columns.get(0) instanceof FunctionCall && this.statement.getSelect().columns.get(0).name.toUpperCase().equals("SCOPE_IDENTITY")) {
                requiresFetch = false;
                list = this.connection.getLastResultList();
                if (list == null) {
                    return JdbcObjectFactory.newEmptyResultSet();
                }
            } else if (this.statement.getDeletedSelect() != null) {
                requiresFetch = false;
                list = this.fetchRows(fillExisting, requestMode, parameters);
                SelectSpec select = this.statement.getDeletedSelect();
                if (list.size() > 0) {
                    String dataChanged = ((ColumnInfo)list.get(0)).get("DELETEBY");
                    if (dataChanged != null && dataChanged.length() > 0) {
                        String[] columns = StringUtils.split(dataChanged, true, ',');
                        for (String columns2 : columns) {
                            select.columns.add(new Column(columns2));
                        }
                    }
                }
            } else if (requestMode == 2 && rows.size() != 0) {
                requiresFetch = false;
            } else {
                // Because the deleted-select case was handled above, the select is non-null from
                // here on.
                if (this.statement.getSelect() != null && this.statement.getSelect().columns.size() == 1) {
                    Column column = this.statement.getSelect().columns.get(0);
                    if (column.name != null && column.name.equals("*")) {
                        // numeric ordering positions are resolved to column names
                        for (OrderItem join : this.statement.getSelect().orderByItems) {
                            if (join.expression == null || join.expression.type != TokenType.Number) continue;
                            int joinIndex = StringUtils.toInt(join.expression.text, 0);
                            if (joinIndex > 0 && joinIndex <= rows.size()) {
                                join.columnName = ((ColumnInfo)rows.get(joinIndex - 1)).get("columnname");
                                continue;
                            }
                            throw Messages.createException("ExecuteException", "Index out of range: The index must be between 1 and {0}.", new Object[]{rows.size()});
                        }
                    }
                }
                // The select reuses the previous results when their first row has every selected
                // column. Otherwise a query filtered on that row's key values is built, its WHERE
                // is copied into this select, and the rows are fetched again through a new data
                // reader. When no last results exist, the result is built from the null or empty
                // list without fetching.
                if (this.statement.getSelect().useLastResult) {
                    requiresFetch = false;
                    boolean isMatch = true;
                    list = this.connection.getLastResults(this.tableName);
                    if (list != null && list.size() > 0) {
                        ColumnInfo schemaRow = (ColumnInfo)list.get(0);
                        for (Column column : this.statement.getSelect().columns) {
                            if (schemaRow.get(column.name) != null) continue;
                            isMatch = false;
                            break;
                        }
                        if (!isMatch) {
                            List schemaRows = rows;
                            this.statement.getSelect().useLastResult = false;
                            NameUtils rebuilt = this.rebuildCommand(this.tableName, schemaRows, schemaRow);
                            this.statement.getSelect().whereClause = rebuilt.getSelect().whereClause;
                            this.connection.dataReader = new QueryCallHandler(requestMode, rebuilt, parameters, this.connection);
                            list = this.fetchRows(fillExisting, requestMode, parameters);
                        }
                    }
                } else if (this.statement.getSelect().defaultTable.equals("")) {
                    requiresFetch = false;
                    ArrayList<ColumnInfo> defaultRows = new ArrayList<ColumnInfo>();
                    ColumnInfo row = RowFactory.create();
                    row.set("X", "X");
                    defaultRows.add(row);
                    list = defaultRows;
                }
            }
            if (requiresFetch) {
                list = this.fetchRows(fillExisting, requestMode, parameters);
            }
            result = new PlainQueryResult(list, columnsByTable, this.statement, this.connection);
            result.nextPage = this.connection.nextPage;
        }
        return result;
    }

    private List<ColumnInfo> filterSchemaRows(List<ColumnInfo> rows) throws CacheException {
        ArrayList<ColumnInfo> schemaRows = new ArrayList<ColumnInfo>();
        for (ColumnInfo row : rows) {
            if (row.get("@isschema") == null) break;
            schemaRows.add(row);
        }
        return schemaRows;
    }

    /** The table's query for the row of the last results: the values of its key columns in the WHERE. */
    private NameUtils rebuildCommand(String procName, List<ColumnInfo> schemaRows, ColumnInfo firstRow) {
        // Only schema rows whose IsKey is true and whose name has a value in the row contribute.
        // For example, Orders with Id=7 and Region=O'Neil gives SELECT * FROM [Orders] WHERE [Id]
        // = '7' AND [Region] = 'O''Neil'.
        StringBuilder where = new StringBuilder();
        for (ColumnInfo column : schemaRows) {
            String name = column.get("ColumnName");
            String value = name == null ? null : firstRow.get(name);
            if (value != null && ValueConverter.toBoolean(column.get("IsKey"))) {
                where.append(where.length() > 0 ? " AND [" : " WHERE [").append(name.replace("]", "]]")).append("] = '").append(value.replace("'", "''")).append("'");
            }
        }
        // Closing brackets in the table name are doubled, matching the escaping of column names
        // above; with no key values the query has no WHERE.
        return NameUtils.parse("SELECT * FROM [" + procName.replace("]", "]]") + "]" + where);
    }

    /**
     * Builds string columns from the procedure parameters whose info:type is "output". Numbering
     * starts at 0 and counts only output parameters. A trailing "#" is dropped from the name, and
     * the column size defaults to 2000 when blank.
     */
    private List<ColumnInfo> buildOutputColumns(String commandText) throws Exception {
        ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        List<ColumnInfo> schemaRows = this.connection.getProcedureParamRows(commandText);
        int index = 0;
        for (ColumnInfo row : schemaRows) {
            if (!row.get("info:type").equalsIgnoreCase("output")) continue;
            String name = row.get("info:name");
            // An output named "*" means the columns are not fixed, so an empty list is returned
            // even if earlier columns were built.
            if (name.equals("*")) {
                return new ArrayList<ColumnInfo>();
            }
            if (name.endsWith("#")) {
                name = name.substring(0, name.length() - 1);
            }
            String columnSize = row.get("info:columnsize");
            if (columnSize == null || columnSize.length() <= 0) {
                columnSize = "2000";
            }
            columns.add(MetadataRows.buildColumnRowWithLength(this.connection.getCatalog(), this.connection.getSchema(), commandText, name, columnSize, index++, "string", false, true, null, "", "", ""));
        }
        return columns;
    }

    /**
     * In passthrough mode the name is the statement's default table, or "" when no statement was
     * parsed. Outside passthrough, mode 1 or a procedure call gives the default table, and any
     * other case gives "".
     */
    private String resolveTableName() {
        String tableName = "";
        if (this.connection.isQueryPassthrough()) {
            tableName = this.statement.statement != null ? this.statement.statement.defaultTable : "";
        } else if (this.mode != 1 && this.statement.getProcedureCall() == null) {
            tableName = this.statement.getProcedureCall() != null ? this.statement.statement.defaultTable : "";
        } else {
            tableName = this.statement.statement.defaultTable;
        }
        return tableName;
    }

    /**
     * The procedure name is used when the statement is a procedure call; otherwise the raw
     * statement text is used.
     */
    private String resolveCommandText() {
        String commandText = "";
        if (this.statement.getProcedureCall() != null) {
            commandText = this.statement.getProcedureCall().getName();
        } else if (this.statement.getProcedureCall() != null) {
            commandText = this.statement.getProcedureCall().getName();
        } else {
            commandText = this.statement.getText();
        }
        return commandText;
    }

    /**
     * The null check comes first so that isOpen is never called on a missing connection; each case
     * raises its own error code.
     */
    private void checkConnectionReady() throws Exception {
        if (this.connection == null) {
            throw ErrorFactory.create(240);
        }
        if (!this.connection.isOpen()) {
            throw ErrorFactory.create(201);
        }
    }
}
