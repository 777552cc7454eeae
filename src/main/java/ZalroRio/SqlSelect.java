package ZalroRio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

/**
 * Represents a SQL select statement.
 */
public class SqlSelect
{
	public Hashtable<String, String> aliasMap = new Hashtable<String, String>();
	public Hashtable<String, String> translations = new Hashtable<String, String>();
	public Hashtable<String, Token> tokenMap = new Hashtable<String, Token>();
	
	public ArrayList<Column> columns = new ArrayList<Column>();
	public Token statementToken = Token.NONE;
	public String defaultTable = "";
	public String schemaName = "";
	public Criteria whereClause = null;
	public Criteria havingClause = null;
	public ArrayList<Join> joins = new ArrayList<Join>();
	public ArrayList<Token> extraTokens = new ArrayList<Token>();
	public ArrayList<OrderItem> orderByItems = new ArrayList<OrderItem>();
	public boolean distinct = false;
	public boolean grouped = false;
	public boolean hasFormulas = false;
	public int top = -1;
	public int limit = -1;
	protected int paramCounter = 1;
	public List<String> comments = new ArrayList<String>();
	
	/**
	 * List of vowel letters used when abbreviating column names if they are too long.
	 */
	private static final String[] vowels = new String[] { "a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y" };

	/**
	 * The table name assigned to parsed columns.
	 */
	private String currentTable;
	protected String intoTarget;
	protected String intoTable;

	/**
	 * Instantiates a new SQL select statement.
	 */
	protected SqlSelect()
	{
	}

	/**
	 * Translates the specified name using the translation table.
	 * @param name The name to translate.
	 * @return The translated name, or the name itself if no translation exists.
	 */
	public String translateName(String name)
	{
		String translatedName = this.lookupTranslation(name);
		// An empty translation counts as none, since lookupTranslation returns "" when nothing
		// matches.
		if (translatedName != null && translatedName.length() > 0)
		{
			return translatedName;
		}
		return name;
	}
	
	/**
	 * Resolves the column name for the specified column.
	 * @param tableName The name of the table that the column belongs to.
	 * @param columnName The name of a table column.
	 * @return The real column name that can be used in a database query.
	 */
	public String resolveColumnName(String tableName, String columnName)
	{
		if (columnName == null)
		{
			return columnName;
		}
		
		if (tableName != null)
		{
			tableName = this.translateName(tableName);
		}
		
		// A null tableName matches columns of any table. The first column whose name or alias
		// matches wins, and an unmatched name is returned unchanged.
		for (Column col : this.columns)
		{
			// Only plain columns can resolve; formulas and constants are skipped.
			if (col.kind != ColumnKind.Column)
			{
				continue;
			}
			String colTableName = "";
			if (col.tableName != null)
			{
				colTableName = this.translateName(col.tableName);
			}
			else
			{
				// A column without its own table belongs to defaultTable.
				colTableName = this.defaultTable;
			}
			// Make sure both the table names and column names match.
			if (tableName != null && !tableName.equalsIgnoreCase(colTableName))
			{
				continue;
			}
			if (columnName.equalsIgnoreCase(col.alias)
					|| columnName.equalsIgnoreCase(col.name))
			{
				String realColumnName = col.name;
				// Any qualifier is stripped, e.g. "t.Price" resolves to "Price".
				int dotIndex = realColumnName.lastIndexOf('.');
				if (dotIndex > -1)
				{
					realColumnName = realColumnName.substring(dotIndex + 1, realColumnName.length());
				}

				return realColumnName;
			}
		}

		return columnName;
	}

	/**
	 * Looks up the translation for the specified name, ignoring case.
	 * @param name The name to look up.
	 * @return The translation, or an empty string if none exists.
	 */
	public String lookupTranslation(String name)
	{
		// Keys are compared ignoring case by a linear scan; if two keys differ only in case,
		// Hashtable enumeration order decides which one matches. A null name matches nothing.
		Enumeration<String> en = this.translations.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			if (key.equalsIgnoreCase(name))
			{
				return this.translations.get(key);
			}
		}
		return "";
	}

	/**
	 * Gets a list of the column names for the columns in the current query.
	 * @return A list of the column names for columns in the current query.
	 */
	public ArrayList<String> getColumnNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Column col : this.columns)
		{
			list.add(col.name);
		}
		return list;
	}

	/**
	 * Adds the specified column to the current query.
	 * @param column The column that needs to be added to the current query.
	 */
	public void addColumn(Column column)
	{
		// Make sure we don't add duplicate column names.
		for (Column col : this.columns)
		{
			// A column with the same name, ignoring case, only takes the new alias; one with the
			// same alias is dropped. Existing names and aliases are dereferenced, so they must be
			// non-null.
			String colName = col.name;
			String colAlias = col.alias;
			if (colName.equalsIgnoreCase(column.name))
			{
				// Update the alias.
				col.alias = column.alias;
				return;
			}
			// Don't add duplicate column aliases.
			else if (colAlias.equalsIgnoreCase(column.alias))
			{
				return;
			}
		}

		this.columns.add(column);
	}

	/**
	 * Gets the list of column values and the values from the where clause.
	 * @return A list of the column values and the values from the where clause.
	 */
	public ArrayList<Token> getParameterValues()
	{
		// Column values come first, then the WHERE clause depth-first from left to right.
		ArrayList<Token> values = new ArrayList<Token>();
		for (Column col : this.columns)
		{
			if ((col.value!=null && col.value.isParameter()))
			{
				values.add(col.value);
			}
		}
		this.collectValues(values, this.whereClause);
		return values;
	}

	/**
	 * Recursively adds the paramterized values to the specified array list.
	 * @param values The array list to add the paramterized values to.
	 * @param criteria The criteria to process.
	 */
	private void collectValues(ArrayList<Token> values, Criteria criteria)
	{
		if (criteria == null)
		{
			return;
		}

		if (criteria instanceof Comparison)
		{
			Comparison comparison = (Comparison)criteria;
			if (comparison.value!=null && comparison.value.isParameter())
			{
				values.add(comparison.value);
			}
			else if (comparison.value instanceof ValueList)
			{
				// A ValueList is inspected only when the value itself is not a parameter.
				ValueList list = (ValueList)comparison.value;
				for (int i = 0; i < list.size(); i++)
				{
					Token value = list.get(i);
					if (value.isParameter())
					{
						values.add(value);
					}
				}
			}
		}
		else
		{
			// Every criteria that is not a Comparison is treated as a LogicalCriteria.
			LogicalCriteria logCrit = (LogicalCriteria)criteria;
			this.collectValues(values, logCrit.left);
			this.collectValues(values, logCrit.right);
		}
	}
	
	/**
	 * Creates a copy of the current SqlSelect object instance.
	 * @return A copy of the current SqlSelect object instance.
	 */
	public SqlSelect copy()
	{
		// newInstance returns null in this class, so copy works only in subclasses that override
		// it. Fields not assigned below, such as statementToken, paramCounter, intoTable and
		// intoTarget, keep what newInstance gives them.
		SqlSelect copy = this.newInstance();
		
		// Copy the fields and columns.
		copy.columns = new ArrayList<Column>();
		for (Column col : this.columns)
		{
			copy.columns.add(col.copy());
		}
		
		copy.defaultTable = this.defaultTable;
		copy.schemaName = this.schemaName;
		
		if (this.whereClause != null)
		{
			copy.whereClause = this.whereClause.copy();
		}
		
		if (this.havingClause != null)
		{
			copy.havingClause = this.havingClause.copy();
		}
		copy.hasFormulas = this.hasFormulas;
		copy.comments = new ArrayList<String>(this.comments);
		
		// Copy the joins.
		copy.joins = new ArrayList<Join>();
		for (Join join : this.joins)
		{
			// Each Join is new but built from the same table and condition references.
			copy.joins.add(new Join(join.table, join.condition));
		}
		
		// Copy the extra tokens.
		for (Token item : this.extraTokens)
		{
			// Extra tokens and order items are appended to the new instance's lists and refer to
			// the same objects as this one.
			copy.extraTokens.add(item);
		}
		
		// Copy the orderByItems
		for (OrderItem item : this.orderByItems)
		{
			copy.orderByItems.add(item);
		}
		
		// Copy the aliasMap.
		if (this.aliasMap != null)
		{
			copy.aliasMap = new Hashtable<String, String>();
			Enumeration<String> en = this.aliasMap.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				copy.aliasMap.put(key, this.aliasMap.get(key));
			}
		}
		
		// Copy the translations.
		if (this.translations != null)
		{
			copy.translations = new Hashtable<String, String>();
			Enumeration<String> en = this.translations.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				copy.translations.put(key, this.translations.get(key));
			}
		}
		
		// Copy the tokenMap.
		if (this.tokenMap != null)
		{
			copy.tokenMap = new Hashtable<String, Token>();
			Enumeration<String> en = this.tokenMap.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				// The Token values are the same objects in both maps.
				copy.tokenMap.put(key, this.tokenMap.get(key));
			}
		}

		copy.distinct = this.distinct;
		copy.grouped = this.grouped;
		copy.top = this.top;
		copy.limit = this.limit;

		return copy;
	}

	/**
	 * Converts the select statement to its corresponding SQL statement
	 * using the default replacement.
	 * @return the corresponding SQL statement.
	 */
	public String toSql()
	{
		return this.buildSql(Replacement.DEFAULT);
	}

	/**
	 * Builds a SQL statement using the specified replacement.
	 * This base class implementation always returns an empty string.
	 * @param crepl The replacement used to translate SQL names.
	 * @return The corresponding SQL statement.
	 */
	public String buildSql(Replacement crepl)
	{
		return "";
	}

	/**
	 * Instantiates a new SqlSelect instance. This method must be overriden
	 * by subclasses of the SqlSelect class. This base class implementation
	 * always returns null.
	 * @return Always null.
	 */
	protected SqlSelect newInstance()
	{
		return null;
	}

	/**
	 * Appends the SQL columns, translated using the specified replacement, to the specified StringBuilder.
	 * @param sql The StringBuilder to add the columns to.
	 * @param crepl The replacement used to translate SQL names.
	 */
	protected void appendColumns(StringBuilder sql, Replacement crepl)
	{
		boolean needComma = false;
		for (Column col : this.columns)
		{
			if (needComma)
			{
				sql.append(", ");
			}
			if (col.kind == ColumnKind.Column)
			{
				if (col.name.equals("*"))
				{
					// Don't escape the * with the translator because the 
					// translator will escape it as though it's a column.
					sql.append(col.name);
				}
				else
				{
					sql.append(crepl.translate(col.name));
				}

				// An alias equal to the name is omitted. Formulas below emit any non-empty alias,
				// and constants always do, as parsing gives them a generated one.
				if (col.alias != null && !col.alias.equals("") && !col.alias.equals(col.name))
				{
					sql.append(" AS ").append(crepl.translate(col.alias));
				}
			}
			else if (col.kind == ColumnKind.Formula)
			{
				FunctionCall fc = (FunctionCall)col;
				sql.append(fc.toSql(crepl));
				if (col.alias != null && !col.alias.equals(""))
				{
					sql.append(" AS ").append(crepl.translate(col.alias));
				}
			}
			else if (col.kind == ColumnKind.Constant)
			{
				sql.append(TokenReader.formatValue(col.value, crepl)).append(" AS ").append(crepl.translate(col.alias));
			}
			needComma = true;
		}
	}
	
	/**
	 * Appends a column to the given string builder, abbreviating the column name
	 * if it is longer than the given columnLimit.
	 * @param sb The StringBuilder object to modify.
	 * @param columnName The column name to add.
	 * @param columnLimit The character limit for columns or -1 to leave the column name as is.
	 * @param forceExpanded If true, attempts to leave the column name whole.
	 * @return The possibly abbreviated column name.
	 */
	public static String appendColumn(StringBuilder sb, String columnName, int columnLimit, boolean forceExpanded) throws SqlException
	{
		// A comma is written whenever the builder already holds text, so callers pass an empty
		// builder when no separator is wanted.
		if (sb.length() > 0)
		{
			sb.append(",");
		}

		// The full name is always written first; a shortened form only appears as its alias.
		sb.append(Replacement.DEFAULT.translate(columnName));
		boolean abbreviated = false;

		// The name is kept only when forceExpanded is set or it fits the limit; with no limit (-1)
		// and forceExpanded false, vowels are still removed. Example: "Quantity" with limit 5
		// becomes "Qntt", which fits, so the builder gets the translated "Quantity AS Qntt" and
		// "Qntt" is returned.
		if (forceExpanded || (columnLimit != -1 && columnName.length() <= columnLimit))
		{ 
			// Leave the name as is.
		} 
		else
		{
			// Remove the vowels to shorten the name.
			for (String vowel : vowels)
			{
				String newColumnName = columnName.replace(vowel, "");
				columnName = newColumnName;
			}
			abbreviated = true;
		}

		// Truncation runs after vowel removal and also when forceExpanded is set, so the limit is
		// a hard cap.
		if (columnLimit != -1 && columnName.length() > columnLimit)
		{
			columnName = columnName.substring(0, columnLimit);
			abbreviated = true;
		}
		
		if (abbreviated)
		{
			sb.append(" AS ").append(Replacement.DEFAULT.translate(columnName));
		}
		
		return columnName;
	}

	/**
	 * Appends a column list to the given string builder.
	 * @param sql The StringBuilder object.
	 * @param crepl The replacement used to translate SQL names.
	 * @param allData All of the information about the table the contains the column list.
	 * @param columnLimit Column limit or -1.
	 * @param forceExpanded If true, forces the full name of the column to be used.
	 * @throws SqlException 
	 */
	protected void appendColumnList(StringBuilder sql, Replacement crepl, List<Record> allData, int columnLimit, boolean forceExpanded) throws SqlException
	{
		boolean needComma = false;
		for (Column col : this.columns)
		{
			if (needComma)
			{
				sql.append(", ");
			}
			if (col.kind == ColumnKind.Column)
			{
				// "*" stays literal only when full names and no limit are requested; otherwise it
				// expands to each record's "columnname" value from allData, each shortened as
				// needed.
				if (col.name.equals("*"))
				{ 
					// Get the data from allData
					if (forceExpanded && columnLimit == -1)
					{
						// Return THE STAR!
						sql.append(col.name);
					}
					else
					{
						for (Record rec : allData)
						{
							appendColumn(sql, rec.getString("columnname"), columnLimit, forceExpanded);
						}
					}
				}
				else if ((forceExpanded && columnLimit == -1) || (col.alias != null && !col.alias.equals("") && !col.alias.equals(col.name)))
				{
					// Aliased columns keep their full name, since the alias written below is what
					// the result is known by.
					sql.append(crepl.translate(col.name));
				} 
				else
				{
					// A fresh builder keeps appendColumn from prefixing a comma, as sql already
					// holds text.
					StringBuilder sb = new StringBuilder();

					appendColumn(sb, col.name, columnLimit, forceExpanded);

					sql.append(sb);
				}

				if (col.alias != null && !col.alias.equals("") && !col.alias.equals(col.name))
				{
					if (forceExpanded && columnLimit == -1)
					{
						sql.append(" AS ").append(crepl.translate(col.alias));
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						// Only the returned short alias is used; the builder's content is
						// discarded.
						String shortAlias = appendColumn(sb, col.alias, columnLimit, forceExpanded);
						
						sql.append(" AS ").append(crepl.translate(shortAlias));
					}
				}
			}
			else if (col.kind == ColumnKind.Formula)
			{
				FunctionCall fc = (FunctionCall)col;
				sql.append(fc.toSql(crepl));
				if (col.alias != null && !col.alias.equals(""))
				{
					sql.append(" AS ").append(crepl.translate(col.alias));
				}
			}
			else if (col.kind == ColumnKind.Constant)
			{
				sql.append(TokenReader.formatValue(col.value, crepl)).append(" AS ").append(crepl.translate(col.alias));
			}
			needComma = true;
		}
	}

	/**
	 * Appends the WHERE clause to the specified StringBuilder object.
	 * @param sql The StringBuilder object to append the SQL to.
	 * @param crepl The replacement used to translate SQL names.
	 */
	protected void appendWhereClause(StringBuilder sql, Replacement crepl)
	{
		this.whereClause.appendSql(sql, crepl);
	}

	/**
	 * Parses the SQL comments at the current position and adds them to the comment list.
	 * @param st The TokenReader to parse the SQL comments from.
	 * @throws Exception Thrown when an error occurs.
	 */
	protected void parseComments(TokenReader st) throws Exception
	{
		Token token = st.current();
		if (token.type == TokenType.Comment)
		{
			this.comments.add(token.text);
		}

		// The current token is recorded first, then every directly following comment, leaving the
		// reader on the last comment.
		while (st.peek().type == TokenType.Comment)
		{
			token = st.next();
			this.comments.add(token.text);
		}
	}

	/**
	 * Parses the columns after the SELECT keyword and appends them to the column list.
	 * @param st The TokenReader object to use to parse the column names.
	 * @param endKey The key that marks the end of the select column list.
	 * @throws Exception Thrown when an error occurs.
	 */
	protected void parseColumns(TokenReader st, String endKey) throws Exception
	{
		Token tok = null;
		Column col = null;
		// Aliases are made unique within this column list only.
		Hashtable<String, String> usedAliases = new Hashtable<String, String>();

		// Skip over the SELECT keyword at the beginning of the column list.
		tok = st.next();

		while (true)
		{
			// Parse the column name from the tokenizer.
			col = this.parseColumn(st);
			this.processColumnAlias(usedAliases, col);

			// Keep track of whether there are any formulas.
			if (col instanceof FunctionCall)
			{
				this.hasFormulas = true;
			}

			// Columns are added directly rather than through addColumn, so duplicate names are
			// kept; only their aliases are made unique.
			this.columns.add(col);
			// Make sure the next token is a comma or the end key.
			tok = st.current();
			
			// parseColumn leaves the reader on the token after the column, so this is the
			// separator, INTO, LIMIT or the end.
			if (tok.equals("INTO"))
			{
				// SELECT col INTO table [IN target]
				this.intoTable = st.next().text;
				if (st.peek().equals("IN"))
				{
					st.next();
					this.intoTarget = st.next().text;
				}
				// The token after INTO table [IN target] must then be a comma, LIMIT, the end key
				// or the end.
				tok = st.next();
			}
			if (tok.isKeyword("LIMIT"))
			{
				// A column list without FROM ends at LIMIT, which the caller reads next.
				st.pushBack();
				break;
			}
			if (tok.equals(endKey) || tok.isEnd())
			{
				// The next token is the key that ends the column list,
				// or the end of the statement.
				break;
			}
			else if (tok.equals(","))
			{
				// There are more columns. Skip over the comma and parse the next column.
				tok = st.next();
			}
			else
			{
				throw st.error(Messages.format("Expected column name, ',', or '{0}'. Found '{1}'.", endKey, tok));
			}
		}
	}

	/**
	 * Explicit aliases are normalized; a default alias taken from the name is kept verbatim only
	 * when the name token was quoted.
	 */
	private void processColumnAlias(Hashtable<String, String> usedAliases, Column col)
	{
		if (col.alias != null && !col.alias.equals(""))
		{
			col.alias = this.getUniqueColumnAlias(usedAliases, col.alias, false);
		}
		else
		{
			col.alias = this.getUniqueColumnAlias(usedAliases, col.name, col.token.quoted);
		}
	}

	/**
	 * Gets a unique column alias based on the specified alias and a list of used aliases.
	 * @param usedAliases The aliases that have already been used.
	 * @param alias The column alias to check for uniqueness and fix if necessary.
	 * @param forceQualify A value indicating whether to use the alias as is instead of normalizing it.
	 * @return A unique alias for the column.
	 */
	private String getUniqueColumnAlias(Hashtable<String, String> usedAliases, String alias, boolean forceQualify)
	{
		// Example: three columns aliased "Total" get "Total", "Total1" and "Total2". Matching
		// ignores case, so "total" collides too.
		String baseAlias = forceQualify ? alias : NameUtils.normalize(alias);
		String uniqueAlias = baseAlias;

		// If the alias is the same as another alias that has already been used,
		// replace the alias.
		int aliasIndex = 1;
		while (this.aliasExists(usedAliases, uniqueAlias))
		{
			// Append a number to the base alias.
			uniqueAlias = baseAlias + aliasIndex;
			aliasIndex++;
		}

		// Add the alias to the used list so it isn't used again.
		usedAliases.put(uniqueAlias, uniqueAlias);

		return uniqueAlias;
	}

	/**
	 * Checks to see if the specified alias exists in the specified hashtable of aliases.
	 * @param usedAliases The aliases that have been used.
	 * @param alias The alias to check for.
	 * @return True if the alias has already been used, ignoring case.
	 */
	private boolean aliasExists(Hashtable<String, String> usedAliases, String alias)
	{
		boolean aliasExists = false;

		Enumeration<String> en = usedAliases.keys();
		while (en.hasMoreElements())
		{
			Object key = en.nextElement();
			String col = key == null ? "" : key.toString();
			if (sameText(col, alias))
			{
				aliasExists = true;
				break;
			}
		}

		return aliasExists;
	}
	
	/**
	 * Parses a column name from the token reader. The token reader should be positioned at the first character of the column name.
	 * @param st The TokenReader object to use to parse the column name.
	 * @return A Column object that represents the column parsed.
	 * @throws Exception Thrown when an error occurs.
	 */
	protected Column parseColumn(TokenReader st) throws Exception
	{
		Column[] options = new Column[1];
		Token tok = parseColumnName(st, true, this.currentTable, options);

		Column col = options[0];
		// Every parsed column gets currentTable, whatever prefix appeared in the text.
		col.tableName = this.currentTable;

		// allow the caller of this method to decide which key to parse next, but look for a possible alias
		tok = st.next();
		// The next token is an alias only if it is an identifier other than these keywords. It is
		// consumed either way, so on return the reader's current token follows the column or its
		// alias.
		boolean aliased = !tok.equals(",") && !tok.equals("FROM") && !tok.isEnd() && !tok.equals("INTO") && !tok.isKeyword("LIMIT") && tok.type == TokenType.Identifier;

		if (aliased)
		{
			// Allow an AS prefix before the alias name.
			if (tok.equals("as"))
			{
				// "as" is itself an identifier token, so the alias is the token after it.
				tok = st.next();
			}
			col.alias = tok.text;
			tok = st.next();

			return col;
		}

		return col;
	}

	/**
	 * Parses a column name from the token reader.
	 * @param st The TokenReader object used to parse the column name.
	 * @param skipKey A value indicating whether to use the current token instead of reading the next one.
	 * @param tableName The name of the table that the object is bound to.
	 * @param columnHolder An array of one Column object used to pass a column object out of this method.
	 * @return The last token processed from the token reader.
	 */
	protected Token parseColumnName(TokenReader st, boolean skipKey, String tableName, Column[] columnHolder) throws Exception
	{
		Token tok;
		// Callers read the result from columnHolder[0], which starts as an empty plain column and
		// may be replaced by a function call below.
		columnHolder[0] = new Column("");

		// Get the first token and look for a table/schema prefix.
		tok = skipKey ? st.current() : st.next();
		// Only one leading comment is recorded and skipped here.
		if (tok.type == TokenType.Comment)
		{
			this.comments.add(tok.text);
			tok = st.next();
		}
		if (tok.isEnd())
		{
			throw st.error(Messages.format("Unexpected end of statement while parsing column name."));
		}
		Token peek = st.peek();
		// For "t.col" the table part is dropped and the column token becomes "col"; the caller
		// assigns the table.
		if (peek.equals("."))
		{
			// Skip over the dot, and grab the next token as the real column name.
			st.next();
			tok = st.next();

			if (tok.isEnd())
			{
				throw st.error(Messages.format("Expected column name after table name, but statement ended prematurely."));
			}
		}
		else if (peek.equals("("))
		{
			//Path: parseColumnName->parseFunction
			columnHolder[0] = this.parseFunction(st, tableName, columnHolder);
		}

		Column col = columnHolder[0];
		if (col instanceof FunctionCall)
		{
			if (col.alias == null || col.alias.length() <= 0)
			{
				// A function without an alias gets one from FunctionCall.defaultAlias.
				col.alias = FunctionCall.defaultAlias((FunctionCall)col);
			}
		}
		else if (tok.type != TokenType.Identifier)
		{
			// Add a psuedo-column and assign the constant value.
			col.token = new Token("Column" + this.columns.size(), TokenType.Identifier);
			// A constant becomes a pseudo-column named after the current column count, e.g.
			// "Column2" when two columns precede it, used as both name and alias.
			col.name = col.alias = col.token.text;
			col.value = tok;
			col.kind = ColumnKind.Constant;
		}
		else
		{
			// Assign the name of the column.
			col.token = tok;
			col.name = tok.text;
		}

		return tok;
	}

	/**
	 * Optionally parses a WHERE clause from the key reader. If the requireWhere parameter is
	 * set to true and a WHERE clause isn't present at the current reader position, an
	 * exception is thrown.
	 * @param st The TokenReader object to read from.
	 * @param requireWhere A value indicating whether the WHERE keyword is required. If this value
	 * is true and a WHERE clause isn't found at the current reader position, an exception is thrown.
	 * @throws Exception Thrown when an error occurs while parsing the WHERE clause.
	 */
	public void parseWhereClause(TokenReader st, boolean requireWhere) throws Exception
	{
		this.parseWhere(st, requireWhere, false);
	}

	/**
	 * Optionally parses a WHERE clause from the key reader. If the requireWhere parameter is
	 * set to true and a WHERE clause isn't present at the current reader position, an
	 * exception is thrown. If leaveParens is set to true and the criteria has an 
	 * unmatched closing parenthesis the reader is backed up and doesn't throw an error.
	 * @param st The TokenReader object to read from.
	 * @param requireWhere A value indicating whether the WHERE keyword is required. If this value
	 * is true and a WHERE clause isn't found at the current reader position, an exception is thrown.
	 * @param leaveParens A value indicating whether to stop without an error if the where clause
	 * has an unmatched closing parenthesis.
	 * @throws Exception Thrown when an error occurs while parsing the WHERE clause.
	 */
	public void parseWhere(TokenReader st, boolean requireWhere, boolean leaveParens) throws Exception
	{
		Token tok = st.next();
		if (tok.isEnd())
		{
			// At the end of the statement there is no WHERE clause.
			this.whereClause = null;
		}
		else if (tok.equals("WHERE"))
		{
			// Parse the criteria.
			this.whereClause = this.parseCriteriaExpr(st, leaveParens);
			// Skip over the last token in the criteria.
			tok = st.next();
		}
		else if (requireWhere)
		{
			// When WHERE is optional and absent, whereClause keeps its value and the token read
			// above stays consumed.
			throw st.error(Messages.format("Expected WHERE. Found {0}", st.current()));
		}
	}

	/**
	 * Parses criteria from the token reader.
	 * @param st The TokenReader object that contains the SQL criteria expression.
	 * @return The Criteria object that represents the criteria part of the SQL statement.
	 */
	protected Criteria parseCriteria(TokenReader st) throws Exception
	{
		return this.parseCriteriaExpr(st, false);
	}

	/**
	 * Parses criteria from the token reader. Stops parsing at the first
	 * unmatched closing parentheses if leaveParens is set to true. Otherwise,
	 * produces an error.
	 * @param st The TokenReader object that contains the SQL criteria expression.
	 * @param leaveParens Whether to leave the parentheses or throw an exception.
	 * @return The Criteria object that represents the criteria part of the SQL statement.
	 */
	protected Criteria parseCriteriaExpr(TokenReader st, boolean leaveParens) throws Exception
	{
		OperatorType op = null;
		Stack<Criteria> criteria = new Stack<Criteria>();
		Stack<OperatorType> operators = new Stack<OperatorType>();
		Criteria crit = null;
		// After each comparison, a token that is not AND, OR, NOT or a parenthesis ends the
		// criteria and is left for the caller.
		boolean expectEnd = false; // initially, do not expect end
		// The paren depth is kept in a one-element array so parseComparison can decrement it when
		// it consumes a ')' closing a group around a function call.
		int[] counts = new int[1];
		counts[0] = 0;
		// don't allow SELECT * FROM table WHERE ;
		Token tok = st.peek();
		if (tok.isEnd())
		{
			throw st.error(Messages.format("Expected criteria after 'WHERE', but statement ended prematurely."));
		}
		while (true)
		{
			tok = st.peek();
			if (tok.isEnd())
			{
				break;
			}
			op = this.toOperator(tok.text);

			if (op != OperatorType.Unknown)
			{
				expectEnd = false; //found operator ==> reset expectEnd
				st.next(); //skip operator
				if (op == OperatorType.OpenParens)
				{ //handle open parens
					counts[0]++; //more open than closed parens so far
					operators.push(op);
				}
				else if (op == OperatorType.Not)
				{
					operators.push(op);
				}
				else if (op == OperatorType.CloseParens)
				{ //handle close parens
					boolean foundStart = false;
					counts[0]--; //more closed than open parens so far
					while (operators.size() > 0)
					{
						OperatorType tempOperator = operators.pop();
						if (tempOperator == OperatorType.OpenParens)
						{
							foundStart = true; //found matching open parens
							break; //done
						}
						this.applyOperator(criteria, tempOperator); //apply all operators until start of parens
					}

					// An unmatched ')' is an error only at the outermost reader level with
					// leaveParens false; otherwise it is pushed back for the enclosing parser and
					// this criteria ends here.
					if (!foundStart)
					{ //just closed parens without opening parens
						if (st.nestingLevel <= 0 && !leaveParens)
						{
							throw st.error(Messages.format("Found ')' with no matching '('."));
						}
						else
						{ //leave the unmatched ')' for the caller
							st.pushBack();
							break;
						}
					}
					//if parens level is zero and next keyword is not AND or OR,
					//then reached end of criteria => break
					if (counts[0] == 0)
					{
						// At paren depth zero, a NOT stacked before the group applies to the whole
						// group, so it is resolved before deciding whether the criteria goes on.
						if (operators.size() > 0 && operators.peek() == OperatorType.Not)
						{
							operators.pop();
							this.negate(criteria.peek());
						}
						// Parsing continues only if AND, OR or another operator follows the group;
						// anything else belongs to the next clause and is left unread.
						Token temp = st.peek();
						if (temp.equals("AND") || temp.equals("OR") || temp.type == TokenType.Operator)
						{
							//Next keyword is AND, OR or another operator => next part of criteria
						}
						else
						{
							//Next keyword is not AND or OR => reached end of criteria
							break;
						}
					}
				}
				else
				{ //found different operator
					//operator precedence and association (check precedence of lower operators):
					while (operators.size() > 0)
					{
						OperatorType tempOperator = operators.peek();
						// Precedence relies on the declaration order of OperatorType: stacked
						// operators are applied while the incoming operator's ordinal is greater
						// than theirs, and popping stops at the first one whose ordinal is equal
						// or higher.
						if (op.ordinal() <= tempOperator.ordinal())
						{
							break;  // exit while loop
						}
						operators.pop();
						this.applyOperator(criteria, tempOperator); //apply top operator
					} //keep checking

					operators.push(op); //add operator to stack
				}
			}
			else if (expectEnd)
			{
				break; //previous token was not operator => reached end of criteria
			}
			else
			{ //parse one part of a criteria sentence
				crit = this.parseComparison(st, operators, counts); //parse
				criteria.push(crit); //add parsed comparison to stack
				expectEnd = true; //after parsing => expect operator or end
			}
		} //while (true)

		while (operators.size() > 0)
		{
			// Apply the rest of the operators to the parsed criteria.
			OperatorType tempOperator = operators.pop();
			// A parenthesis still on the stack here means a '(' was never closed.
			if (tempOperator == OperatorType.CloseParens || tempOperator == OperatorType.OpenParens)
			{
				throw st.error(Messages.format("Found '(' with no matching ')'."));
			}
			this.applyOperator(criteria, tempOperator);
		}
		// Once every operator is applied, the single criteria left on the stack is the root of the
		// tree.
		return criteria.pop();
	}

	/**
	 * Negates the specified criteria by switching operators.
	 * @param crit The criteria to negate.
	 */
	protected void negate(Criteria crit) throws Exception
	{
		if (crit instanceof LogicalCriteria)
		{
			LogicalCriteria logCrit = (LogicalCriteria)crit;
			// Negation is pushed inward by De Morgan's laws: AND becomes OR and OR becomes AND,
			// and both sides are negated recursively.
			switch (logCrit.operator)
			{
				case And:
					logCrit.operator = OperatorType.Or;
					this.negate(logCrit.left);
					this.negate(logCrit.right);
					break;
				case Or:
					logCrit.operator = OperatorType.And;
					this.negate(logCrit.left);
					this.negate(logCrit.right);
					break;
			}
		}
		else
		{
			Comparison comp = (Comparison)crit;
			if (comp.operator.equals("="))
			{
				comp.operator = "!=";
			}
			else if (comp.operator.equals("!="))
			{
				comp.operator = "=";
			}
			else if (comp.operator.equals("<"))
			{
				comp.operator = ">=";
			}
			else if (comp.operator.equals(">"))
			{
				comp.operator = "<=";
			}
			else if (comp.operator.equals(">="))
			{
				comp.operator = "<";
			}
			else if (comp.operator.equals("<="))
			{
				comp.operator = ">";
			} 
			else if (comp.operator.equals("IS"))
			{
				comp.operator = "IS NOT";
			}
			else if (comp.operator.equals("IS NOT"))
			{
				comp.operator = "IS";
			}
			else if (comp.operator.equals("LIKE"))
			{
				comp.operator = "NOT LIKE";
			}
			else if (comp.operator.equals("NOT LIKE"))
			{
				comp.operator = "LIKE";
			}
			else if (comp.operator.equals("IN"))
			{
				comp.operator = "NOT IN";
			}
			else if (comp.operator.equals("NOT IN"))
			{
				comp.operator = "IN";
			}
			else
			{
				// Any other operator, including the empty operator that parseComparison gives a
				// bare function call, cannot be negated and raises an exception.
				throw Messages.createException("SqlException", "Unable to negate the operator {0}", new Object[] { comp.operator });
			}
		}
	}

	/**
	 * Applies the last operator found on the specified Stack to the next parsed criteria expression.
	 * @param parsedSqlList The stack of parsed SQL criteria expressions.
	 * @param op The last operator found on the stack.
	 */
	protected void applyOperator(Stack<Criteria> parsedSqlList, OperatorType op) throws Exception
	{
		if (op == OperatorType.Not)
		{
			// NOT pops nothing: it rewrites the most recent criteria in place instead of wrapping
			// it.
			this.negate(parsedSqlList.peek());
		}
		else
		{
			// The right operand is on top of the stack, so it is popped first; swapping the two
			// pops would reverse the operands of the new LogicalCriteria.
			Criteria rightExpr = parsedSqlList.pop();
			Criteria leftExpr = parsedSqlList.pop();
			parsedSqlList.push(new LogicalCriteria(op, leftExpr, rightExpr));
		}
	}

	/**
	 * Gets the OperatorType that represents the specified string.
	 * @param s A string that represents an operator.
	 * @return The OperatorType that represents the specified string.
	 */
	protected OperatorType toOperator(String s)
	{
		if (s.equalsIgnoreCase("and"))
		{
			return OperatorType.And;
		}
		if (s.equalsIgnoreCase("not"))
		{
			return OperatorType.Not;
		}
		if (s.equalsIgnoreCase("or"))
		{
			return OperatorType.Or;
		}
		if (s.equals("("))
		{
			return OperatorType.OpenParens;
		}
		if (s.equals(")"))
		{
			return OperatorType.CloseParens;
		}
		return OperatorType.Unknown;
	}

	/**
	 * Parses one part of a criteria expression: <item> <operator> <item>
	 * @param st The TokenReader object used to parse the criteria expression.
	 * @param operators The stack of the most recently used operators.
	 * @param parenCount A counter that counts the number of open parentheses parsed so far.
	 * @return A Criteria object that represents the next part of the criteria expression assuming that
	 * the next part of the expression is a comparison expression.
	 */
	protected Criteria parseComparison(TokenReader st, Stack<OperatorType> operators, int[] parenCount) throws Exception
	{
		Token tok;
		Column column;
		Token value;
		Column[] options = new Column[1];
		Criteria crit;

		// Get the column name.
		tok = this.parseColumnName(st, false, this.currentTable, options);
		column = options[0];
		// Find the operator (e.g. =, >, <>, etc). If it is one of the other statement keys then
		// just fall through and return the criteria.
		Token opTok = st.peek();
		boolean isColumn=column instanceof FunctionCall;

		// Consume a closing parenthesis that directly follows a function call
		// opened inside parentheses.
		if (opTok.equals(")") && parenCount[0] > 0 && operators.size() > 0 &&
			operators.peek() == OperatorType.OpenParens)
		{
			// Example: in "(f(x)) AND y = 1" the ')' after f(x) closes the group opened before the
			// call, so it is consumed here along with its stacked OpenParens and one level of
			// depth.
			operators.pop();
			parenCount[0]--;
			st.next();
			opTok =st.peek();
		}
		// A function call followed directly by AND or OR is a condition on its own, stored with an
		// empty operator and an empty value.
		if ((opTok.equals("AND") || opTok.equals("OR")) && isColumn)
		{
			// A function call on its own, without an operator.
			crit = new Comparison((FunctionCall)options[0], "", new Token("", TokenType.UnquotedStr));
		}
		else
		{
			st.next();
			// Two-word operators are folded into one token (IS NOT here, NOT LIKE and NOT IN
			// below), and "<>" becomes "!=", so negate only has to handle one spelling of each.
			if (sameText("IS", opTok.text) && sameText("NOT", st.peek().text))
			{
				st.next();
				opTok = new Token("IS NOT", TokenType.Operator);
			}

			if (sameText("<>", opTok.text))
			{
				opTok = new Token("!=", TokenType.Operator);
			} 

			// Handle the NOT LIKE and NOT IN clauses.
			if (sameText("NOT", opTok.text))
			{
				Token keyword = st.peek();
				if (sameText("LIKE", keyword.text))
				{
					st.next();
					opTok = new Token("NOT LIKE", TokenType.Operator);
				}
				else if (sameText("IN", keyword.text))
				{
					st.next();
					opTok = new Token("NOT IN", TokenType.Operator);
				}
			}

			value = st.next();

			// Looks like we just found an IN expression.
			if (sameText("IN", opTok.text) || sameText("NOT IN", opTok.text))
			{
				// This is required by SQL.
				if (!value.equals("("))
				{
					throw Messages.createException("SqlException", "The [{0}] must be followed by a list of items enclosed in a parenthesis.", new Object[] { opTok.text });
				}

				// Either a list of primitive values or a sub query.
				Token token = st.next();
				StringBuilder valueString = null;
				ValueList valueList = null;
				if (token.equals("SELECT"))
				{
					valueString = new StringBuilder();
				}
				else
				{
					valueList = new ValueList();
				}

				// We need to parse the value items.
				while (!token.isEnd() && !token.equals(")"))
				{
					// For a list, "?" placeholders become numbered parameters and commas are
					// dropped, e.g. "IN (?, 5, ?)" with paramCounter at 1 gives @1, 5, @2. For a
					// sub query every token is kept, separated by single spaces, with quoted
					// tokens wrapped in single quotes again.
					if (valueList != null)
					{
						if (token.equals(Token.PARAMETER))
						{
							valueList.add(new Token("@" + this.paramCounter++, TokenType.Identifier));
						}
						else if (!token.equals(","))
						{
							valueList.add(token);
						}
					}
					else
					{
						if (valueString.length() > 0)
						{
							valueString.append(" ");
						}
						if (token.quoted)
						{
							valueString.append("'").append(token.text).append("'");
						}
						else
						{
							valueString.append(token.text);
						}
					}
					token = st.next();
				}
				if (valueList != null)
				{
					// The list's text is computed once here from its items.
					value = valueList;
					// Make sure we cache the token tostring representation of the value list.
					value.text = valueList.toString();
				}
				else
				{
					value = new Token("(" + valueString.toString() + ")", TokenType.UnquotedStr);
				}
			}

			// A function column may end the statement without an operator or value; a plain column
			// may not.
			if ((tok.isEnd() || opTok.isEnd() || value.isEnd()) && !(column instanceof FunctionCall))
			{
				throw st.error(Messages.format("Unexpected end of statement while parsing criteria."));
			}

			if (value.equals(Token.PARAMETER))
			{
				// Each "?" takes the next number from paramCounter, which is shared by the whole
				// statement so names never repeat; the first is "@1".
				value = new Token("@" + this.paramCounter++, TokenType.Identifier);
			}
			else if (value.type == TokenType.Operator && value.equals("("))
			{
				// Skip over open parentheses.
				value = st.next();
				// Ignore the criteria inside of the parentheses.
				st.expect(")");
			}

			// See if we have a sub function.
			Token peek = st.peek();
			FunctionCall valueCall = null;
			// A '(' after the value means the value is a function name, and the parsed call
			// replaces the plain value in the comparison.
			if (peek.equals("("))
			{
				valueCall = this.parseFunction(st, null, new Column[1]);
			}

			// Check to see if we have an escape for a LIKE query.
			String escapeCharacter = null;
			if ((sameText("LIKE", opTok.text) || sameText("NOT LIKE", opTok.text)) && sameText("ESCAPE", peek.text))
			{
				st.next();
				escapeCharacter = st.next().text;
			}

			if (column instanceof FunctionCall)
			{
				if (valueCall != null)
				{
					crit = new Comparison((FunctionCall)options[0], opTok.text, valueCall);
				}
				else
				{
					crit = new Comparison((FunctionCall)options[0], opTok.text, value);
				}
			}
			else
			{
				if (valueCall != null)
				{
					crit = new Comparison(tok, opTok.text, valueCall);
				}
				else
				{
					if (escapeCharacter == null)
					{
						// Plain columns are stored by their token, so a table prefix read by
						// parseColumnName is not part of the comparison.
						crit = new Comparison(tok, opTok.text, value);
					}
					else
					{
						crit = new Comparison(tok, opTok.text, value, escapeCharacter);
					}
				}
			}
		}

		return crit;
	}

	/**
	 * Compares one string to another using case-insensitive comparison.
	 * @param s1 The first string used in the comparison.
	 * @param s2 The second string used in the comparison.
	 * @return A value indicating whether s1 equals s2 using a case-insensitive comparison.
	 */
	private static boolean sameText(String s1, String s2)
	{
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * Parses a function call from the key reader and returns the corresponding FunctionCall object.
	 * @param st The TokenReader object used to parse the function call from.
	 * @param table The name of the current table.
	 * @param columnHolder An array of one element used to pass a column object out of this method.
	 * @return The FunctionCall object that represents the parsed function call.
	 */
	private FunctionCall parseFunction(TokenReader st, String table, Column[] columnHolder) throws Exception
	{
		FunctionCall func = new FunctionCall("");

		Token tok = st.current();

		Column col = null;

		// Only an unquoted identifier is split at its last dot. The prefix becomes a Column
		// inserted as the first parameter after the loop, e.g. a token "t.SUM" followed by (x)
		// gives name SUM and parameters [t, x].
		if (tok.type == TokenType.Identifier && !tok.quoted)
		{
			// Check to see if the function name is prefixed with a 
			// table name.
			String name = tok.text;
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex > -1)
			{
				String tableName = name.substring(0, dotIndex);
				col = new Column(tableName, tableName, new Token(tableName, TokenType.Identifier));
				tok = new Token(name.substring(dotIndex + 1, name.length()), TokenType.Identifier);
			}
		}

		// Get the function name/key first
		func.token = tok;
		func.name = func.token.text;

		// Process the parameters
		boolean requireDelimiter = false;

		// Skip over the function name and initial open parenthesis
		tok = st.next();
		// The first read moves past the function name and the second past '(', so tok is the first
		// argument.
		tok = st.next();
		boolean encapsulate = false;
		// Handle COUNT(DISTINCT ID) case.
		if (func.name != null && !tok.quoted && tok.equals("DISTINCT"))
		{
			// COUNT(DISTINCT ID) is stored as function COUNT_DISTINCT with parameter ID; for
			// DISTINCT (ID) the inner ')' is skipped after the column through encapsulate.
			func.name = func.name + "_DISTINCT";
			if (st.peek().equals("("))
			{
				// skip over the open parenthesis after DISTINCT
				encapsulate = true;
				st.next();
				tok = st.next();
			}
			else
			{
				tok = st.next();
			}
		}

		while (!tok.equals(")"))
		{
			if (tok.isEnd())
			{
				if (requireDelimiter)
				{
					throw st.error(Messages.format("Unexpected end of statement. Expected a parameter."));
				}
				else
				{
					throw st.error(Messages.format("Unexpected end of statement. Expected end parenthesis."));
				}
			}
			else if (tok.isKeyword("FROM"))
			{
				throw st.error(Messages.format("Expected end parenthesis. Found {0}.", tok.text));
			}
			else if ((tok.type != TokenType.Identifier && (tok.type != TokenType.Str || tok.quoted)) || tok.isParameter())
			{
				// Operators, numbers, quoted strings and parameters are added as they are.
				// requireDelimiter is true while an operand is still owed, after a comma or an
				// operator; a leading comma or two commas in a row is an error.
				if (tok.isSymbol(","))
				{
					// Encountered a comma but there aren't any parameters yet.
					// OR there was more than one comma, and there should have been
					// a parameter in between the commas.
					if (func.params.size() == 0 || requireDelimiter)
					{
						throw st.error(Messages.format("Unexpected delimiter '{0}'.", tok.text));
					}

					requireDelimiter = true;
				}
				else
				{
					// Two operands with no comma or operator between them are rejected.
					if (func.params.size() > 0 && !requireDelimiter)
					{
						throw st.error(Messages.format("Expected ',', found '{0}'", tok.text));
					}

					// Allow operations delimited only by spaces, such as SUM ( SIGN ( SPEED ) + 1 )
					// Just throw the operator in the function
					func.params.add(tok);
					// operators have to be followed by an operand
					requireDelimiter = (tok.type == TokenType.Operator);
				}
			}
			else
			{
				// Identifiers and unquoted strings are parsed as columns, which also covers nested
				// function calls; the result arrives through columnHolder and overwrites what it
				// held.
				this.parseColumnName(st, true, table, columnHolder);
				if (encapsulate)
				{
					st.next();
				}
				// Add the parsed column as a parameter.
				func.params.add(columnHolder[0]);
				requireDelimiter = false;

				// Handle CAST(<expr> AS <data_type>)
				if (func.name.toUpperCase().equals("CAST"))
				{
					st.expect("AS");
					tok = st.next();
					if (tok.type != TokenType.Identifier)
					{
						throw st.error(Messages.format("Syntax error near [{0}]. Expected datatype.", tok));
					}
					// Precision and scale default to "-1", so CAST always adds exactly three
					// parameters: CAST(x AS decimal(18,4)) gives [x, decimal, 18, 4] and CAST(x AS
					// int) gives [x, int, -1, -1].
					Token prec = new Token("-1", TokenType.Number);
					Token scale = new Token("-1", TokenType.Number);
					if (st.peek().equals("("))
					{
						//cast(position AS decimal(18,4))
						st.next();
						prec = st.next();
						if (prec.type != TokenType.Number)
						{
							throw st.error(Messages.format("Syntax error near [{0}]. Expected length.", prec));
						}
						if (st.peek().equals(","))
						{
							st.next();
							scale = st.next();
							if (scale.type != TokenType.Number)
							{
								throw st.error(Messages.format("Syntax error near [{0}]. Expected scale.", scale));
							}
						}
						st.expect(")");
					}
					func.params.add(tok);
					func.params.add(prec);
					func.params.add(scale);
				}
			}

			tok = st.next();

		} //END of while

		// Added after the loop so it sits at index 0, ahead of the arguments.
		if (col != null)
		{
			func.params.add(0, col);
		}

		return func;
	}
}
