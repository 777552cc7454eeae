/*
 * Builds metadata rows for the result columns of a parsed query, one Hashtable per column, keyed
 * by the requested metadata names. The constructors first record the requested keys from the
 * descriptors. They then either expand the select list into the parallel names and qualifiedNames
 * lists and match each entry against table column metadata, formula variables or constants, or
 * copy the given column info unchanged. addColumn writes every matched row and records its
 * qualified name in addedColumns. The fill methods then check that list and raise a SqlException
 * when a selected column produced no row. rowCount numbers the rows added during a fill and is
 * reset to zero once the fill ends.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ColumnResultBuilder
{
    /**
     * Output of the builder, rebuilt from empty by fillRows, fillRowsFromList or copyRows; each
     * entry maps a requested metadata key to its value for one column.
     */
    public List<Hashtable> rows;

    /**
     * Display names (aliases or expanded column names), kept parallel to qualifiedNames so index i
     * in one list belongs to index i in the other; only buildTableColumns fills them.
     */
    private List<String> names = new ArrayList<String>();
    private List<String> qualifiedNames = new ArrayList<String>();
    protected SqlSelect table;
    /**
     * Upper-cased qualified names of the columns that have received a row, each stored once even
     * when several rows share it; the fill methods test selected columns against this list.
     */
    List<String> addedColumns = new ArrayList<String>();
    /**
     * Metadata keys requested by the caller, in descriptor order; the fill and copy methods
     * upper-case them in place before any row is built, so rows carry upper-case keys.
     */
    protected String[] columns;
    private MetadataConnection context;
    /**
     * Counts rows added in the current fill and is handed to generated formula and constant rows
     * as their position.
     */
    private int rowCount = 0;

    /**
     * Handles queries over several tables, with metadata keyed by lower-cased table name.
     * buildTableColumns has to run before fillRows because the general branch of fillRows walks
     * names and qualifiedNames; for anything other than a SelectStatement those lists stay empty.
     */
    public ColumnResultBuilder(ColumnDescriptor[] cols,
                               Hashtable<String, List<ColumnInfo>> tableColumns,
                               SqlSelect table,
                               MetadataConnection context) throws Exception
    {
        this(cols, context);
        this.table = table;
        if (table instanceof SelectStatement)
        {
            buildTableColumns(tableColumns);
        }
        fillRows(tableColumns, table);
    }

    /**
     * Handles a single list of column metadata. Only when a query is given and the
     * ResultsIncludeSchema property equals "ColumnsOnly" (ignoring case) are the columns matched
     * against the query; otherwise every entry is copied as a row.
     */
    public ColumnResultBuilder(ColumnDescriptor[] cols,
                               List<ColumnInfo> columns,
                               MetadataConnection context,
                               SqlSelect table) throws Exception
    {
        this(cols, context);
        this.table = table;
        String option = context.getProperty("ResultsIncludeSchema");

        if (this.table != null && option.equalsIgnoreCase("ColumnsOnly"))
        {
            Hashtable<String, List<ColumnInfo>> tableColumns =
                    new Hashtable<String, List<ColumnInfo>>();

            // Keyed by the lower-cased default table so buildTableColumns, which looks tables up
            // by lower-cased translated name, finds the list.
            tableColumns.put(table.defaultTable.toLowerCase(), columns);
            if (this.table instanceof SelectStatement)
            {
                buildTableColumns(tableColumns);
            }
            fillRowsFromList(columns, table);
        }
        else copyRows(columns);
    }

    /**
     * Base constructor shared by the others; it only copies the descriptor names into columns and
     * leaves rows null until a fill or copy method runs.
     */
    public ColumnResultBuilder(ColumnDescriptor[] cols, MetadataConnection context)
    {
        columns = new String[cols.length];
        int i = 0;
        for (ColumnDescriptor col : cols)
            columns[i++] = col.name;

        this.context = context;
    }

    /**
     * Returns with both lists empty when MetadataRows.hasStarColumn reports a star column.
     * Otherwise each select item is split at its last dot into table prefix and column, e.g.
     * "T.ID" gives table "T" and column "ID", while "ID" alone uses the default table. "*" expands
     * to every column of the translated table, and any other item adds its alias and upper-cased
     * full name.
     */
    private void buildTableColumns(Hashtable<String, List<ColumnInfo>> tableColumns)
            throws Exception
    {
        if (MetadataRows.hasStarColumn((SelectStatement)table))
            return;
        // Remembers each expanded table by lower-cased real name so that repeating "T.*" adds its
        // columns only once.
        Hashtable addedTables = new Hashtable();
        for (int i = 0; i < table.columns.size(); i++)
        {
            Column columnInfo = table.columns.get(i);
            String tableName = table.defaultTable;
            String columnName = columnInfo.name;
            // The last dot is used so a prefix that itself contains dots, such as "S.T.ID", keeps
            // "S.T" as the table part.
            int index = columnInfo.name.lastIndexOf(".");

            if (index > -1)
            {
                tableName = columnInfo.name.substring(0, index);
                columnName = columnInfo.name.substring(index + 1);
            }
            if (columnName.equals("*"))
            {
                String trueName = table.translateName(tableName);

                if (addedTables.containsKey(trueName.toLowerCase()))
                    continue;
                addedTables.put(trueName.toLowerCase(), 1);


                List<ColumnInfo> columns = tableColumns.get(trueName.toLowerCase());

                // A star over a table without metadata stops the build with an exception instead
                // of adding no columns.
                if (columns == null)
                {
                    throw new Exception("Unknown table [" + tableName + "encountered.");
                }
                for (ColumnInfo dbCol : columns)
                {
                    String name = MetadataRows.getColumnName(dbCol);
                    // The qualified name uses the prefix as written in the query, not the
                    // translated table name.
                    qualifiedNames.add(tableName.toUpperCase() + "." + name.toUpperCase());
                    names.add(name);
                }
            }
            else
            {
                // An ordinary item is shown under its alias but tracked under its full written
                // name, upper-cased.
                names.add(columnInfo.alias);
                qualifiedNames.add(columnInfo.name.toUpperCase());
            }
        }
    }

    /**
     * Takes one of three paths. A SelectSpec matches its listed columns, or with none listed the
     * key columns, of the default table; a lone "*" lists every column of the default table;
     * anything else walks the names built by buildTableColumns. The check at the end then rejects
     * selected columns that produced no row.
     */
    private void fillRows(Hashtable<String, List<ColumnInfo>> tableColumns, SqlSelect q)
            throws Exception
    {
        rows = new ArrayList<Hashtable>();
        // without FROM a SELECT of constants and formulas only still has its columns
        if (tableColumns.size() < 1 && !(q instanceof SelectStatement && q.defaultTable.length() == 0
                && ((SelectStatement) q).declarations.size() == q.columns.size())) return;

        for (int i = 0; i < columns.length; i++)
            columns[i] = columns[i].toUpperCase();

        if (q instanceof SelectSpec)
        {
            List<ColumnInfo> columns = tableColumns.get(q.defaultTable.toLowerCase());

            if (q.columns.size() > 0)
            {
                for(Column column : q.columns)
                {
                    // The first metadata entry whose COLUMN_NAME equals the selected name,
                    // ignoring case, wins; a name with no match adds no row and is caught by the
                    // final check.
                    for (ColumnInfo dbCol : columns)
                    {
                        String name = dbCol.getValue("COLUMN_NAME");

                        if (name.equalsIgnoreCase(column.name))
                        {
                            addColumn(name, name, this.columns, rows, dbCol);
                            break;
                        }
                    }
                }
            }
            else
            {
                for (ColumnInfo dbCol : columns)
                {
                    // With no columns selected, only entries whose ISKEY value
                    // ValueConverter.toBoolean treats as true are listed.
                    if (ValueConverter.toBoolean(dbCol.getValue("ISKEY")))
                    {
                        String name = dbCol.getValue("COLUMN_NAME");
                        addColumn(name, name, this.columns, rows, dbCol);
                    }
                }
            }
        }
        else if (q.columns.size() == 1 && q.columns.get(0).name.equals("*"))
        {
            List<ColumnInfo> columns = tableColumns.get(q.defaultTable.toLowerCase());

            for (ColumnInfo dbCol : columns)
            {
                String name = dbCol.getValue("COLUMN_NAME");
                addColumn(name, name, this.columns, rows, dbCol);
            }
        }
        else
        {
            // For each entry, a context variable of that name gives a formula row, otherwise a
            // context constant gives a constant row, otherwise the column is looked up in its
            // table's metadata.
            for (int i = 0; i < names.size(); i++)
            {
                String name = names.get(i);
                String qualifiedName = qualifiedNames.get(i);
                ColumnInfo dbCol = null;
                FormulaRef formulaRef = null;
                if (context != null)
                    formulaRef = context.getVariable(name);

                if (formulaRef != null)
                {
                    Formula formula = formulaRef.getFormula();
                    String type;
                    String maxLen = "";

                    // Size defaults to the context's default column size and precision to "6". A
                    // LengthFormula overrides the size only when its length is above 0 and the
                    // precision only when its scale is 0 or more, so length 0 with scale 2 keeps
                    // the default size and sets precision "2".
                    if (context != null)
                        maxLen = "" + context.getDefaultColumnSize();
                    else
                        maxLen = "2000";
                    String precision = "6";

                    if (formula instanceof LengthFormula)
                    {
                        LengthFormula lengthFormula = (LengthFormula) formula;
                        if (lengthFormula.length > 0)
                            maxLen = "" + lengthFormula.length;

                        if (lengthFormula.scale >= 0)
                            precision = "" + lengthFormula.scale;
                    }
                    // rowCount is passed as the new row's position, so generated rows are numbered
                    // in the order they are added.
                    dbCol = MetadataRows.buildColumnRowFull(context.getCatalog(),
                            context.getSchema(), table.defaultTable,
                            qualifiedName,
                            maxLen, rowCount,
                            formula.dataType, false, false, null,
                            "This column is automatically generated and maps to the formula " + formula.expression,
                            null, precision, false, null, false);
                    addColumn(name, qualifiedName, this.columns, rows, dbCol);
                }
                else
                {
                    Token constantValue = null;
                    if (context != null)
                    {
                        constantValue = context.getConstant(name);
                    }
                    if (constantValue != null)
                    {
                        String type = "string";

                        // Numeric constants are typed by trying Integer.parseInt: "42" gives
                        // "int", while "4.2" or "3000000000", which is beyond int range, fails and
                        // gives "double"; non-numeric, non-boolean constants stay "string".
                        if (constantValue.type == TokenType.Number)
                        {
                            try
                            {
                                int intVal = Integer.parseInt(constantValue.text);
                                type = "int";
                            }
                            catch (Exception ex)
                            {
                                type = "double";
                            }
                        }
                        else if (constantValue.type == TokenType.Bool)
                        {
                            type = "bool";
                        }
                        dbCol = MetadataRows.buildColumnRowWithRemarks(context.getCatalog(), context.getSchema(),
                                q.defaultTable,
                                qualifiedName,
                                rowCount, type, false, false,
                                "This column ia automatically generated and maps to a constant.");
                        addColumn(name, qualifiedName, this.columns, rows, dbCol);
                    }
                    else
                    {
                        String tableName = q.defaultTable;
                        int index = qualifiedName.indexOf('.');
                        // Resolve a table prefix through the query's aliases
                        if (index > -1)
                        {
                            String prefix = qualifiedName.substring(0, index);

                            // For an alias entry with a non-empty value, the prefix is looked up
                            // among the translation keys and mapped to its table; for an entry
                            // with an empty value, a key equal to the prefix is itself the table.
                            // Either way the prefix is cut, so "T.ID" becomes "ID" for the
                            // metadata match, and the first hit ends the search. A prefix that
                            // matches nothing keeps its dot, and then no COLUMN_NAME can equal it.
                            for(Map.Entry<String, String> recordTranslation : table.aliasMap.entrySet())
                            {
                                String key = recordTranslation.getKey();
                                String val = recordTranslation.getValue();

                                if (val != null && !val.equals(""))
                                {
                                    boolean found = false;

                                    for(Map.Entry<String, String> tableAlias : table.translations.entrySet())
                                    {
                                        if (tableAlias.getKey().equalsIgnoreCase(prefix))
                                        {
                                            tableName = tableAlias.getValue();
                                            qualifiedName = qualifiedName.substring(index + 1);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) break;
                                }
                                else if (key.equalsIgnoreCase(prefix))
                                {
                                    tableName = recordTranslation.getKey();
                                    qualifiedName = qualifiedName.substring(index + 1);
                                    break;
                                }

                            }
                        }

                        // The table name is lower-cased to match the keys of tableColumns.
                        List<ColumnInfo> columns = tableColumns.get(tableName.toLowerCase());

                        for(int j = 0; j < columns.size(); j++)
                        {
                            dbCol = columns.get(j);
                            if (dbCol.getValue("COLUMN_NAME").equalsIgnoreCase(qualifiedName))
                            {
                                addColumn(name, qualifiedName, this.columns, rows, dbCol);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Reset so the next fill numbers its rows from zero again.
        rowCount = 0;

        // Every selected column except "*" must have a row under either its normalized name or its
        // raw name, both upper-cased; otherwise the query fails with code 400.
        for (Column c : q.columns)
        {
            String colName = NameUtils.normalize(c.name);

            if (!addedColumns.contains(colName.toUpperCase())
                    && !colName.equals("*")
                    && !addedColumns.contains(c.name.toUpperCase()))
                throw new SqlException(400, "Column \"" + c.name
                        + "\" doesn't exist.");
        }
    }

    /**
     * Works like fillRows but against one metadata list: an empty list leaves rows empty and skips
     * the column check. In the general path every name is matched against the same list, so a
     * resolved table prefix is only cut off and never used for lookup.
     */
    private void fillRowsFromList(List<ColumnInfo> columns, SqlSelect q)
            throws Exception
    {
        rows = new ArrayList<Hashtable>();
        if (columns.size() < 1) return;

        for (int i = 0; i < this.columns.length; i++)
            this.columns[i] = this.columns[i].toUpperCase();

        if (q instanceof SelectSpec)
        {
            if (q.columns.size() > 0)
            {
                for(Column c : q.columns)
                {
                    for (ColumnInfo dbCol : columns)
                    {
                        String name = dbCol.getValue("COLUMN_NAME");

                        if (name.equalsIgnoreCase(c.name))
                        {
                            addColumn(name, name, this.columns, rows, dbCol);
                            break;
                        }
                    }
                }
            }
            else
            {
                for (ColumnInfo dbCol : columns)
                {
                    if (ValueConverter.toBoolean(dbCol.getValue("ISKEY")))
                        {
                            String name = dbCol.getValue("COLUMN_NAME");
                            addColumn(name, name, this.columns, rows, dbCol);
                        }
                    }
                }
        }
        else if (q.columns.size() == 1 && q.columns.get(0).name.equals("*"))
        {
            for (ColumnInfo dbCol : columns)
            {
                String name = dbCol.getValue("COLUMN_NAME");
                addColumn(name, name, this.columns, rows, dbCol);
            }
        }
        else
        {
            for (int i = 0; i < names.size(); i++)
            {
                String name = names.get(i);
                String qualifiedName = qualifiedNames.get(i);
                ColumnInfo dbCol = null;


                FormulaRef formulaRef = null;
                if (context != null)
                    formulaRef = context.getVariable(name);

                if (formulaRef != null)
                {
                    Formula formula = formulaRef.getFormula();
                    // Here type holds the column size and maxLen the precision; they go into the
                    // same argument positions as the size and precision in fillRows, with the same
                    // defaults and LengthFormula overrides.
                    String type = "";

                    if (context != null)
                        type = context.getDefaultColumnSize() + "";
                    else
                        type = "2000";

                    String maxLen = "6";

                    if (formula instanceof LengthFormula)
                    {
                        LengthFormula lengthFormula = (LengthFormula) formula;
                        if (lengthFormula.length > 0)
                            type = lengthFormula.length + "";

                        if (lengthFormula.scale >= 0)
                            maxLen = lengthFormula.scale + "";
                    }
                    dbCol = MetadataRows.buildColumnRowFull(context.getCatalog(),
                            context.getSchema(), table.defaultTable, qualifiedName, type, rowCount,

                            formula.dataType, false,
                            false, null, "This column is automatically generated and maps to the formula " + formula.expression,
                            null, maxLen, false, null, false);
                    addColumn(name, qualifiedName, this.columns, rows, dbCol);
                }
                else
                {
                    Token constantValue = null;
                    if (context != null)
                    {
                        constantValue = context.getConstant(name);
                    }
                    if (constantValue != null)
                    {
                        String type = "string";

                        if (constantValue.type == TokenType.Number)
                        {
                            try
                            {
                                int intVal = Integer.parseInt(constantValue.text);
                                type = "int";
                            }
                            catch(Exception ex)
                            {
                                type = "double";
                            }
                        }
                        else if (constantValue.type == TokenType.Bool)
                        {
                            type = "bool";
                        }
                        dbCol = MetadataRows.buildColumnRowWithRemarks(context.getCatalog(), context.getSchema(), q.defaultTable,
                                qualifiedName,
                                rowCount, type, false, false,
                                "This column ia automatically generated and maps to a constant.");
                        addColumn(name, qualifiedName, this.columns, rows, dbCol);
                    }
                    else
                    {
                        String tableName = q.defaultTable;
                        int index = qualifiedName.indexOf('.');
                        // Strip a table prefix known to the query's aliases
                        if (index > -1)
                        {
                            String prefix = qualifiedName.substring(0, index);

                            // Only qualifiedName changes in this loop, e.g. "T.ID" becomes "ID";
                            // the table found is not used, because the lookup below searches the
                            // single list.
                            for(Map.Entry<String, String> recordTranslation : table.aliasMap.entrySet())
                            {
                                String key = recordTranslation.getKey();
                                String val = recordTranslation.getValue();

                                if (val != null && !val.equals(""))
                                {
                                    boolean found = false;

                                    for(Map.Entry<String, String> tableAlias : table.translations.entrySet())
                                    {
                                        if (tableAlias.getKey().equalsIgnoreCase(prefix))
                                        {
                                            String tableName2 = tableAlias.getValue();
                                            qualifiedName = qualifiedName.substring(index + 1);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) break;
                                }
                                else if (key.equalsIgnoreCase(prefix))
                                {
                                    String tableName2 = recordTranslation.getKey();
                                    qualifiedName = qualifiedName.substring(index + 1);
                                    break;
                                }
                            }
                        }

                        // The stripped name is compared with COLUMN_NAME ignoring case, and the
                        // first match gives the row.
                        String colName = qualifiedName;
                        for(int j = 0; j < columns.size(); j++)
                        {
                            dbCol = columns.get(j);

                            if (dbCol.getValue("COLUMN_NAME").equalsIgnoreCase(colName))
                            {
                                addColumn(name, qualifiedName, this.columns, rows, dbCol);
                                break;
                            }
                        }
                    }
                }
            }
        }

        rowCount = 0;
        // The same check as in fillRows: a selected column that got no row fails with code 400.
        for(Column c : q.columns)
        {
            String colName = NameUtils.normalize(c.name);
            if (!addedColumns.contains(colName.toUpperCase())
                    && !colName.equals("*")
                    && !addedColumns.contains(c.name.toUpperCase()))
                throw new SqlException(400, "Column \"" + c.name
                        + "\" doesn't exist.");
        }
    }

    /**
     * Turns each metadata entry into a row holding the requested keys, upper-cased. COLUMN_NAME is
     * always put; other keys are skipped when their value is null, since a Hashtable does not
     * accept null values. An empty list leaves rows empty.
     */
    private void copyRows(List<ColumnInfo> columns) throws CacheException
    {
        rows = new ArrayList<Hashtable>();
        if (columns.size() < 1) return;

        for (int i = 0; i < this.columns.length; i++)
            this.columns[i] = this.columns[i].toUpperCase();

        for (ColumnInfo dbCol : columns)
        {
            Hashtable row = new Hashtable();

            for (String key : this.columns)
            {
                if (key.equalsIgnoreCase("COLUMN_NAME"))
                {
                    row.put(key.toUpperCase(),
                            dbCol.getValue(key));
                }
                else
                {
                    String val = dbCol.getValue(key);

                    if (val != null)
                        row.put(key.toUpperCase(), val);
                }
            }
            rows.add(row);
        }
    }

    /**
     * Records the qualified name in addedColumns once, then builds the row: a key of COLUMN_NAME
     * or ColumnName (ignoring case) gets the display name, such as an alias, instead of the
     * metadata value; every other key copies the metadata value only when it is non-null, as a
     * Hashtable rejects nulls. Each call adds one row and raises rowCount by one.
     */
    private void addColumn(String name,
                           String qualifiedName,
                           String[] columns,
                           List<Hashtable> rows,
                           ColumnInfo dbCol)
            throws CacheException
    {
        if (!addedColumns.contains(qualifiedName.toUpperCase()))
        {
            addedColumns.add(qualifiedName.toUpperCase());
        }
        Hashtable row = new Hashtable();

        for (String key : columns)
        {
            if (key.equalsIgnoreCase("COLUMN_NAME")
                    || key.equalsIgnoreCase("ColumnName"))
            {
                row.put(key, name);
            }
            else if (dbCol.getValue(key) != null)
                row.put(key, dbCol.getValue(key));
        }
        rows.add(row);
        rowCount++;
    }

    /**
     * Maps a display name to the qualified name at the same index, using the first
     * case-insensitive match, so alias "n" for "T.NAME" gives "T.NAME"; a name not in the list is
     * returned unchanged.
     */
    protected String resolveName(String name)
    {
        for(int i = 0; i < names.size(); i++)
        {
            if (names.get(i).equalsIgnoreCase(name))
            {
                return qualifiedNames.get(i);
            }
        }
        return name;
    }
}
