package ZalroRio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query builder for the Magento REST API connector.
 * Builds URL paths and query strings from SQL queries, handling SELECT,
 * INSERT, UPDATE and DELETE operations against Magento REST endpoints.
 */
public class MagentoQueryBuilder extends QueryBuilder
{
//-----------------------------------------------------------------------------
//	Inner Classes
//-----------------------------------------------------------------------------
	
	/**
	 * Inner class used for handling query parts.
	 */
	public class QueryParam
	{
		public String name;//Represents the query parameter or column name
		public String value;//Represents the query parameter value
		/**
		 * A non-null column marks a parameter whose value may fill a "{column}" token in the URL
		 * path.
		 */
		public String column;//Represents the query parameter column
		
		/**
		 * Constructor
		 * 
		 * @param name - The query parameter name
		 * @param value - The query parameter value
		 */
		public QueryParam(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
		
		/**
		 * Constructor
		 * 
		 * @param name - The query parameter name
		 * @param value - The query parameter value
		 * @param column - The query parameter column
		 */
		public QueryParam(String name, String value, String column)
		{
			this.name = name;
			this.value = value;
			this.column = column;
		}
	}
	
//-----------------------------------------------------------------------------
//	Statics
//-----------------------------------------------------------------------------

	/**
	 * Keyword for returning a Magento API select query.
	 */
	public static final String KEYWORD_SELECT = "MAGENTO_SELECT";
	
	/**
	 * Keyword for returning a Magento API update query.
	 */
	public static final String KEYWORD_UPDATE = "MAGENTO_UPDATE";
	
	/**
	 * Keyword for returning a Magento API insert query.
	 */
	public static final String KEYWORD_INSERT = "MAGENTO_INSERT";
	
	/**
	 * Keyword for returning a Magento API delete query.
	 */
	public static final String KEYWORD_DELETE = "MAGENTO_DELETE";
	
	/**
	 * Keyword for returning if the query is based on the primary key.
	 */
	public static final String KEYWORD_ISKEY = "MAGENTO_ISKEY";
	
	private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
//-----------------------------------------------------------------------------
//	Members
//-----------------------------------------------------------------------------
	
	private List<QueryParam> filters;
	/**
	 * Set only by findKeyColumn and kept across builds.
	 */
	private String keyColumn = "";
	/**
	 * Read by the ISKEY keyword; buildSelectFull resets it to false.
	 */
	private Boolean isKeyQuery = false;
	/**
	 * Numbers the SELECT filter groups; buildKeywordQuery resets it to 0.
	 */
	private int filterIndex = 0;

//-----------------------------------------------------------------------------
//	Methods
//-----------------------------------------------------------------------------
		
	/**
	 * Recursively parses the Where clause for filters.
	 */
	private void addFilterClauses(Criteria criteria,
								  QueryContext context,
								  String action,
								  String table) throws CacheException
	{
		// Only AND is accepted. The left side is handled first, so its filters are already added
		// when another operator raises the error.
		if (criteria instanceof LogicalCriteria) {
			LogicalCriteria logical = (LogicalCriteria)criteria;
			addFilterClauses(logical.left, context, action, table);

			if (logical.operator == OperatorType.And) {
				addFilterClauses(logical.right, context, action, table);
			} else {
				throw ErrorMessages.createException(
					"500",
					"Operator {0} not supported",
					new Object[] { logical.operator });
			}
		} else {
			// Anything that is not a LogicalCriteria must be a Comparison.
			Comparison comparison = (Comparison)criteria;
			String column = comparison.left.text;
			String dataType = findColumnAttribute(column, "datatype", context);
			String outputName = findOutputName(column, table, "other:outputname", context);
			String value = resolveValue(comparison, context.parameters);
			String operator = comparison.operator;

			// SELECT filters are grouped by index, e.g. "sku = 'A' AND price > 5" gives
			// filter[0][attribute]=sku, filter[0][eq]=A, filter[1][attribute]=price,
			// filter[1][gt]=5.
			if (action.equalsIgnoreCase("SELECT")) {
				operator = toFilterOperator(operator, dataType);
				
				// Values are converted before they are added: datetimes to DATE_FORMAT, booleans
				// to "1" or "0".
				if (StringUtils.equalsIgnoreCase(dataType, "datetime")) {
					value = DateFormatter.parse(value).format(DATE_FORMAT);
				} else if (StringUtils.equalsIgnoreCase(dataType, "boolean")) {
					value = StringUtils.toBoolean(value,false) ? "1" : "0";
				}
				
				if (StringUtils.equalsIgnoreCase(operator, "eq")) {
					// An equality on the key column marks the query as a key query.
					if (column.equalsIgnoreCase(keyColumn)) {
						isKeyQuery = true;
					}
					
					filters.add(new QueryParam("filter[" + filterIndex + "][attribute]",
						outputName));
					
					// Only the eq value carries its column, so only it can fill a path token.
					filters.add(new QueryParam("filter[" + filterIndex + "][" + operator + "]",
							value, outputName));
				} else if (StringUtils.equalsIgnoreCase(operator, "in")
						|| StringUtils.equalsIgnoreCase(operator, "nin")) {
					filters.add(new QueryParam(
						"filter[" + filterIndex + "][attribute]",
						outputName));
					
					// Parentheses are stripped and the list split on commas, so "(1,2)" yields
					// [in][0]=1 and [in][1]=2.
					value = StringUtils.replace(value, "(", "");
					value = StringUtils.replace(value, ")", "");
					
					String[] inParams = StringUtils.split(value, ",");
					
					for (int i = 0; i < inParams.length; i++) {
						filters.add(new QueryParam("filter[" + filterIndex + "][" + operator + "][" + i + "]",
								inParams[i]));
					}
				} else {
					filters.add(new QueryParam(
						"filter[" + filterIndex + "][attribute]",
						outputName));
					
					filters.add(new QueryParam(
						"filter[" + filterIndex + "][" + operator + "]",
						value));
				}
				
				// Advanced once per comparison, whatever the operator.
				filterIndex++;
			} else {
				// UPDATE and DELETE accept only "="; the parameter is named after the output name
				// and always carries a column.
				if (!operator.equals("=")) {
					throw ErrorMessages.createException(
						"500",
						"Operator {0} not supported",
						new Object[] {operator});
				}
				
				filters.add(new QueryParam(outputName, value, outputName));
			}
		}
	}
	
	/**
	 * Converts the SQL operator to a Magento API compatible string.
	 * 
	 * @param operator - The SQL operator to convert.
	 * @param dataType - The data type of the compared column.
	 * 
	 * @return The API string representing the operator.
	 */
	private String toFilterOperator(String operator, String dataType)
	{
		// Matching ignores case; an operator with no mapping is returned unchanged.
		if (StringUtils.equalsIgnoreCase(operator, "=")) {
			return "eq";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, ">")) {
			return "gt";
		}

		if (StringUtils.equalsIgnoreCase(operator, "<")) {
			return "lt";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "IN")) {
			return "in";
		}

		if (StringUtils.equalsIgnoreCase(operator, "IS")) {
			return "is";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "LIKE")) {
			return "like";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "NOT IN")) {
			return "nin";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "IS NULL")) {
			return "null";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "NOT LIKE")) {
			return "nlike";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "IS NOT NULL")) {
			return "notnull";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "!=")
			|| StringUtils.equalsIgnoreCase(operator, "<>")) {
			return "neq";
		}
		
		// For date and datetime columns the bounds map to "from" and "to" instead of "gteq" and
		// "lteq".
		if (StringUtils.equalsIgnoreCase(operator, ">=")
			|| StringUtils.equalsIgnoreCase(operator, "=>")) {
			if (StringUtils.equalsIgnoreCase(dataType, "datetime")
				|| StringUtils.equalsIgnoreCase(dataType, "date")) {
				return "from";
			}
			return "gteq";
		}
		
		if (StringUtils.equalsIgnoreCase(operator, "<=")
			|| StringUtils.equalsIgnoreCase(operator, "=<")) {
			if (StringUtils.equalsIgnoreCase(dataType, "datetime")
				|| StringUtils.equalsIgnoreCase(dataType, "date")) {
				return "to";
			}
			return "lteq";
		}

		return operator;
	}
	
	/**
	 * Builds the query string for the appropriate keyword table.
	 * 
	 * @param schemaName - The name of the keyword table.
	 * @param context - The QueryContext for the query parameters.
	 * 
	 * @return The query string for the given keyword table and context.
	 * 
	 * @throws CacheException If an error occurs when building the query string.
	 */
	private String buildKeywordQuery(String schemaName, QueryContext context)
		throws CacheException
	{
		// Unknown keywords return "", which makes buildQuery fall back to the base class.
		filterIndex = 0;
		
		if (schemaName.equalsIgnoreCase(KEYWORD_SELECT)) {
			return buildSelectFull(context.registry.getSelect(), context);
		} else if (schemaName.equalsIgnoreCase(KEYWORD_INSERT)) {
			return buildInsertQuery(context.registry.getInsert(), context);
		} else if (schemaName.equalsIgnoreCase(KEYWORD_UPDATE)) {
			return buildSelectQuery(context.registry.getUpdate(), context, "UPDATE");
		} else if (schemaName.equalsIgnoreCase(KEYWORD_DELETE)) {
			return buildSelectQuery(context.registry.getDelete(), context, "DELETE");
		} else if (schemaName.equalsIgnoreCase(KEYWORD_ISKEY)) {
			// Yields "true" or "false" from the most recent select build.
			return "" + isKeyQuery;
		}

		return "";
	}

	/**
	 * Builds a select query based on the given criteria.
	 *
	 * @param select - The select query to build the appropriate query from.
	 * @param context - The context used to build the query.
	 * @param operation - The operation being performed.
	 * 
	 * @return The query string.
	 */
	private String buildSelectQuery(SqlSelect select,
									QueryContext context,
									String operation) throws CacheException
	{
		// Starts a fresh filter list; isKeyQuery is not reset here.
		filters = new ArrayList<QueryParam>();
		String table = select.defaultTable.toLowerCase();
		
		if (select.whereClause != null) {
			addFilterClauses(select.whereClause, context, operation, table);
		}
		
		return composeUrlPath(table, operation);
	}

	/**
	 * Builds the query string from the collected filters.
	 * 
	 * @return The query string.
	 */
	private String buildQueryString()
	{
		// Names are sent as they are and only values are URL-encoded. A "?" is added only when
		// there are parameters.
		String queryString = "";
		int totalQueryParams = filters.size();

		//Add query string parameters
		if (totalQueryParams > 0) {
			queryString += "?";
		}

		for (int i = 0; i < totalQueryParams; i++) {
			String queryParam = filters.get(i).name + "="
				+ StringUtils.urlEncode(filters.get(i).value);

			if (i ==  totalQueryParams - 1) {
				queryString += queryParam;
			} else {
				queryString += queryParam + "&";
			}
		}
		
		return queryString;
	}
	
	/**
	 * Builds the appropriate path by replacing the tokens with the correct
	 * value found in the filters.
	 * 
	 * @param tableName - The name of the table to build the path for.
	 * @param operation - The operation being performed.
	 * 
	 * @return The path to access the table's resources.
	 * 
	 * @throws CacheException If an error occurs while composing the URL path.
	 */
	private String composeUrlPath(String tableName, String operation)
		throws CacheException
	{
		String unicodeUrl = "";
		// Candidate paths are tried in order; the first whose tokens can all be filled is used.
		String[] paths = ResourceRegistry.getPaths(ResourceRegistry.fromName(tableName), operation);
		
		//Attempt to replace as many tokens as possible in each path
		for (int j = 0; j < paths.length; j++) {
			List<QueryParam> filterToRemove = new ArrayList<QueryParam>();
			
			unicodeUrl = paths[j];
			
			//Replace path tokens with appropriate values
			int i = 0;
			while (i < filters.size()) {
				QueryParam filter = filters.get(i);
				
				if (filter.column != null) {
					String columnToken = "{" + filter.column.toLowerCase() + "}";
					
					//If token is found within path, remove it from the query
					//string, replace the appropriate token and attempt to fill
					//the other tokens, otherwise just go to next token
					if (unicodeUrl.contains(columnToken)) {					
						// The value is URL-encoded into the path and its parameter removed, so it
						// is not repeated in the query string.
						unicodeUrl = unicodeUrl.replace(columnToken, StringUtils.urlEncode(filter.value));
						
						// The "[attribute]" entry right before the value is removed too, since its
						// value now sits in the path.
						if (i > 0 && filters.get(i - 1).name.endsWith("[attribute]")) {
							filterToRemove.add(filters.get(i - 1));
							filters.remove(filters.get(i - 1));
						}
						
						filterToRemove.add(filter);
						filters.remove(filter);
						// Skips i++ because the removals shifted the list.
						continue;
					}
				}
				i++;
			}
			
			//Stop once no tokens are left, otherwise restore the removed
			//parameters and try the next path
			if (unicodeUrl.indexOf('{') == -1
					&& unicodeUrl.indexOf('}') == -1) {
				break;
			}
			
			//Reset the necessary query string parameters omitted
			for (QueryParam filter : filterToRemove) {
				// Restored parameters go to the end of the list, so query string order can differ
				// from the where clause.
				filters.add(filter);
			}
		}
		
		// After the loop this is the accepted path or, if none resolved, the last one tried.
		int tokenStart = unicodeUrl.indexOf('{');
        int tokenEnd = unicodeUrl.indexOf('}');

		//A token that is still unresolved needs a column from the where clause
        if (tokenStart != -1 && tokenEnd != -1) {
        	// The message names the column in upper case without underscores, e.g. "{order_id}"
        	// becomes "ORDERID".
        	throw ErrorMessages.createException(
        			"500",
        			"Column {0} is required in where clause",
        			new Object[] {
        				unicodeUrl.substring(tokenStart + 1, tokenEnd).toUpperCase()
        					.replace("_", "")
        		});
        } else {
        	unicodeUrl = RestApiClient.apiBaseUrl.get() + unicodeUrl;
        }
        
        // Filters not used in the path become the query string.
        unicodeUrl += buildQueryString();
        
        return unicodeUrl;
    }
	
	/**
	 * Builds a POST resource query string for Magento REST API.
	 * 
	 * @param select - The select query basis that will be inserted.
	 * @param context - The query context containing the resource information.
	 * 
	 * @return The appropriate URL string.
	 * 
	 * @throws CacheException If an error occurs while building the URL string.
	 */
    private String buildInsertQuery(SqlSelect select, QueryContext context)
	   throws CacheException
    {
    	String tableName = select.defaultTable.toLowerCase();
    	String[] queryParams = ResourceRegistry.getIdentifiers(ResourceRegistry.fromName(tableName));
    	filters = new ArrayList<QueryParam>();
    	
    	if (queryParams != null && queryParams.length > 0) {
        	// Only columns named like one of the resource identifiers are kept, with the bound
        	// parameter value or, if unbound, the literal text.
        	for (int j = 0; j < select.getColumnNames().size(); j++) {
		    	for (int i = 0; i < queryParams.length; i++) {
		    		if (StringUtils.equalsIgnoreCase(select.columns.get(j).name, queryParams[i])) {
		    			Parameter parameter = select.columns.get(j).value.isParameter() && context.parameters != null
		    					? ValueConverter.findParameter(context.parameters, select.columns.get(j).value.text) : null;
		    			filters.add(new QueryParam(queryParams[i],
		    					parameter != null && parameter.value != null ? parameter.value + ""
		    							: select.columns.get(j).value.text,
		    					queryParams[i]));
		    		}
		    	}
        	}
    	}
    	
    	// These values serve to fill path tokens; unused ones end up in the query string.
    	return composeUrlPath(tableName, "INSERT");
    }
    
    /**
	 * Builds a full select query for Magento REST API.
	 * 
	 * @param select - The {@link SqlSelect} object basis for the query.
	 * @param context - The query context containing the resource information.
	 * 
	 * @return The appropriate select query string.
	 * 
	 * @exception CacheException If an error occurs while building the select
	 * 							 query string.
	 */
    private String buildSelectFull(SqlSelect select, QueryContext context)
    	throws CacheException
    {
    	// Resets all per-query state before building.
    	isKeyQuery = false;
    	filterIndex = 0;
    	filters = new ArrayList<QueryParam>();
		String tableName = select.defaultTable.toLowerCase();

		//Check if group by was given, since Magento REST API does not support
		//this, throw an error
		checkGroupBy(context);
		
		//Check if having was given, since Magento REST API does not support
		//this, throw an error
		checkHaving(context);

		//Add order by filter to the query
		String orderBy = buildOrderClause(select, context, tableName);
		
		// orderBy has the form "direction:column", e.g. "asc:sku"; order and dir come before any
		// filters in the query string.
		if (!StringUtils.isNullOrEmpty(orderBy)) {
			String[] orderArray = StringUtils.split(orderBy, ":");
			filters.add(new QueryParam("order", orderArray[1]));
			filters.add(new QueryParam("dir", orderArray[0]));
		}
		
		if (select.whereClause != null) {
			// The key column must be known before filters are parsed, so that eq on it sets
			// isKeyQuery.
			findKeyColumn(context.columns);
			addFilterClauses(select.whereClause, context, "SELECT", tableName);
		}
		
		return composeUrlPath(tableName, "SELECT");
    }

    /**
     * Returns the order by query string from the given select query.
     * 
     * @param select - The select query to get the order by query string from.
     * @param context - The context to use to obtain the query string.
     * @param tableName - The name of the table the query is being executed on.
     * 
     * @return The order by query string if there is one, empty string
     * 		   otherwise.
     * 
     * @exception CacheException If an error occurs when attempting to obtain
     * 							 the order by query string.
     */
	private String buildOrderClause(SqlSelect select, QueryContext context,
			String tableName) throws CacheException
	{
		// The column comes from the registry's select, the direction from the given select.
		List<OrderItem> sortedColumns = context.registry.getSelect().orderByItems;
		
		if (sortedColumns.size() == 0) {
			return "";
		}
			
		if (sortedColumns.size() > 1) {
			throw ErrorMessages.createException(
					"500",
					"You can order only using one column",
					new Object[0]);
		}
		
		// With no order item on the given select, ascending is used.
		if (select.orderByItems.size() == 0) {
	    	return "asc:" + findColumnAttribute(sortedColumns.get(0).columnName, "other:outputname", context);
	    }
							
		Iterator<OrderItem> ascIt = select.orderByItems.iterator();
		if (ascIt.hasNext()) {
			OrderItem ascMod = ascIt.next();
			switch (ascMod.order) {
				case Asc:
					return "asc:"
						+ findColumnAttribute(
							sortedColumns.get(0).columnName,
							"other:outputname", context);
				// Any direction other than Asc maps to "dsc".
				default:
					return "dsc:"
						+ findColumnAttribute(
							sortedColumns.get(0).columnName,
							"other:outputname",
							context);
			}
		}
		
		return "";
	}
	
	/**
	 * Checks if there is a group by in the select query. If there is one, an
	 * exception is thrown since the Magento REST API does not support the
	 * group by clause.
	 * 
	 * @param context - The context to use to build the query.
	 * 
	 * @return An empty string if no group by is found.
	 * 
	 * @exception CacheException If a group by clause exists.
	 */
	private String checkGroupBy(QueryContext context) throws CacheException
	{
	    if (context.registry.getSelect().groupBy.size() > 0) {
	    	throw ErrorMessages.createException(
	    			"500",
	    			"This table does not support group by",
	    			new Object[0]);
	    }
	    
		return "";
	}
	
	/**
	 * Checks if there is a having clause in the select query. If there is one,
	 * an exception is thrown since the Magento REST API does not support
	 * the having clause.
	 * 
	 * @param context - The context to use to build the query.
	 * 
	 * @return An empty string if no having query string is found.
	 * 
	 * @exception CacheException If a having query string exists.
	 */
	private String checkHaving(QueryContext context) throws CacheException
	{
        if (context.registry.getSelect().havingClause != null) {
	    	throw ErrorMessages.createException(
	    			"500",
	    			"This table does not support having",
	    			new Object[0]);
        }
        
		return "";
	}

	/**
	 * Returns the value for the given comparison parameter.
	 * 
	 * @param comparison - The comparison object to parse to obtain the value.
	 * @param parameters - The list of parameters provided in the query
	 * 					   arguments.
	 * 
	 * @return The value of the comparison parameter.
	 */
	private String resolveValue(Comparison comparison, List<Parameter> parameters)
	{
		String value = "";
		
		// An unbound or null-valued parameter leaves the value as "".
		if (comparison.value.isParameter() && parameters != null) {
			Parameter parameter = ValueConverter.findParameter(
				parameters,
				comparison.value.text);
			
			if (parameter != null && parameter.value != null) {
				value = parameter.value + "";
			}
		} else if (comparison.function != null) {
			// A function is passed as its name followed by "()", e.g. "now()".
			value = comparison.function.name +"()";
		} else if (comparison.value instanceof ValueList) {
			ValueList list = (ValueList) comparison.value;
			// Items are joined with commas and no parentheses.
			for (int i = 0; i < list.size(); i++) {
				Parameter parameter = list.get(i).isParameter() ? ValueConverter.findParameter(parameters, list.get(i).text) : null;
				value += (i > 0 ? "," : "") + (parameter != null ? parameter.value : list.get(i).text);
			}
		} else {
			value = comparison.value.text;
		}
		
		return value;
	}

	/**
	 * Returns the output name for the given column. If one could not be found
	 * for the column, the column name directly will be used.
	 * 
	 * @param columnName - The column name to get the output name for.
	 * @param schemaName - The name of the schema the column is a part of.
	 * @param columnAttribute - The attribute to obtain the output name from.
	 * @param context - The context to use to get the output name from.
	 * 
	 * @return The column's output name or the column name if no output name
	 * 		   was found.
	 * 
	 * @exception CacheException If an error occurs while trying to find the
	 * 							 column attribute or output name.
	 */
	private String findOutputName(String columnName,
								  String schemaName,
								  String columnAttribute,
								  QueryContext context) throws CacheException
	{
		String outputName = findColumnAttribute(
				columnName,
				columnAttribute,
				context);
		
		// Lookup order: the column attribute, then the registry's field mapping, then the raw
		// column name.
		if (!StringUtils.isNullOrEmpty(outputName)) {
			return outputName;
		}
		
		outputName = ResourceRegistry.mapFieldName(
				ResourceRegistry.fromName(schemaName),
				columnName);

		if (!StringUtils.isNullOrEmpty(outputName)) {
			return outputName;
		} else {
			return columnName;
		}
	}

	/**
	 * Returns the appropriate column attribute for the given column.
	 * 
	 * @param columnName - The name of the column to get the attribute for.
	 * @param attribute - The attribute to obtain the value from.
	 * @param context - The context to use to get the column attribute.
	 * 
	 * @return The column's attribute or empty string if none was found.
	 * 
	 * @exception CacheException If an error occurs while trying to find the
	 * 							 column attribute.
	 */
	private String findColumnAttribute(String columnName,
									   String attribute,
									   QueryContext context) throws CacheException
	{
		// Names match ignoring case; the first match with a non-empty attribute wins, and "" means
		// none was found.
		for (int i = 0; i < context.columns.size(); i++) {
			if (StringUtils.equalsIgnoreCase(
					columnName,
					context.columns.get(i).getAttribute("columnname"))
					&& !StringUtils.isNullOrEmpty(
							context.columns.get(i).getAttribute(attribute))) {
				return context.columns.get(i).getAttribute(attribute);
			}
		}
		
		return "";
	}

	/**
	 * Retrieves the key column from the given list.
	 * 
	 * @param columns - The list of columns to search through.
	 * 
	 * @exception CacheException If an error occurs while trying to find the
	 * 							 key column.
	 */
	private void findKeyColumn(List<ColumnInfo> columns) throws CacheException
	{
		// If several columns are keys the last one wins; with none, the previous keyColumn stays.
		for (ColumnInfo column : columns) {
			if (StringUtils.toBoolean(column.getAttribute("iskey"), false)) {
				keyColumn = column.getAttribute("columnname");
			}
		}
	}
	
//----------------------------------------------------------------------------
//	Base Class Methods
//----------------------------------------------------------------------------
	
	/**
	 * Constructor
	 */
	public MagentoQueryBuilder()
	{
	}
    
    /**
	 * Returns a list of keywords for this query builder.
	 * 
	 * @return A list of keywords for this query builder.
	 */
	@Override
	public List<String> getKeywords() {
		List<String> keywords = super.getKeywords();
		keywords.addAll(List.of(KEYWORD_SELECT, KEYWORD_INSERT, KEYWORD_UPDATE, KEYWORD_DELETE, KEYWORD_ISKEY));
		return keywords;
	}
	
	/**
	 * Builds the query string for the given action.
	 * 
	 * @param action - Action to perform.
	 * @param context - The QueryContext for the query parameters.
	 * 
	 * @return The query string for the given keyword table and context.
	 * 
	 * @throws CacheException If an error occurs when building the query string.
	 */
	@Override
	public String buildQuery(String action, QueryContext context) throws CacheException {
		// An empty result means the action is not one of this builder's keywords.
		String query = buildKeywordQuery(action, context);
		
		if (query == null || query.length() <= 0) {
			query = super.buildQuery(action, context);
		}
		
		return query;
	}
}
