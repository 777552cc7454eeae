/*
 * Answers parsed SQL statements for one server session, turning each into either a ResultSetData
 * of column metadata and rows or an OkResult. executeStatement picks a path by statement type.
 * Reads, inserts, deletes, updates and command statements go to abstract methods that a subclass
 * implements against its data store. SHOW-style queries are assembled here from the abstract list
 * hooks and ColumnDefs layouts, while SET and @@variable reads use the session or global variable
 * sets held by the property bag. initialize must run first, since almost every path reads
 * propertyBag, and failures surface as SqlException codes that execute either returns as a
 * syntax-error object or rethrows.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.Vector;

abstract class AbstractCommandHandler {
    protected ServerSession session;
    /**
     * Source of database names, the current database name and both variable sets; it is null until
     * initialize runs, so any path that reads it before then throws NullPointerException.
     */
    protected PropertyBag propertyBag;

    /**
     * Rejects a null property bag with UNKNOWN_ERROR before assigning anything, so a failed call
     * leaves earlier values in place; a null session is accepted.
     */
    public void initialize(ServerSession session, PropertyBag propertyBag)
            throws SqlException {
        if (propertyBag == null)
            throw new SqlException(SqlErrorCode.UNKNOWN_ERROR,
                    Messages.format("The property bag cannot be null."));
        this.session = session;
        this.propertyBag = propertyBag;
    }

    public abstract Object executeQuery(String catalog, String query, int timeout)
            throws SqlException;

    /**
     * The list hooks return Vectors of ColumnInfo rows; listTables rows must carry a TableName
     * value, which listTableDetails reads, and its Vector must not be null because showTablesIn
     * appends views to it.
     */
    protected abstract Vector listTables(Criteria criteria, String catalog)
            throws SqlException;
    protected abstract Vector listViews(Criteria criteria) throws SqlException;
    protected abstract Vector listProcedures(String catalog, Criteria criteria)
            throws SqlException;
    protected abstract Vector listIndexes(String catalog, Criteria criteria)
            throws SqlException;
    /**
     * showCreateTable calls this with the table name as first argument and null criteria, then
     * reads FIELD, TYPE, COLUMNSIZE, KEY and NULL from each row; showFullTables passes the
     * statement's name and criteria.
     */
    protected abstract Vector listColumns(String catalog, Criteria criteria)
            throws SqlException;

    /**
     * Must return {catalog String, ColumnMeta[], QueryResult or Vector of rows}; any other shape
     * fails the casts in buildSelectResult and is reported as error code 2.
     */
    protected abstract Object[] executeSelect(String sql, SelectStatement stmt,
                                              ArrayList<Parameter> parameters, int commandTimeout)
            throws SqlException;
    /**
     * Same array layout, but the third element must be a Vector; an empty column array makes
     * handleShow report plain success.
     */
    protected abstract Object[] executeCommand(String command, ShowStatement stmt,
                                               int commandTimeout) throws SqlException;

    /**
     * The three mutators return the affected-row count that becomes the OkResult.
     */
    protected abstract int executeInsert(String insertText, InsertStatement2 stmt,
                                         ArrayList<Parameter> parameters) throws SqlException;
    protected abstract int executeDelete(String deleteText, DeleteStatement stmt,
                                         ArrayList<Parameter> parameters) throws SqlException;
    protected abstract int executeUpdate(String updateText, UpdateStatement stmt,
                                         ArrayList<Parameter> parameters) throws SqlException;

    /**
     * Builds one row keyed Database per usable name: nulls and blank names are skipped and the
     * rest trimmed, so {" a ", null, "  "} yields a single row Database=a, and a null array yields
     * an empty Vector.
     */
    protected Vector listSchemas() throws SqlException {
        Vector list = new Vector();
        String[] schemas = propertyBag.getDatabaseNames();
        for (int i = 0; schemas != null && i < schemas.length; i++) {
            String schema = schemas[i];
            if (schema == null)
                continue;
            schema = schema.trim();
            if (schema.length() <= 0)
                continue;
            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue("Database", schema);
                list.add(map);
            } catch (CacheException ce) {
                // A CacheException from putValue becomes code 1 with its message, as in most row
                // builders here.
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
        }

        return list;
    }

    protected abstract Vector listTriggers(Criteria criteria) throws SqlException;
    protected abstract Vector listEvents(Criteria criteria) throws SqlException;

    /**
     * Lists tables with no catalog and turns each into a NAME row with fixed ENGINE and COMMENT
     * values; criteria is handed to listTables and also checked again here on each returned row.
     */
    protected Vector listTableDetails(Criteria criteria) throws SqlException {
        Vector tableDetails = listTables(criteria, null);
        Vector details = new Vector();
        for (int i = 0; i < tableDetails.size(); i++) {
            ColumnInfo row = (ColumnInfo)tableDetails.get(i);

            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue("NAME", row.getFirstValue("TableName"));
                map.putValue("ENGINE", "InnoDB");
                map.putValue("COMMENT", "");
                // The filter tests the original row on its TableName key, because the new row
                // stores the name under NAME.
                if (FilterUtil.matchesRow(criteria, row, "TableName"))
                    details.add(map);
            } catch (CacheException ce) {
                // Unlike the other row builders, a cache failure here uses code 2.
                throw new SqlException(2, ErrorCodeException.messageOf(ce));
            }
        }

        return details;
    }

    /**
     * Scope GLOBAL (any case) reads the global set and any other scope the session set; FilterUtil
     * fills filteredNames from the criteria, and names whose value is null are dropped rather than
     * shown empty.
     */
    protected Vector listVariables(String scope, Criteria criteria) throws SqlException {
        SystemVariables vset = getVariableSet(scope);
        String[] names = vset.getNames();
        Vector filteredNames = new Vector();
        FilterUtil.filterNames(names, criteria, filteredNames);

        Vector variables = new Vector();
        for (int i = 0; i < filteredNames.size(); i++) {
            String name = (String)filteredNames.get(i);
            String value = vset.getValue(name);
            if (value == null)
                continue;

            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue("VARIABLE_NAME", name);
                map.putValue("VALUE", value);
                variables.add(map);
            } catch (CacheException ce) {
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
        }

        return variables;
    }

    /**
     * Renders CREATE TABLE text from listColumns rows. Example: column id of type INT with KEY PRI
     * and NULL false, then name of type VARCHAR with NULL true, give indented lines `id` INT NOT
     * NULL, then `name` VARCHAR, then PRIMARY KEY(`id`), closed by a line ) DEFAULT CHARSET=utf8.
     */
    protected ColumnInfo showCreateTable(String tableName) throws SqlException {
        ColumnMapDataItem map = new ColumnMapDataItem();

        Vector columns = listColumns(tableName, (Criteria)null);

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE `").append(tableName).append("` (");
        StringBuilder keys = new StringBuilder();
        String argumentDelimiter = "\n";
        String indent = "  ";
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo ci = (ColumnInfo)columns.get(i);
            try {
                String field = ci.getFirstValue("FIELD");
                String typeName = ci.getFirstValue("TYPE");
                int length = StringUtils.toInt(ci.getFirstValue("COLUMNSIZE"), 0);
                // Any KEY value containing PRI marks a primary-key column; a null KEY throws
                // NullPointerException here, outside the CacheException handler.
                boolean primaryKey = ci.getFirstValue("KEY").indexOf("PRI") > -1;
                if (primaryKey && length > 255)
                    length = 255;

                boolean nullable = StringUtils.toBoolean(ci.getFirstValue("NULL"), false);
                // Only non-nullable columns get a marker; nullable ones add nothing after the
                // type.
                String nullableString = nullable ? "" : "NOT NULL";

                String extra = "";

                // The comma goes before each column after the first, so the column list never ends
                // with one.
                if (i > 0)
                    sql.append(",");

                sql.append(argumentDelimiter).append(indent).append("`").append(field).append("`");
                sql.append(" ").append(typeName);
                if (nullableString != "")
                    sql.append(" ").append(nullableString);
                if (extra != "")
                    sql.append(" ").append(extra);

                // Primary-key columns collect in column order, so several PRI columns form one
                // composite key clause.
                if (primaryKey) {
                    if (keys.length() > 0)
                        keys.append(", ");
                    keys.append("`").append(field).append("`");
                }
            } catch (CacheException ce) {
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
        }

        // Emitted only when at least one PRI column was seen, preceded by the comma that closes
        // the last column line.
        if (keys.length() > 0)
            sql.append(", ").append(argumentDelimiter).append(indent).append("PRIMARY KEY(").append(keys.toString()).append(")");

        sql.append(argumentDelimiter).append(")  DEFAULT CHARSET=utf8");
        try {
            map.putValue("TABLE", tableName);
            map.putValue("CREATE_TABLE", sql.toString());
        } catch (CacheException ce) {
            throw new SqlException(1, ErrorCodeException.messageOf(ce));
        }

        return map;
    }

    /**
     * Runs the parsed statement with no parameters. Code 4 failures, such as null SQL text or an
     * unsupported SHOW type, are returned rather than thrown, as a SYNTAX_ERROR object whose
     * message names the product and the SQL, so callers must check the returned type; every other
     * SqlException is rethrown as code 2 with the same message.
     */
    public Object execute(SqlRequest request, int timeout) throws SqlException {
        String sql = request.getSql();
        try {
            return executeStatement(request.statement, request.getSql(), null, timeout);
        } catch (SqlException se) {
            if (se.getErrorCode() == 4)
                return SqlErrorCode.SYNTAX_ERROR.withMessage(Messages.format("There is an error in the SQL syntax; " +
                        "check the manual that corresponds to your '{0}' " +
                        "for the right syntax for SQL '{1}'", new Object[]{ProductConstants.productName, sql}));

            throw new SqlException(2, ErrorCodeException.messageOf(se));
        }
    }

    /**
     * Matches the keyword exactly and case-sensitively; anything other than the three
     * user-management keywords succeeds with an empty OkResult.
     */
    public Object handleStatement(String sql, KeywordStatement st)
            throws SqlException {
        String t = st.getKeyword();
        if ("CREATE USER".equals(t))
            return handleCreateUser(sql, st);
        if ("DROP USER".equals(t))
            return handleDropUser(sql, st);
        if ("GRANT".equals(t))
            return handleGrant(sql, st);
        return new OkResult();
    }

    /**
     * Refuses by default with code 2 and the SQL text in the message; the create-user and
     * drop-user handlers below behave the same until a subclass overrides them.
     */
    protected Object handleGrant(String sql, KeywordStatement st) throws SqlException {
        throw new SqlException(2,
                Messages.format("The SQL statement '{0}' is not supported.", new Object[]{sql}));
    }

    protected Object handleCreateUser(String sql, KeywordStatement st)
            throws SqlException {
        throw new SqlException(2,
                Messages.format("The SQL statement '{0}' is not supported.", new Object[]{sql}));
    }

    protected Object handleDropUser(String sql, KeywordStatement st) throws SqlException {
        throw new SqlException(2,
                Messages.format("The SQL statement '{0}' is not supported.", new Object[]{sql}));
    }

    private ResultSetData buildSelectResult(String sql, SelectStatement stmt,
                                            ArrayList<Parameter> parameters, int commandTimeout)
            throws SqlException {
        // Requires a non-null statement flagged as a function select whose name
        // SystemFunctionResolver knows; the answer then comes from callFunction without touching
        // the subclass.
        if (stmt != null && stmt.isFunctionSelect() && SystemFunctionResolver.isSystemFunction(stmt.functionName))
            return callFunction(stmt.functionName);
        // several system functions and @@variables without FROM: one row, each value as its own SELECT gives it
        if (stmt != null && stmt.defaultTable.length() == 0 && stmt.columns.size() > 1 && stmt.columns.stream().allMatch(c ->
                c.name.startsWith("@@") || c instanceof FunctionCall && SystemFunctionResolver.isSystemFunction(c.name))) {
            // Each column is parsed again as its own SELECT (name() for function calls) and run
            // through executeStatement; e.g. SELECT @@a, @@b runs SELECT @@a and SELECT @@b and
            // merges their single values into one row.
            ColumnMeta[] columns = new ColumnMeta[stmt.columns.size()];
            ColumnInfo row = new ColumnMapDataItem();
            for (int i = 0; i < columns.length; i++) {
                Column c = stmt.columns.get(i);
                // The sub-statement runs with the outer SQL text and parameters, not the generated
                // text.
                ResultSetData one = (ResultSetData) executeStatement(new SqlRequest("SELECT " + c.name
                        + (c instanceof FunctionCall ? "()" : "")).statement, sql, parameters, commandTimeout);
                // Only the first column and first row of each sub-result are used, and a
                // sub-result with no rows contributes null; a sub-result that is not ResultSetData
                // throws an unwrapped ClassCastException.
                columns[i] = one.getColumns()[0];
                java.util.Iterator<String[]> values = one.rows();
                row.putValue(columns[i].getKey(), values.hasNext() ? values.next()[0] : null);
            }
            return new ResultSetData("", columns, row);
        }

        Object[] resultSets = executeSelect(sql, stmt, parameters, commandTimeout);
        try {
            String catalog = (String)resultSets[0];
            ColumnMeta[] columns = (ColumnMeta[])resultSets[1];
            // A QueryResult goes to its own ResultSetData constructor; anything else must be a
            // Vector of rows, and any cast failure becomes code 2.
            if (resultSets[2] instanceof QueryResult) {
                QueryResult rdbRs = (QueryResult)resultSets[2];
                return new ResultSetData(catalog, columns, rdbRs);
            }

            Vector v = (Vector)resultSets[2];
            return new ResultSetData(catalog, columns, v);
        } catch (Exception e) {
            throw new SqlException(2, ErrorCodeException.messageOf(e));
        }
    }

    /**
     * Null SQL text is code 4, which execute turns into the syntax-error result; otherwise the
     * affected-row count from executeInsert fills the OkResult, with the remaining arguments fixed
     * at 0, 0 and empty.
     */
    private Object toInsertResult(String sql, InsertStatement2 stmt,
                                  ArrayList<Parameter> parameters)
            throws SqlException {
        if (sql == null)
            throw new SqlException(4,
                    Messages.format("The SQL text cannot be null."));

        int rowEffected = executeInsert(sql, stmt, parameters);
        return new OkResult(rowEffected, 0, 0, "");
    }

    /**
     * Same null check and result shape as toInsertResult, for deletes.
     */
    private Object toDeleteResult(String sql, DeleteStatement stmt,
                                  ArrayList<Parameter> parameters)
            throws SqlException {
        if (sql == null)
            throw new SqlException(4,
                    Messages.format("The SQL text cannot be null."));

        int rowEffected = executeDelete(sql, stmt, parameters);
        return new OkResult(rowEffected, 0, 0, "");
    }

    /**
     * Same again, for updates.
     */
    private Object toUpdateResult(String sql, UpdateStatement stmt,
                                  ArrayList<Parameter> parameters)
            throws SqlException {
        if (sql == null)
            throw new SqlException(4,
                    Messages.format("The SQL text cannot be null."));

        int rowEffected = executeUpdate(sql, stmt, parameters);
        return new OkResult(rowEffected, 0, 0, "");
    }

    /**
     * Maps the numeric type of a SHOW-style query to the handler that assembles its result; only
     * the listed types are answered.
     */
    private ResultSetData dispatchQuery(QueryStatement query, String sql)
            throws SqlException {
        switch (query.getType()) {
            case 33:
                return showTablesIn(query.getPrimary(), query.getModifier(), query.criteria);
            case 32:
                return showTableDetailsResult(query.getPrimary(), query.getModifier(), query.criteria);
            case 36:
                return showEmpty();
            // Type 31 is answered only for the SESSION modifier (any case), with an empty status
            // table; other modifiers fall through to the unsupported error.
            case 31:
                if (StringUtils.equalsIgnoreCase("SESSION", query.getModifier()))
                    return showGlobalStatus(query.criteria);
                break;
            case 25:
                return showStatus(query.criteria);
            case 34:
                return showProcedureStatus(query.name, query.criteria);
            case 17:
                return showTableStatus(query.name, query.criteria);
            case 10:
                return showDatabases();
            case 15:
                return showProcesses(query.criteria);
            case 4:
                return showFullTables(query.getModifier(), query.name, query.criteria);
            case 35:
                return showVariablesResult(query.getModifier(), query.criteria);
            case 3:
                return showCollations(query.criteria);
            case 2:
                return showCharacterSets(query.criteria);
            case 8:
                return showCreateTableResult(query.name);
        }

        // Unknown types end here with code 4, so execute reports them as a syntax error rather
        // than throwing.
        throw new SqlException(4, Messages.format("The SQL statement '{0}' is not supported.", new Object[]{sql}));
    }

    /**
     * The statement's name is the command text for executeCommand, whose own SqlException passes
     * through unchanged; only the unpacking of its array is wrapped as code 2.
     */
    private Object handleShow(ShowStatement show, int commandTimeout)
            throws SqlException {
        Object[] resultSets = executeCommand(show.getName(), show, commandTimeout);
        try {
            String catalog = (String)resultSets[0];
            ColumnMeta[] columns = (ColumnMeta[])resultSets[1];
            // No columns means a command with no result set, reported as success.
            if (columns.length == 0)
                return new OkResult();
            Vector rows = (Vector)resultSets[2];
            return new ResultSetData(catalog, columns, rows);
        } catch (Exception e) {
            throw new SqlException(2, ErrorCodeException.messageOf(e));
        }
    }

    /**
     * Lists the named object's columns as a non-FULL listing; any failure, including a
     * SqlException from listColumns, is rewrapped as code 2, losing its original code.
     */
    private Object handleSpecial(SpecialStatement stmt, int commandTimeout)
            throws SqlException {
        try {
            return showFullTables(null, stmt.name, stmt.criteria);
        } catch (Exception e) {
            throw new SqlException(2, ErrorCodeException.messageOf(e));
        }
    }

    /**
     * Applies assignments in order, so those before a failing one stay applied when code 2 is
     * thrown.
     */
    private Object handleSet(SetStatement st) throws SqlException {
        for (int i = 0; i < st.getAssignmentCount(); i++) {
            String type = st.getName(i);
            String name = st.getVariable(i);
            String value = st.getValue(i);

            // The assignment's name gives the scope: GLOBAL selects the global set, any other
            // value the session set.
            SystemVariables vset = getVariableSet(type);

            if (type == "@") {
                vset.setValue(name, value);
                continue;
            }

            // The value is split on dots: utf8 gives charset utf8, a.b gives charset a and
            // collation b, and three or more parts leave both empty, so the variables below are
            // set to the empty string.
            if (name.equalsIgnoreCase("NAMES")) {
                String[] comps = value.split("\\.");
                String charset = "";
                String collation = "";
                if (comps.length == 1) {
                    charset = comps[0];
                } else if (comps.length == 2) {
                    charset = comps[0];
                    collation = comps[1];
                }

                vset.setValue(SystemVariables.CHARSET_CLIENT, charset);
                vset.setValue(SystemVariables.CHARSET_RESULTS, charset);
                vset.setValue(SystemVariables.COLLATION_CONNECTION, charset);
                continue;
            }

            // Client and result charsets take the value while the connection collation is fixed to
            // utf8.
            if (name.equalsIgnoreCase("CHARACTER SET")) {
                String charset = value;

                vset.setValue(SystemVariables.CHARSET_CLIENT, charset);
                vset.setValue(SystemVariables.CHARSET_RESULTS, charset);
                vset.setValue(SystemVariables.COLLATION_CONNECTION, "utf8");
                continue;
            }

            // Transaction settings are accepted and ignored, still reporting success.
            if (name.equalsIgnoreCase("TRANSACTION"))
                continue;

            // Other names must already exist in the chosen set; unknown ones abort with code 2.
            if (vset.hasVariable(name)) {
                vset.setValue(name, value);
                continue;
            }

            throw new SqlException(2,
                    Messages.format("The variable '{0}' cannot be found.", new Object[]{name}));
        }

        return new OkResult();
    }

    /**
     * The row is keyed by the variable name as written; a null value yields the same column layout
     * with no rows.
     */
    private ResultSetData showVariable(String type, String name)
            throws SqlException {
        ColumnMeta[] columns = ColumnDefs.forVariable(name);

        SystemVariables vset = getVariableSet(type);
        String value = vset.getValue(name);

        if (value != null) {
            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue(name, value);
            } catch (CacheException ce) {
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
            return new ResultSetData("", columns, map);
        }

        return new ResultSetData("", columns);
    }

    /**
     * Null names are code 3. The connection-id function, matched in any case, uses a fixed column
     * layout and others get one from forFunction; the value comes from SystemFunctionResolver with
     * the property bag, and null gives zero rows.
     */
    private ResultSetData callFunction(String name) throws SqlException {
        if (name == null)
            throw new SqlException(3,
                    Messages.format("The function name cannot be null."));

        ColumnMeta[] columns;
        if (StringUtils.equalsIgnoreCase(SystemFunctionResolver.CONNECTION_ID, name))
            columns = ColumnDefs.SYSTEM_FUNCTION_COLUMNS;
        else
            columns = ColumnDefs.forFunction(name);

        String value = SystemFunctionResolver.evaluate(name, propertyBag);
        if (value != null) {
            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue(name, value);
            } catch (CacheException ce) {
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
            return new ResultSetData("", columns, map);
        }
        return new ResultSetData("", columns);
    }

    /**
     * Filters the known charset names by criteria, then looks each survivor up again by name and
     * skips any lookup that fails; numeric fields are turned into strings.
     */
    private ResultSetData showCharacterSets(Criteria criteria) throws SqlException {
        ColumnMeta[] columns = ColumnDefs.CHARSET_COLUMNS;
        String[] charsets = new String[CharacterSet.CHARACTER_SETS.length];
        for (int i = 0; i < CharacterSet.CHARACTER_SETS.length; i++)
            charsets[i] = CharacterSet.CHARACTER_SETS[i].getName();
        Vector filteredCharsets = new Vector();
        FilterUtil.filterNames(charsets, criteria, filteredCharsets);

        Vector charsetMaps = new Vector();
        for (int i = 0; i < filteredCharsets.size(); i++) {
            CharacterSet set = CharacterSet.findByCharset((String)filteredCharsets.get(i));
            if (set == null)
                continue;

            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue("CHARSET", set.getName());
                map.putValue("DESCRIPTION", set.getDescription());
                map.putValue("DEFAULT_COLLATION", "" + set.getCollationName());
                map.putValue("MAXLEN", "" + set.getMaxLength());
                charsetMaps.add(map);
            } catch (CacheException ce) {
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
        }

        return new ResultSetData("INFORMATION_SCHEMA", columns, charsetMaps);
    }

    /**
     * Same flow keyed by collation name, with boolean flags shown as Yes or No.
     */
    private ResultSetData showCollations(Criteria criteria) throws SqlException {
        ColumnMeta[] columns = ColumnDefs.COLLATION_COLUMNS;
        String[] collations = new String[CharacterSet.CHARACTER_SETS.length];
        for (int i = 0; i < CharacterSet.CHARACTER_SETS.length; i++)
            collations[i] = CharacterSet.CHARACTER_SETS[i].getCollationName();
        Vector filteredCollations = new Vector();
        FilterUtil.filterNames(collations, criteria, filteredCollations);

        Vector collationMaps = new Vector();
        for (int i = 0; i < filteredCollations.size(); i++) {
            CharacterSet set = CharacterSet.findByCollation((String)filteredCollations.get(i));
            if (set == null)
                continue;
            ColumnInfo map = new ColumnMapDataItem();
            try {
                map.putValue("COLLATION", set.getCollationName());
                map.putValue("CHARSET", set.getName());
                map.putValue("ID", "" + set.getId());
                map.putValue("DEFAULT", set.isDefault() ? "Yes" : "No");
                map.putValue("COMPILED", set.isCompiled() ? "Yes" : "No");
                map.putValue("SORTLEN", "" + set.getSortLength());
                collationMaps.add(map);
            } catch (CacheException ce) {
                throw new SqlException(1, ErrorCodeException.messageOf(ce));
            }
        }

        return new ResultSetData("INFORMATION_SCHEMA", columns, collationMaps);
    }

    /**
     * FULL (any case) selects the wider column layout and a null modifier the short one; rows come
     * from listColumns with the name as its first argument.
     */
    private ResultSetData showFullTables(String modifier, String name, Criteria criteria)
            throws SqlException {
        boolean complete = modifier == null ? false : modifier.equalsIgnoreCase("FULL");
        ColumnMeta[] columns = ColumnDefs.tableColumns(complete);

        Vector rows = listColumns(name, criteria);

        return new ResultSetData(propertyBag.getDatabaseName(), columns, rows);
    }

    private ResultSetData showProcedureStatus(String pattern, Criteria criteria)
            throws SqlException {
        ColumnMeta[] columns = ColumnDefs.STATUS_LIST_COLUMNS;

        Vector procedures = listProcedures(pattern, criteria);
        return new ResultSetData(propertyBag.getDatabaseName(), columns, procedures);
    }

    /**
     * Table status rows come from listIndexes and share the column layout of procedure status.
     */
    private ResultSetData showTableStatus(String pattern, Criteria criteria)
            throws SqlException {
        ColumnMeta[] columns = ColumnDefs.STATUS_LIST_COLUMNS;

        Vector statuses = listIndexes(pattern, criteria);
        return new ResultSetData(propertyBag.getDatabaseName(), columns, statuses);
    }

    /**
     * Status rows come from listTriggers.
     */
    private ResultSetData showStatus(Criteria criteria) throws SqlException {
        ColumnMeta[] columns = ColumnDefs.STATUS_COLUMNS;
        Vector triggers = listTriggers(criteria);
        return new ResultSetData(propertyBag.getDatabaseName(), columns, triggers);
    }

    /**
     * Process rows come from listEvents.
     */
    private ResultSetData showProcesses(Criteria criteria) throws SqlException {
        ColumnMeta[] columns = ColumnDefs.PROCESS_COLUMNS;
        Vector events = listEvents(criteria);
        return new ResultSetData(propertyBag.getDatabaseName(), columns, events);
    }

    private ResultSetData showDatabases() throws SqlException {
        // The single column is named Database, matching the key listSchemas writes.
        ColumnMeta[] columns = ColumnDefs.forNames("Database", "Database", "Database");
        Vector schemas = listSchemas();
        return new ResultSetData("INFORMATION_SCHEMA", columns, schemas);
    }

    private ResultSetData showCreateTableResult(String tableName)
            throws SqlException {
        ColumnMeta[] columns = ColumnDefs.CREATE_TABLE_COLUMNS;
        ColumnInfo row = showCreateTable(tableName);
        return new ResultSetData(propertyBag.getDatabaseName(), columns, row);
    }

    /**
     * The column header includes the current database, e.g. database shop gives Tables_in_shop.
     * Views are appended after the tables to the Vector listTables returned, and a null or empty
     * view list adds nothing.
     */
    private ResultSetData showTablesIn(String table, String modifier, Criteria criteria)
            throws SqlException {
        String catalog = "Tables_in_" + propertyBag.getDatabaseName();
        boolean complete = modifier == null ? false : modifier.equalsIgnoreCase("FULL");
        ColumnMeta[] columns = ColumnDefs.tableListColumns(complete, "TableName", catalog, catalog);

        Vector tables = listTables(criteria, null);
        Vector views = listViews(criteria);
        if (views != null && views.size() > 0)
            tables.addAll(views);

        return new ResultSetData("INFORMATION_SCHEMA", columns, tables);
    }

    private ResultSetData showTableDetailsResult(String table, String modifier, Criteria criteria)
            throws SqlException {
        ColumnMeta[] columns = ColumnDefs.TABLE_DETAIL_COLUMNS;

        Vector details = listTableDetails(criteria);
        return new ResultSetData("INFORMATION_SCHEMA", columns, details);
    }

    /**
     * The modifier acts as scope: GLOBAL reads global variables, anything else session ones.
     */
    private ResultSetData showVariablesResult(String modifier, Criteria criteria)
            throws SqlException {
        ColumnMeta[] columns = ColumnDefs.VARIABLE_COLUMNS;
        Vector variables = listVariables(modifier, criteria);
        return new ResultSetData("INFORMATION_SCHEMA", columns, variables);
    }

    private ResultSetData showEmpty() throws SqlException {
        ColumnMeta[] columns = ColumnDefs.EMPTY_COLUMNS;
        return new ResultSetData("", columns, new Vector());
    }

    /**
     * Answers with the global status layout and no rows.
     */
    private ResultSetData showGlobalStatus(Criteria criteria) throws SqlException {
        ColumnMeta[] columns = ColumnDefs.GLOBAL_STATUS_COLUMNS;
        Vector events =  new Vector();
        return new ResultSetData("INFORMATION_SCHEMA", columns, events);
    }

    /**
     * Dispatches by instanceof in this order, so the first matching type wins, and parameters
     * reach only the select and mutation paths. A null or unrecognised statement returns a plain
     * OkResult, and keyword statements go to handleUnknown rather than handleStatement.
     */
    Object executeStatement(SqlSelect stmt, String sql, ArrayList<Parameter> parameters, int commandTimeout)
            throws SqlException {
        if (stmt instanceof SelectStatement)
            return buildSelectResult(sql, (SelectStatement)stmt, parameters, commandTimeout);
        if (stmt instanceof InsertStatement2)
            return toInsertResult(sql, (InsertStatement2)stmt, parameters);
        if (stmt instanceof DeleteStatement)
            return toDeleteResult(sql, (DeleteStatement)stmt, parameters);
        if (stmt instanceof UpdateStatement)
            return toUpdateResult(sql, (UpdateStatement)stmt, parameters);
        if (stmt instanceof QueryStatement)
            return dispatchQuery((QueryStatement)stmt, sql);
        if (stmt instanceof SetStatement)
            return handleSet((SetStatement)stmt);
        if (stmt instanceof VariableSelect) {
            VariableSelect call = (VariableSelect)stmt;
            // The function name serves as the scope and the arguments as the variable name.
            return showVariable(call.getFunctionName(), call.getArgs());
        }
        if (stmt instanceof KeywordStatement)
            return handleUnknown((KeywordStatement)stmt);
        if (stmt instanceof ShowStatement)
            return handleShow((ShowStatement)stmt, commandTimeout);
        if (stmt instanceof SpecialStatement)
            return handleSpecial((SpecialStatement)stmt, commandTimeout);
        return new OkResult();
    }

    /**
     * getVariableSet("SESSION") returns the session set, so the global set is consulted only when
     * the property bag has no session set; a missing name is code 1.
     */
    protected String getSystemVariable(String name) throws SqlException {
        SystemVariables vset = getVariableSet("SESSION");
        if (vset == null)
            vset = getVariableSet("GLOBAL");
        if (vset != null && vset.hasVariable(name))
            return vset.getValue(name);
        throw new SqlException(1,
                Messages.format("The variable '{0}' cannot be found.", new Object[]{name}));
    }

    /**
     * Hook for keyword statements; by default they succeed without effect.
     */
    protected Object handleUnknown(KeywordStatement keywordStatement) {
        return new OkResult();
    }

    /**
     * Only GLOBAL, in any case, picks the global set; null, SESSION, @ and every other value get
     * the session set.
     */
    private SystemVariables getVariableSet(String type) {
        SystemVariables vset = propertyBag.getSessionVariables();
        if (type != null && type.equalsIgnoreCase("GLOBAL"))
            vset = propertyBag.getGlobalVariables();
        return vset;
    }
}
