package ZalroRio;

import java.util.Hashtable;

public class RestApiClient
{
	public static final ThreadLocal<String>	apiBaseUrl	= ThreadLocal.withInitial(() -> "");
	public static final String		REST_PREFIX		= "/api/rest/";
	
	protected ColumnInfo		config			= null;
	protected ColumnInfo		connection		= null;
	protected ColumnInfo		query			= null;
	protected ConnectionContext	context			= null;
	
	protected void initialize(ConnectionContext p_context) throws CacheException
	{
		this.context = p_context;
		LanguageService languageService = (LanguageService) p_context.getService("language.service");
		this.connection = languageService.getSettings("_connection");
		this.query = languageService.getSettings("_query");
		
		if (this.config == null)
		{
			this.config = p_context.createSettings();
		}
		
		StringUtils.copyFields((Record) p_context.getProperties(), (Record) this.config, false);
		
		OAuthPropertyCopier.applyConnectionProperties(p_context, this.connection, this.config);
		RestApiClient.apiBaseUrl.set(this.config.get("BaseApiUrl") + RestApiClient.REST_PREFIX);
	}
	
	protected String encodeFormat(Boolean p_json, String p_format) throws CacheException
	{
		if (p_json)
		{
			return "/json";
		}
		else
		{
			return ResourceRegistry.getBasePath(ResourceRegistry.fromName(p_format));
		}
	}
	
	protected ColumnInfo[] fetchTable(String p_table) throws CacheException
	{
		this.config.set("query:table", p_table);
		this.config.set("sysresults", "TRUE");
		this.config.set("connectionobject", this.connection.get("connectionobject"));
		
		return this.context.execute(new ColumnsQuery(), this.config);
	}
	
	protected void addKeyColumns(ColumnInfo[] p_columns) throws CacheException
	{
		for (int i = 0; i < p_columns.length; i++)
		{
			Boolean isKey = StringUtils.toBoolean(p_columns[i].get("iskey"), false);
			String aggregate = p_columns[i].get("other:aggregate");
			
			if (!StringUtils.isEmpty(aggregate))
			{
				this.config.set("aggregatexpaths#", aggregate);
				this.config.set("aggregatenames#", p_columns[i].get("columnname"));
			}
			
			if (isKey)
			{
				this.config.set("primarykey", p_columns[i].get("other:outputname"));
			}
		}
	}
	
	protected String buildColumnDefinitions(String p_table) throws CacheException
	{
		ColumnInfo[] columns = this.fetchTable(p_table);
		
		JsonBuilder json = new JsonBuilder();
		json.setFormatted(false);
		for (int i = 0; i < columns.length; i++)
		{
			String columnValue = this.context.getInput(columns[i].get("columnname"));
			Boolean readOnly = StringUtils.toBoolean(columns[i].get("isreadonly"), false);
			
			if (!readOnly && !StringUtils.isEmpty(columnValue))
			{
				String outputName = columns[i].get("other:outputname");
				String dataType = columns[i].get("datatype");
				
				if (!StringUtils.isEmpty(columns[i].get("other:aggregate")))
				{
					if (!StringUtils.isEmpty(columns[i].get("other:internaltype")))
					{
						dataType = columns[i].get("other:internaltype");
					}
					else
					{
						dataType = "aggregate";
					}
				}
				
				if (!StringUtils.isEmpty(columns[i].get("other:xpath")))
				{
					outputName = columns[i].get("other:xpath");
				}
				
				int dataTypeCode = this.mapTypeCode(dataType);
				columnValue = this.convertValue(columnValue, dataType);
				
				json.add("/json/" + outputName.toLowerCase(), columnValue, dataTypeCode, false);
			}
		}
		
		return json.toString();
	}
	
	protected String convertValue(String p_value, String p_type) throws CacheException
	{
		if (!p_type.equals("aggregate"))
		{
			if (p_type.equals("boolean"))
			{
				p_value = (StringUtils.toBoolean(p_value, false)) ? "1" : "0";
			}
			else if ((!p_type.equals("decimal")) && (!p_type.equals("double")) && (!p_type.equals("integer")) && (!p_type.equals("long"))
					&& (!p_type.equals("datetime")) && (!p_type.equals("date")) && (p_type.equals("array")))
			{
				p_value = toJsonArray(p_value, ";");
			}
		}
		
		return p_value;
	}
	
	protected int mapTypeCode(String p_type)
	{
		int result = JsonValueType.STRING;
		
		if (p_type.equals("aggregate"))
		{
			result = JsonValueType.AGGREGATE;
		}
		else if (p_type.equals("array"))
		{
			result = JsonValueType.ARRAY;
		}
		else if (p_type.equals("boolean"))
		{
			result = JsonValueType.BOOLEAN;
		}
		else if ((p_type.equals("decimal")) || (p_type.equals("double")) || (p_type.equals("integer")) || (p_type.equals("long")))
		{
			result = JsonValueType.NUMBER;
		}
		else if ((p_type.equals("datetime")) || (p_type.equals("date")))
		{
			result = JsonValueType.STRING;
		}
		
		return result;
	}
	
	@SuppressWarnings ({ "unchecked", "rawtypes" })
	protected Hashtable mapColumnNames(String p_table, String p_source)
	{
		Hashtable mapping = new Hashtable();
		
		try
		{
			ColumnInfo[] columns = this.fetchTable(p_table);
			
			for (ColumnInfo column : columns)
			{
				String columnName = column.get("columnname");
				String key = "";
				
				if (!StringUtils.isEmpty(column.get(p_source)))
				{
					key = column.get(p_source);
					
					if (!StringUtils.equalsIgnoreCase(key, columnName))
					{
						mapping.put(key.toLowerCase(), columnName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// NOP - return what we have
		}
		
		return mapping;
	}
	
	public static String toJsonArray(String p_value, String p_delimitter)
	{
		String[] tokens = StringUtils.split(p_value, p_delimitter);
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < tokens.length; i++)
		{
			if (builder.length() > 0)
			{
				builder.append(",");
			}
			builder.append("\"").append(tokens[i]).append("\"");
		}
		
		builder.insert(0, "[");
		builder.append("]");
		return builder.toString();
	}
}
