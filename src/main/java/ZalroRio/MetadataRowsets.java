/*
 * Builds metadata rowsets for tables, views, foreign keys, columns, provider types, catalogs and
 * schemas, mostly as SimpleRowset objects whose field list comes from RowsetSchemas and whose rows
 * are Vectors filled in that field order. Each public entry point first resolves its
 * RestrictionValue array, reading a restriction by its name when it has one and by its position
 * otherwise. It then asks the MetadataConnection for table, view or per-table column listings and
 * turns each ColumnInfo into a row. Column rows and the TYPE_INFOS table share the private type
 * codes that mapTypeName returns. Failures inside the query steps are rethrown as
 * MetadataException code 20, and executeRowset instead runs a named statement through a
 * CacheQueryExecutor.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Every member is static, so the class holds no per-instance state. The shared state is the public
 * name strings and the private type tables, and no method here reassigns any of them.
 */
class MetadataRowsets {
   
	// tables rowset
	public static String TABLES_ROWSET = "sp_tables_rowset";
    public static String TABLE_NAME_PARAM = "@table_name";
    public static String TABLE_SCHEMA_PARAM = "@table_schema";
    public static String TABLE_TYPE_PARAM = "@table_type";
	
    // tables rowset2 - uses below string parameter names
	public static String TABLES_ROWSET2 = "sp_tables_rowset2";    
    /**
     * These hold the same text as the unsuffixed names above. getTables matches restrictions
     * against these _2 names, while getTablesByCatalog matches against TABLE_NAME_PARAM,
     * TABLE_SCHEMA_PARAM and TABLE_TYPE_PARAM.
     */
    public static String TABLE_SCHEMA_PARAM_2 = "@table_schema";
    public static String TABLE_TYPE_PARAM_2 = "@table_type";

    // foreign keys
	public static String FOREIGN_KEYS_ROWSET = "sp_foreign_keys_rowset";
    /**
     * getForeignKeysByPk matches named restrictions against these five names. PK_TABLE_NAME_PARAM
     * is also the name reported in the error that method throws when no primary-key table name is
     * given.
     */
    public static String PK_TABLE_NAME_PARAM = "@pk_table_name";
    public static String PK_TABLE_SCHEMA_PARAM = "@pk_table_schema";
    public static String FK_TABLE_NAME_PARAM = "@foreignkey_tab_name";
    public static String FK_TABLE_SCHEMA_PARAM = "@foreignkey_tab_schema";
    public static String FK_TABLE_CATALOG_PARAM = "@foreignkey_tab_catalog";


    
    // foreign keys by fkey restrictions - uses below string parameter names
	public static String FOREIGN_KEYS_ROWSET2 = "sp_foreign_keys_rowset2";
	public static String FOREIGN_KEYS_ROWSET_V2 = "sp_foreign_keys_rowset;2";
	/**
	 * getForeignKeysFiltered matches named restrictions against these, and FK_TABLE_NAME_PARAM_2
	 * is the name reported when its required foreign-key table restriction is missing.
	 */
	public static String FK_TABLE_NAME_PARAM_2 = "@foreignkey_tab_name";
    public static String FK_TABLE_SCHEMA_PARAM_2 = "@foreignkey_tab_schema";
    public static String PK_TABLE_NAME_PARAM_2 = "@pk_table_name";
    public static String PK_TABLE_SCHEMA_PARAM_2 = "@pk_table_schema";
    public static String PK_TABLE_CATALOG_PARAM = "@pk_table_catalog";
    
	public static String FOREIGN_KEYS_ROWSET3 = "sp_foreign_keys_rowset3";
	public static String FOREIGN_KEYS_ROWSET_V3 = "sp_foreign_keys_rowset;3";
	/**
	 * getAllForeignKeys matches named restrictions against these four names, using the catalog and
	 * schema variants only.
	 */
	public static String FK_TABLE_SCHEMA_PARAM_3 = "@foreignkey_tab_schema";	
    public static String FK_TABLE_CATALOG_PARAM_2 = "@foreignkey_tab_catalog";
    public static String PK_TABLE_SCHEMA_PARAM_3 = "@pk_table_schema";
    public static String PK_TABLE_CATALOG_PARAM_2 = "@pk_table_catalog";
    
    public static String CATALOGS_ROWSET2 = "sp_catalogs_rowset2";	
    
    public static String TABLES_INFO_90_ROWSET = "sp_tables_info_90_rowset";
    /**
     * getTablesInfo reports this name, together with TABLE_NAME_PARAM_2, in its
     * missing-restriction error.
     */
    public static String TABLES_INFO_90_ROWSET_64 = "sp_tables_info_90_rowset_64";
    /**
     * getTablesInfo matches against these three names. A restriction named TABLE_NAME_PARAM_2
     * fills that method's local variable called catalog.
     */
    public static String TABLE_NAME_PARAM_2 = "@table_name";
    public static String TABLE_SCHEMA_PARAM_4 = "@table_schema";
    public static String TABLE_TYPE_PARAM_3 = "@table_type";
    
    // indexes
    public static String INDEXES_100_ROWSET = "sp_indexes_100_rowset";
    public static String INDEXES_100_ROWSET2 = "sp_indexes_100_rowset2";

    // columns 100	
    public static String COLUMNS_100_ROWSET = "sp_columns_100_rowset";
    /**
     * getColumns100 requires a value for TABLE_NAME_PARAM_3. getColumnsForAllTables matches only
     * TABLE_SCHEMA_PARAM_5 and COLUMN_NAME_PARAM.
     */
    public static String TABLE_NAME_PARAM_3 = "@table_name";
    public static String TABLE_SCHEMA_PARAM_5 = "@table_schema";
    public static String COLUMN_NAME_PARAM = "@column_name";
    public static String COLUMNS_100_ROWSET2 = "sp_columns_100_rowset2";
    
    public static String TABLE_STATISTICS2_ROWSET = "sp_table_statistics2_rowset";

    public static String PROVIDER_TYPES_100_ROWSET = "sp_provider_types_100_rowset";    
    /**
     * getProviderTypes matches these names and parses their values as integers, with 0 meaning no
     * restriction.
     */
    public static String DATA_TYPE_PARAM = "@data_type";
    public static String BEST_MATCH_PARAM = "@best_match";

    public static String CHECK_CONSTRAINTS_ROWSET = "sp_check_constbytable_rowset";
    public static String TABLE_NAME_PARAM_4 = "@table_name";
    public static String TABLE_SCHEMA_PARAM_6 = "@table_schema";
    public static String CONSTRAINT_NAME_PARAM = "@constraint_name";
    public static String CONSTRAINT_SCHEMA_PARAM = "@constraint_schema";
    
    public static String RESET_CONNECTION_PROC = "sp_reset_connection";
    
    public static String GET_SCHEMA_LOCK_PROC = "sp_getschemalock";
    public static String RELEASE_SCHEMA_LOCK_PROC = "sp_releaseschemalock";
    
    public static String EXECUTE_SQL_PROC = "sp_executesql";
    public static String EXECUTE_SQL_PROC_V1 = "\"sp_executesql\";1";  

    /**
     * Private type codes. mapTypeName returns one of them, buildColumnRows writes it into the data
     * type position of each column row, and each TYPE_INFOS entry is built with one of them as its
     * second constructor argument.
     */
    private static int TYPE_STRING = 130;
    private static int TYPE_INT = 3;
    private static int TYPE_LONG = 20;
    private static int TYPE_BOOLEAN = 11;
    private static int TYPE_FLOAT = 4;
    private static int TYPE_DOUBLE = 5;
    /**
     * The decimal and numeric entries of TYPE_INFOS are both built with this one code.
     */
    private static int TYPE_DECIMAL = 131;
    /**
     * The date, smalldatetime, datetime2 and datetime entries all share this code, and mapTypeName
     * maps the names "date", "datetime" and "time" onto it.
     */
    private static int TYPE_DATETIME = 135;
   
    /**
     * These are the fixed precisions buildColumnRows writes for TYPE_INT and TYPE_LONG columns.
     * Decimal columns read their precision from the provider, and every other type gets a null
     * precision.
     */
    private static int INT_PRECISION = 10;
    private static int LONG_PRECISION = 19;
    /**
     * This value is written into the date-time position of every TYPE_DATETIME column row,
     * whatever the provider's own type name was.
     */
    private static int DATETIME_SCALE = 3;
    
    
    /**
     * these represent SQL_DATA_TYPE lookups used in the result set
     * to describe valid data type options for specific sql type
     */
    private static TypeInfo[] TYPE_INFOS = new TypeInfo[] {
    	// string values
    	new TypeInfo("nvarchar", TYPE_STRING, 4000, "N'", "'", "max length", 
    			1, 0, 4, -1, 0, 0, "nvarchar",
    			-1, -1, null, null, null, 
    			0, 1, 0),    	

        // integer values
    	new TypeInfo("int", TYPE_INT, 10, null, null, null, 
    			1, 0, 3, 0, 1, 1, "int",
    			-1, -1, null, null, null, 
    			0, 1, 1),

    	// long values
    	new TypeInfo("bigint", TYPE_LONG, 19, null, null, null, 
    			1, 0, 3, 0, 1, 1, "bigint",
    			-1, -1, null, null, null, 
    			0, 1, 1),    	
    	
    	// boolean values
    	new TypeInfo("bit", TYPE_BOOLEAN, 1, null, null, null, 
    			1, 0, 3, -1, 0, 0, "bit",
    			-1, -1, null, null, null, 
    			0, 1, 1),
    	    			    	
    	// float values
    	new TypeInfo("real", TYPE_FLOAT, 7, null, null, null, 
    			1, 0, 3, 0, 0, 0, "real",
    			-1, -1, null, null, null, 
    			0, 1, 1),
    	
    	// double values
    	new TypeInfo("float", TYPE_DOUBLE, 15, null, null, null, 
    			1, 0, 3, 0, 0, 0, "real",
    			-1, -1, null, null, null, 
    			0, 1, 1),    	

    	// decimal values
    	new TypeInfo("decimal", TYPE_DECIMAL, 38, null, null, "precision,scale", 
    			1, 0, 3, 0, 1, 1, "decimal",
    			0, 38, null, null, null, 
    			0, 0, 1),
    		
    	// numeric values
    	new TypeInfo("numeric", TYPE_DECIMAL, 38, null, null, "precision,scale", 
    			1, 0, 3, 0, 1, 1, "numeric",
    			0, 38, null, null, null, 
    			0, 1, 1),    	
       	// date values
        new TypeInfo("date", TYPE_DATETIME, 10, "'", "'", null, 
       			1, 0, 4, -1, 0, 0, "date",
        		-1, -1, null, null, null, 
            	0, 0, 1),        	
    	
        // smalldatetime values
        new TypeInfo("smalldatetime", TYPE_DATETIME, 16, "'", "'", null, 
       			1, 0, 4, -1, 0, 0, "smalldatetime",
        		-1, -1, null, null, null, 
            	0, 0, 1),        	    
            	
        // datetime2 values
        new TypeInfo("datetime2", TYPE_DATETIME, 27, "'", "'", "scale", 
        			1, 0, 4, -1, 0, 0, "datetime2",
           			0, 7, null, null, null, 
               		0, 1, 1),        	

       // datetime values
        new TypeInfo("datetime", TYPE_DATETIME, 23, "'", "'", null, 
      			1, 0, 4, -1, 0, 0, "datetime",
       			-1, -1, null, null, null, 
           		0, 0, 1)        	     		    	
    };		    	
    
    /**
     * tables and views, restricted by schema and type
     */
	public static Rowset getTables(MetadataConnection connection, RestrictionValue[] restrictions, 
			Date timestamp, ConnectionInfo info) throws MetadataException { 

        // A restriction with no name is read by position: index 0 is the schema and index 1 is the
        // type. Positions from 2 on are ignored.
        String schema = null;
        String type = null;		
        // A later restriction overwrites an earlier one for the same slot. For example, a
        // positional schema at index 0 followed by a named "@table_schema" at index 2 leaves the
        // named value. A null array throws NullPointerException here, before any try block, so it
        // is not wrapped as MetadataException.
        for (int i = 0; i < restrictions.length; i++) {
            String argName = restrictions[i].name;
            
            // A null or empty name marks the restriction as positional. Any other name that
            // matches neither constant is skipped without error.
            if (StringUtils.isNullOrEmpty(argName)) {
                if (i == 0) { schema = (String) restrictions[i].value; }
                else if (i == 1) { type = (String) restrictions[i].value; }
            } else {       	
                if (argName.equalsIgnoreCase(TABLE_SCHEMA_PARAM_2)) {
                    schema = (String) restrictions[i].value;
                } else if (argName.equalsIgnoreCase(TABLE_TYPE_PARAM_2)) {
                    type = (String) restrictions[i].value;
                }           	
            }            
        }
        
        // No name restriction is passed to buildTables (the null argument). info.catalog only
        // fills the catalog column of each row.
        return buildTables(connection, info.catalog, null, schema, type, timestamp);   
	}

	
    /**
     * tables and views, restricted by table name, schema and type
     */
	public static Rowset getTablesByCatalog(MetadataConnection connection, RestrictionValue[] restrictions, 
			Date timestamp, ConnectionInfo info) throws MetadataException {  
        // The positional order is catalog, then schema, then type at indexes 0 to 2. A value that
        // is not a String throws ClassCastException before the try in buildTables, so it is not
        // wrapped as MetadataException.
        String catalog = null;
        String schema = null;
        String type = null;		
        for (int i = 0; i < restrictions.length; i++) {
            String argName = restrictions[i].name;

            if (StringUtils.isNullOrEmpty(argName)) {
                if (i == 0) { catalog = (String) restrictions[i].value; }
                else if (i == 1) { schema = (String) restrictions[i].value; }
                else if (i == 2) { type = (String) restrictions[i].value; }
            } else {   	            
                // A restriction named TABLE_NAME_PARAM fills the variable called catalog.
                // buildTables passes that value as restrictedCatalog into getTableSchema and
                // getViewSchema.
                if (argName.equalsIgnoreCase(TABLE_NAME_PARAM)) 
                {
                    catalog = (String) restrictions[i].value;
                } 
                else if (argName.equalsIgnoreCase(TABLE_SCHEMA_PARAM)) {
                    schema = (String) restrictions[i].value;
                } else if (argName.equalsIgnoreCase(TABLE_TYPE_PARAM)) {
                    type = (String) restrictions[i].value;
                }       	
            }            
        }   
        // info.catalog is what each row reports as its catalog. The restriction value is only
        // handed to the connection lookups.
        return buildTables(connection, info.catalog, catalog, schema, type, timestamp);      
	}

	/**
	 * build the tables row set
	 */
	private static Rowset buildTables(MetadataConnection connection, String catalog, 
			String restrictedCatalog, String restrictedSchema, String restrictedType, 
			Date timestamp) throws MetadataException {
        try
        {   
        	// Rows are plain Vectors, so the order of the adds below is the only thing that ties
        	// each value to a field of this list.
        	Vector necessaryFields = RowsetSchemas.getFields(RowsetSchemas.TABLES, (RowsetOptions) null);
        	Vector rows = new Vector();
        	
         	Vector tables = null;
         	// A null type lists tables followed by views, and "table" or "view" in any case picks
         	// one source. Any other type leaves tables null, which yields an empty rowset rather
         	// than an error.
         	if (restrictedType == null) {
         		tables = toVector(connection.getTableSchema(restrictedCatalog));
         		// addAll goes into the new Vector that toVector made, so the collection the
         		// connection returned is left unchanged.
         		tables.addAll(toVector(connection.getViewSchema(restrictedCatalog))); 
         	} else if (restrictedType.equalsIgnoreCase("table")) {
         		tables = toVector(connection.getTableSchema(restrictedCatalog));
         	} else if (restrictedType.equalsIgnoreCase("view")) {
         		tables = toVector(connection.getViewSchema(restrictedCatalog));         		
         	}         	
         	
         	// iterate through and add to results
         	if (tables != null) {
	         	for (int i = 0; i < tables.size(); i++) {
	         		ColumnInfo info = (ColumnInfo)tables.get(i);
	         		
	         		Vector row = new Vector();        		            	
	             	// This is the connection's catalog from the caller, repeated on every row
	             	// rather than read per table.
	             	row.add(catalog);
	             	row.add(info.getValue(ColumnNames.SCHEMA_NAME));
	             	row.add(info.getValue(ColumnNames.NAME));
	             	row.add(info.getValue(ColumnNames.TYPE));
	             	row.add(null); // description is null
	             	row.add(null); // type id is null
	             	row.add(null); // type guid is null
	             	// The caller's timestamp is written on every row unchanged, and may be null.
	             	row.add(timestamp);
	             	row.add(null);
	             	rows.add(row);		
	      		}
         	}
        	return new SimpleRowset(necessaryFields, rows);       	
        }
        catch(Exception e)
        {
            // Any exception from the connection or from row building becomes MetadataException
            // code 20, carrying the text from ErrorCodeException.messageOf.
            throw new MetadataException(20, 
                    	ErrorCodeException.messageOf(e));
        }        	
	}
	
	/**
	 * foreign keys referencing the restricted primary key table
	 */
	public static Rowset getForeignKeysByPk(MetadataConnection connection, RestrictionValue[] restrictions, 
				ConnectionInfo info) throws MetadataException {
        // The positional order is primary-key table name, primary-key schema, foreign-key table
        // name, foreign-key schema, then foreign-key catalog at indexes 0 to 4.
        String pkTableName = null;
        String pkTableSchema = null;
        String fkTableName = null;
        String fkTableCatalog = null;
        String fkTableSchema = null;      
        for (int i = 0; i < restrictions.length; i++) {
            String argName = restrictions[i].name;
            
            if (StringUtils.isNullOrEmpty(argName))
            {
                if (i == 0)
                {
                    pkTableName = (String)restrictions[i].value;
                }
                else if (i == 1)
                {
                    pkTableSchema = (String)restrictions[i].value;
                }
                else if (i == 2)
                {
                    fkTableName = (String)restrictions[i].value;
                }
                else if (i == 3)
                {
                    fkTableSchema = (String)restrictions[i].value;
                }
                else if (i == 4)
                {
                    fkTableCatalog = (String)restrictions[i].value;
                }
            } else {
            	// Named restrictions are matched case-insensitively against the FK_ and PK_ names.
            	// An unmatched name is skipped.
            	if (argName.equalsIgnoreCase(FK_TABLE_NAME_PARAM))
            	{
            		fkTableName = (String)restrictions[i].value;
            	} else if (argName.equalsIgnoreCase(FK_TABLE_SCHEMA_PARAM)) {
            		fkTableSchema = (String)restrictions[i].value;
            	} else if (argName.equalsIgnoreCase(FK_TABLE_CATALOG_PARAM)) {
            		fkTableCatalog = (String)restrictions[i].value;            		
            	} else if (argName.equalsIgnoreCase(PK_TABLE_SCHEMA_PARAM)) {
            		pkTableSchema = (String)restrictions[i].value;            		
            	} else if (argName.equalsIgnoreCase(PK_TABLE_NAME_PARAM)) {
            		pkTableName = (String)restrictions[i].value;            		
            	}
            }
        }
        
        // pk table name must be a restriction for this query
        if (StringUtils.isNullOrEmpty(pkTableName)) 
        {
            // This check runs before any connection call, so a missing primary-key table name
            // costs no lookups.
            throw new MetadataException(20, 
            		MessageFormatter.missingRestriction(FOREIGN_KEYS_ROWSET, PK_TABLE_NAME_PARAM));
        }      
        
        try
        {   
        	Vector necessaryFields =
        		RowsetSchemas.getFields(RowsetSchemas.FOREIGN_KEYS, (RowsetOptions) null);
        	Vector rows = new Vector();

        	//first get our Tables - restricted by the fk table name
        	Vector tables = toVector(connection.getTableSchema(fkTableName));
        	
        	// iterate each and get foreign keys
        	for (int i = 0; i < tables.size(); i++)
        	{
        		// Each listed table's NAME value drives one getAdoNetSchema call, so the work
        		// grows with the number of tables returned for fkTableName.
        		ColumnInfo tableInfo = (ColumnInfo)tables.get(i);
        		Vector columns = toVector(connection.getAdoNetSchema(
        				tableInfo.getValue(ColumnNames.NAME)));
       
        		/*
        		 * the provider describes referenced keys with the fields
        		 * ReferencedTableName and ReferencedColumnName
        		 */        		
        		
        		for (int j = 0; j < columns.size(); j++) {
        				
        				ColumnInfo column = (ColumnInfo)columns.get(j);
        				// Column properties are read by literal keys. If IsForeignKey were null,
        				// equalsIgnoreCase would throw NullPointerException, and the catch below
        				// would turn it into code 20.
        				String isForeign = column.getValue("IsForeignKey");
        				// Only the text "true" counts as a foreign key, in any case. Any other
        				// text skips the column.
        				if (isForeign.equalsIgnoreCase("true")) {
        					
                    		Vector row = new Vector();        		            	
                         	// The row is started before the referenced-table check. When that
                         	// check fails, the continue drops the partly built row, so nothing is
                         	// added for that column.
                         	row.add(info.catalog);				// pk catalog     
                         	// The foreign-key column's own BASE_SCHEMA_NAME is also used as the
                         	// primary-key schema.
                         	row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
                         	
                         	// only keys referencing the restricted pk table
                         	String refTableName = column.getValue("ReferencedTableName");
                         	// The comparison ignores case, so pkTableName "Orders" keeps a column
                         	// whose ReferencedTableName is "ORDERS".
                         	if (!refTableName.equalsIgnoreCase(pkTableName)) { continue; }
                         	
                         	row.add(refTableName);          // pk table
                         	row.add(column.getValue("ReferencedColumnName"));

                         	// These two unfilled positions on the primary-key side stay null.
                         	row.add(null);
                         	row.add(null);
                         
                         	// The foreign-key side repeats info.catalog and the same schema, then
                         	// adds the column's own table and column names.
                         	row.add(info.catalog);
                         	row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
                         	row.add(column.getValue(ColumnNames.BASE_TABLE_NAME));
                         	row.add(column.getValue(ColumnNames.BASE_COLUMN_NAME));
                         	row.add(null);
                         	row.add(null);
                         	
                         	// key order should always be one
                         	row.add(Integer.valueOf(1));		// always 1

                         	// These two fixed "NO ACTION" values are written for every key and are
                         	// not read from the provider.
                         	row.add("NO ACTION");			
                         	row.add("NO ACTION");  
                         	
                         	/*
                         	 * now create some names
                         	 */		
                         	String primaryKeyName = "PK_" + column.getValue("ReferencedTableName") + "_" + 
                         		column.getValue("ReferencedColumnName");
                         	// Key names are built from the column's values, not read. For example,
                         	// column CustId in Orders referencing Customers.Id gives
                         	// PK_Customers_Id and FK_Orders_Customers_CustId.
                         	String foreignKeyName = "FK_" + column.getValue(ColumnNames.BASE_TABLE_NAME) + "_" + 
                         		column.getValue("ReferencedTableName") + "_" + column.getValue(ColumnNames.BASE_COLUMN_NAME);
                         	
                         	row.add(primaryKeyName);
                         	row.add(foreignKeyName);
                         	
                         	// A fixed value 3 fills the last position of every foreign-key row.
                         	row.add(Integer.valueOf(3));
                         	
                         	rows.add(row);
        				}
        			}
        		}
        	
        	
        		// A key spanning several columns yields one row per column, and each of those rows
        		// carries the same fixed 1.
        		return new SimpleRowset(necessaryFields, rows);
      		}	
        catch(Exception e)
        {
            throw new MetadataException(20, 
                    	ErrorCodeException.messageOf(e));
        }        	
		
	}
	
	/**
	 * foreign keys of the restricted fk table
	 */
	public static Rowset getForeignKeysFiltered(MetadataConnection connection, RestrictionValue[] restrictions,
			ConnectionInfo info) throws MetadataException {
        // The positional order is foreign-key table name, foreign-key schema, primary-key table
        // name, primary-key schema, then primary-key catalog at indexes 0 to 4.
        String fkTableName = null;
        String fkTableSchema = null;
        String pkTableName = null;
        String pkTableSchema = null;
        String pkTableCatalog = null;
        
        for (int i = 0; i < restrictions.length; i++) {
            String argName = restrictions[i].name;
 
            if (StringUtils.isNullOrEmpty(argName))
            {
                if (i == 0)
                {
                	fkTableName = (String)restrictions[i].value;
                }
                else if (i == 1)
                {
                	fkTableSchema = (String)restrictions[i].value;
                }
                else if (i == 2)
                {
                    pkTableName = (String)restrictions[i].value;
                }
                else if (i == 3)
                {
                   pkTableSchema = (String)restrictions[i].value;
                }
                else if (i == 4)
                {
                    pkTableCatalog = (String)restrictions[i].value;
                }                
            } else {
            	// These are the _2 name constants. Their text is the same as the names
            	// getForeignKeysByPk uses, but the positional order differs.
            	if (argName.equalsIgnoreCase(FK_TABLE_NAME_PARAM_2))
            	{
            		fkTableName = (String)restrictions[i].value;
            	} else if (argName.equalsIgnoreCase(FK_TABLE_SCHEMA_PARAM_2)) {
            		fkTableSchema = (String)restrictions[i].value;
            	} else if (argName.equalsIgnoreCase(PK_TABLE_NAME_PARAM_2)) {
            		pkTableName = (String)restrictions[i].value;            		
            	} else if (argName.equalsIgnoreCase(PK_TABLE_SCHEMA_PARAM_2)) {
            		pkTableSchema = (String)restrictions[i].value;            		
            	} else if (argName.equalsIgnoreCase(PK_TABLE_CATALOG_PARAM)) {
            		pkTableCatalog = (String)restrictions[i].value;
            	}            	
            }
        }
        
        // fk table name must be a restriction for this query
        if (StringUtils.isNullOrEmpty(fkTableName)) 
        {
            // The method fails fast with the FOREIGN_KEYS_ROWSET2 name before touching the
            // connection.
            throw new MetadataException(20, 
            		MessageFormatter.missingRestriction(FOREIGN_KEYS_ROWSET2, FK_TABLE_NAME_PARAM_2));
        }             	

        try
        {  
        	Vector necessaryFields =
        		RowsetSchemas.getFields(RowsetSchemas.FOREIGN_KEYS, (RowsetOptions) null);        
        	Vector rows = new Vector();        	    	       	
        	// The named table's columns are read directly, without first listing tables as
        	// getForeignKeysByPk does.
        	Vector columns = toVector(connection.getAdoNetSchema(fkTableName));
        	
        	for (int j = 0; j < columns.size(); j++) {            			    			
        			ColumnInfo column = (ColumnInfo)columns.get(j);
        			String isForeign = column.getValue("IsForeignKey");
        			if (isForeign.equalsIgnoreCase("true")) {
        				
                		// The whole row is built before the optional primary-key filter below
                		// decides whether it is kept.
                		Vector row = new Vector();        		            	
                     	row.add(info.catalog); 				// pk info
                     	row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
                     	row.add(column.getValue("ReferencedTableName"));
                     	row.add(column.getValue("ReferencedColumnName"));
                     	row.add(null);
                     	row.add(null);
                     	row.add(info.catalog);						// fk info
                     	row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
                     	row.add(column.getValue(ColumnNames.BASE_TABLE_NAME));
                     	row.add(column.getValue(ColumnNames.BASE_COLUMN_NAME));
                     	row.add(null);
                     	row.add(null);
                     	
                     	// key order should always be one
                     	row.add(Integer.valueOf(1));		// always 1

                     	row.add("NO ACTION");			
                     	row.add("NO ACTION");  
                     	
						// construct some names for foreign keys
						String primaryKeyName = "PK_" + 
							column.getValue("ReferencedTableName") + "_" + column.getValue("ReferencedColumnName");
						// Names follow the same pattern as in getForeignKeysByPk, so for the same
						// column both methods produce identical PK_ and FK_ names.
						String foreignKeyName = "FK_" + column.getValue(ColumnNames.BASE_TABLE_NAME) + "_" + 
							column.getValue("ReferencedTableName") + "_" + column.getValue(ColumnNames.BASE_COLUMN_NAME);
						
						row.add(primaryKeyName);
						row.add(foreignKeyName);
						
						row.add(Integer.valueOf(3)); 
                     	
                     	// filter on the referenced table only when a pk table name is given
						String refTableName = column.getValue("ReferencedTableName");
						// With pkTableName "dept", a column referencing "Dept" is kept and one
						// referencing "Emp" is dropped. With no name given, every foreign-key
						// column is kept.
						if (StringUtils.isNullOrEmpty(pkTableName)) 
						{
							rows.add(row);
						} else 
						{
							// A null ReferencedTableName at this point throws
							// NullPointerException, which the catch turns into code 20.
							if (refTableName.equalsIgnoreCase(pkTableName))
								rows.add(row);							
						}

        			}              		        		
          		}       		                   	
        	return new SimpleRowset(necessaryFields, rows);
      		}	
        catch(Exception e)
        {
            throw new MetadataException(20, 
                    	ErrorCodeException.messageOf(e));
        }        	
	}
	
	/**
	 * foreign keys of all tables
	 */
	public static Rowset getAllForeignKeys(MetadataConnection connection, RestrictionValue[] restrictions,
			ConnectionInfo info) throws MetadataException {
        // The positional order is foreign-key catalog, foreign-key schema, primary-key catalog,
        // then primary-key schema. Index 4 and later are ignored.
        String fkTableCatalog = null;
        String fkTableSchema = null;
        String pkTableCatalog = null;
        String pkTableSchema = null;
        
        for (int i = 0; i < restrictions.length; i++) {
            String argName = restrictions[i].name;

            if (StringUtils.isNullOrEmpty(argName))
            {            
                if (i == 0)
                {
                	fkTableCatalog = (String)restrictions[i].value;
                }
                else if (i == 1)
                {
                	fkTableSchema = (String)restrictions[i].value;
                }
                else if (i == 2)
                {
                    pkTableCatalog = (String)restrictions[i].value;
                }
                else if (i == 3)
                {
                   pkTableSchema = (String)restrictions[i].value;
                }    
            } else {
	           	if (argName.equalsIgnoreCase(FK_TABLE_CATALOG_PARAM_2))
	        	{
	        		fkTableCatalog = (String)restrictions[i].value;
	        	} else if (argName.equalsIgnoreCase(FK_TABLE_SCHEMA_PARAM_3)) {
	        		fkTableSchema = (String)restrictions[i].value;
	        	} else if (argName.equalsIgnoreCase(PK_TABLE_CATALOG_PARAM_2)) {
	        		pkTableCatalog = (String)restrictions[i].value;            		
	        	} else if (argName.equalsIgnoreCase(PK_TABLE_SCHEMA_PARAM_3)) {
	        		pkTableSchema = (String)restrictions[i].value;            		
	        	}
            }
        }
        // catalogs and schemas are read but not applied
		try
		{  
			Vector necessaryFields =
				RowsetSchemas.getFields(RowsetSchemas.FOREIGN_KEYS, (RowsetOptions) null);        
			Vector rows = new Vector();        	    	       	
			// getTableSchema(null) is called without a name restriction. Each listed table's NAME
			// then drives one getAdoNetSchema call.
			Vector tables = toVector(connection.getTableSchema(null));
			
			for (int i = 0; i < tables.size(); i++)
			{
				Vector columns = toVector(connection.getAdoNetSchema(
						((ColumnInfo)tables.get(i)).getValue(ColumnNames.NAME)));
			
				for (int j = 0; j < columns.size(); j++) {            			    			
					ColumnInfo column = (ColumnInfo)columns.get(j);
					String isForeign = column.getValue("IsForeignKey");
					if (isForeign.equalsIgnoreCase("true")) {
						
						Vector row = new Vector();        		            	
						// The row layout, fixed values and name building match the other two
						// foreign-key methods field for field.
						row.add(info.catalog); 				// pk info
						row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
						row.add(column.getValue("ReferencedTableName"));
						row.add(column.getValue("ReferencedColumnName"));
						row.add(null);
						row.add(null);
						row.add(info.catalog);						// fk info
						row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
						row.add(column.getValue(ColumnNames.BASE_TABLE_NAME));
						row.add(column.getValue(ColumnNames.BASE_COLUMN_NAME));
						row.add(null);
						row.add(null);
					    	
						// key order should always be one
						row.add(Integer.valueOf(1));		// always 1
								
						row.add("NO ACTION");			
						row.add("NO ACTION");  
						           			    	
						// construct some names for foreign keys
						String primaryKeyName = "PK_" + 
						column.getValue("ReferencedTableName") + "_" + column.getValue("ReferencedColumnName");
						String foreignKeyName = "FK_" + column.getValue(ColumnNames.BASE_TABLE_NAME) + "_" + 
						column.getValue("ReferencedTableName") + "_" + column.getValue(ColumnNames.BASE_COLUMN_NAME);
						    	
						row.add(primaryKeyName);
						row.add(foreignKeyName);
						   	
						row.add(Integer.valueOf(3)); 
						// Unlike the other foreign-key methods, every foreign-key column of every
						// listed table is added, with no referenced-table check.
						rows.add(row);            				    
					}              		        		
				}
			}
			
			return new SimpleRowset(necessaryFields, rows);
      		}	
        catch(Exception e)
        {
            throw new MetadataException(20, 
                    	ErrorCodeException.messageOf(e));
        }         	
	}
	
	/**
	 * catalog and schema subsystem emulation
	 */		
	public static Rowset getCatalogs() throws MetadataException {
        // Only the CATALOGS field list is produced, with no rows and no connection call.
        Vector necessaryFields =
    		RowsetSchemas.getFields(RowsetSchemas.CATALOGS, (RowsetOptions) null);
        Vector rows = new Vector();        
	
        // leave as empty rowset on purpose
        
        return new SimpleRowset(necessaryFields, rows);
	}
	
	/**
	 * This returns the SCHEMAS field list with no rows. getSchemasWithDefault is the variant that
	 * reports one schema.
	 */
	public static Rowset getSchemas() throws MetadataException {
        Vector necessaryFields =
    		RowsetSchemas.getFields(RowsetSchemas.SCHEMAS, (RowsetOptions) null);
        Vector rows = new Vector();        
	
        // leave as empty rowset
        
        return new SimpleRowset(necessaryFields, rows);		
	}
	
	/**
	 * This adds one fixed row to the SCHEMAS field list without consulting any connection.
	 */
	public static Rowset getSchemasWithDefault() throws MetadataException {
        Vector necessaryFields =
    		RowsetSchemas.getFields(RowsetSchemas.SCHEMAS, (RowsetOptions) null);
        Vector rows = new Vector();         

        // inject the default schema
        Vector row = new Vector();    
        // The two values "Y" and "dbo" are placed in the first two SCHEMAS positions, in that
        // order.
        row.add("Y");
        row.add("dbo");
        rows.add(row);

        return new SimpleRowset(necessaryFields, rows);		        	        	
	}

	
	/**
	 * given a list of catalog entries it will generate appropriate rowset in
	 * column order 
	 */
	public static Rowset getCatalogEntries(CatalogEntry[] entries) throws MetadataException {
        Vector necessaryFields =
    		RowsetSchemas.getFields(RowsetSchemas.CATALOG_ENTRIES, (RowsetOptions) null);
        Vector rows = new Vector(); 
        
        // One row is made per entry, in array order, holding the entry's name and a null second
        // value. An empty array gives an empty rowset, and a null array throws
        // NullPointerException without wrapping.
        for (int i = 0; i < entries.length; i++) 
        {
        	Vector row = new Vector();
        	row.add(entries[i].name);
        	row.add(null);
        	rows.add(row);
        }

        return new SimpleRowset(necessaryFields, rows);		        	        	
	}


	/**
	 * builds set of tables and views
	 */
	public static Rowset getTablesInfo(MetadataConnection connection, 
			RestrictionValue[] restrictions, ConnectionInfo info, boolean isUnicode) 
			throws MetadataException {
        // Unlike buildTables, this method builds its field list before parsing restrictions and
        // requires a table name restriction.
        Vector necessaryFields = RowsetSchemas.getFields(RowsetSchemas.TABLES_INFO, (RowsetOptions) null);
        Vector rows = new Vector();             
        
        // The positional order is table name (kept in catalog), schema, then type at indexes 0 to
        // 2.
        String catalog = null;
        String schema = null;
        String type = null;		
        for (int i = 0; i < restrictions.length; i++) {
            String argName = restrictions[i].name;
    
            if (StringUtils.isNullOrEmpty(argName)) {
                if (i == 0) { catalog = (String) restrictions[i].value; }
                else if (i == 1) { schema = (String) restrictions[i].value; }
                else if (i == 2) { type = (String) restrictions[i].value; }
            } else {   	            
                if (argName.equalsIgnoreCase(TABLE_NAME_PARAM_2)) 
                {
                    catalog = (String) restrictions[i].value;
                } 
                else if (argName.equalsIgnoreCase(TABLE_SCHEMA_PARAM_4)) {
                    schema = (String) restrictions[i].value;
                } else if (argName.equalsIgnoreCase(TABLE_TYPE_PARAM_3)) {
                    type = (String) restrictions[i].value;
                } 
            }            
        }      
        
        // table name restriction is required
        if (StringUtils.isNullOrEmpty(catalog)) 
        {
            // The error names TABLES_INFO_90_ROWSET_64 and TABLE_NAME_PARAM_2. It is thrown before
            // the try, so no lookup runs.
            throw new MetadataException(20, 
            		MessageFormatter.missingRestriction(TABLES_INFO_90_ROWSET_64, TABLE_NAME_PARAM_2));
        }
    
        try
        {   
         	Vector tables = null;
         	// The type rules are the same as in buildTables: null gives tables then views, "table"
         	// or "view" picks one, and anything else leaves the rowset empty.
         	if (type == null) {
         		tables = toVector(connection.getTableSchema(catalog));
         		tables.addAll(toVector(connection.getViewSchema(catalog))); 
         	} else if (type.equalsIgnoreCase("table")) {
         		tables = toVector(connection.getTableSchema(catalog));
         	} else if (type.equalsIgnoreCase("view")) {
         		tables = toVector(connection.getViewSchema(catalog));         		
         	}         	
         	
         	// iterate through and add default values here
         	if (tables != null) {
	         	for (int i = 0; i < tables.size(); i++) {
	         		ColumnInfo table = (ColumnInfo)tables.get(i);
	                     		
	         		Vector row = new Vector();        		            	
	         		// info.catalog fills the first position of every row, not the table-name
	         		// restriction.
	         		row.add(info.catalog);                       // 1 catalog
	         		row.add(table.getValue(ColumnNames.SCHEMA_NAME));       // 2 schema
	         		row.add(table.getValue(ColumnNames.NAME));         // 3 name
	         		row.add(table.getValue(ColumnNames.TYPE)); // 4 table type
	         		row.add(null);                             // 5 guid
	         		row.add(Integer.valueOf(1));                        // 6 type id
	
	         		// The seventh position is a fixed 1, the same value as the type id before it.
	         		row.add(Integer.valueOf(1));
	         		
	         		// some expected types handling
	         		if (isUnicode) {
	         			// isUnicode picks 21 and 8 for the next two positions, and false picks 19
	         			// and 4. These values are fixed and not read from the table.
	         			row.add(Integer.valueOf(21));
	         			row.add(Integer.valueOf(8));	         			
	         		} else {
	        			row.add(Integer.valueOf(19));	         			
	        			row.add(Integer.valueOf(4));	         			
	         		}			
	         		// Three zeros, then two nulls, then a final zero complete each row. None of
	         		// them depend on the table.
	         		row.add(Integer.valueOf(0));
	         		row.add(Integer.valueOf(0));	         			
	         		row.add(Integer.valueOf(0));	  
	         			
	         		row.add(null);
	         		row.add(null);
	         		row.add(Integer.valueOf(0));
		             			
	         		rows.add(row);		
	         	}         		
         	}
        }
        catch(Exception e)
        {
            // Connection failures inside the try become code 20. The missing-restriction error
            // above is thrown outside this catch, so it is not rewrapped.
            throw new MetadataException(20, 
                    	ErrorCodeException.messageOf(e));
        }     

        // The rowset is built after the try, so it is only reached when the lookups succeed.
        return new SimpleRowset(necessaryFields, rows);  
	}
	
	/**
	 * Only the EMPTY_ROWSET field list is produced, with no rows.
	 */
	public static Rowset getEmptyRowset() throws MetadataException {
        Vector necessaryFields =
    		RowsetSchemas.getFields(RowsetSchemas.EMPTY_ROWSET, (RowsetOptions) null);
        Vector rows = new Vector();        
	
        // leave as empty rowset on purpose
        
        return new SimpleRowset(necessaryFields, rows);
	}

	/**
	 * gets columns for indicated table
	 */
	public static Rowset getColumns100(MetadataConnection connection, ColumnSource source, 
			RestrictionValue[] restrictions, ConnectionInfo info) throws MetadataException {   
		// The field list is built before restrictions are parsed, so a failure in RowsetSchemas
		// surfaces before any restriction error.
		Vector necessaryFields = RowsetSchemas.getFields(
				RowsetSchemas.COLUMNS, (RowsetOptions) null);
		Vector rows = new Vector();
		
		// The positional order is table name, schema, then column name at indexes 0 to 2.
		String tableSchema = null;
		String tableName = null;
		String columnName = null;
		for (int i = 0; i < restrictions.length; i++) {
			String argName = restrictions[i].name;

			if (StringUtils.isNullOrEmpty(argName)) {
				if (i == 0) {
					tableName = (String) restrictions[i].value;
				}
				else if (i == 1) {
					tableSchema = (String) restrictions[i].value;
				}
				else if (i == 2) {
					columnName = (String) restrictions[i].value;
				}
			} else {
				if (argName.equalsIgnoreCase(TABLE_NAME_PARAM_3)) {
					tableName = (String) restrictions[i].value;
				} else if (argName.equalsIgnoreCase(TABLE_SCHEMA_PARAM_5)) {
					tableSchema = (String) restrictions[i].value;
				} else if (argName.equalsIgnoreCase(COLUMN_NAME_PARAM)) {
					columnName = (String) restrictions[i].value;
				}
			}
		}
		
		// table name restriction is still required
		if (StringUtils.isNullOrEmpty(tableName)) 
		{
			// A missing table name is reported with COLUMNS_100_ROWSET and TABLE_NAME_PARAM_3
			// before any lookup runs.
			throw new MetadataException(20, 
					MessageFormatter.missingRestriction(COLUMNS_100_ROWSET, TABLE_NAME_PARAM_3));
		}               

		try
		{
			// The rows Vector made above is replaced by buildColumnRows' own Vector, with one row
			// per column of tableName.
			rows = buildColumnRows(tableName, info.catalog, connection, source);				
		}
		catch(Exception e)
		{
			throw new MetadataException(20, 
					ErrorCodeException.messageOf(e));
		}
		
		return new SimpleRowset(necessaryFields, rows);
	}

	/**
	 * gets columns for all tables
	 */
	public static Rowset getColumnsForAllTables(MetadataConnection connection, ColumnSource source, 
			RestrictionValue[] restrictions, ConnectionInfo info) throws MetadataException {   
		Vector necessaryFields = RowsetSchemas.getFields(
				RowsetSchemas.COLUMNS, (RowsetOptions) null);
		Vector rows = new Vector();
		
		// The positional order here is schema at index 0 and column name at index 1, because this
		// method takes no table name.
		String tableSchema = null;
		String columnName = null;
		for (int i = 0; i < restrictions.length; i++) {
			String argName = restrictions[i].name;

			if (StringUtils.isNullOrEmpty(argName)) {
				if (i == 0) {
					tableSchema = (String) restrictions[i].value;
				}
				else if (i == 1) {
					columnName = (String) restrictions[i].value;
				}
			} else {
				if (argName.equalsIgnoreCase(TABLE_SCHEMA_PARAM_5)) {
					tableSchema = (String) restrictions[i].value;
				} else if (argName.equalsIgnoreCase(COLUMN_NAME_PARAM)) {
					columnName = (String) restrictions[i].value;
				}
			}
		}
	       
		try
		{
			// Each listed table's BASE_TABLE_NAME, not the NAME the foreign-key methods use, names
			// the table for buildColumnRows. Rows build up in table-listing order.
			Vector tables = toVector(connection.getTableSchema(null));
			for (int i = 0; i < tables.size(); i++)
			{
				rows.addAll(buildColumnRows(((ColumnInfo)tables.get(i)).getValue(ColumnNames.BASE_TABLE_NAME), 
						info.catalog, connection, source));
			}
		}
		catch(Exception e)
		{
			// A failure on any one table discards the rows gathered so far and throws code 20.
			throw new MetadataException(20, 
					ErrorCodeException.messageOf(e));
		}
		
		return new SimpleRowset(necessaryFields, rows);
	}
	
	/**
	 * executes the statement named by the first restriction, passing the
	 * restrictions from the third on as parameters; without any restriction
	 * an empty rowset is returned
	 */
	public static Rowset executeRowset(MetadataConnection connection, 
			RestrictionValue[] restrictions, long lcid) throws MetadataException {
		// Null or empty restrictions return a rowset with no fields and no rows, and the
		// connection is never touched.
		if (restrictions == null || restrictions.length < 1) {
			// no name given, return empty rowset
			return new SimpleRowset(new Vector(), new Vector());
		}
		
		try
		{
			// Restriction 0's value is parsed as a statement name. A non-String value throws
			// ClassCastException inside the try and becomes code 20.
			NameUtils name = NameUtils.parse((String) restrictions[0].value);
			if (name.statement != null) {
				// quote the name with the provider's identifier quotes if it has them
				String openQuote = Settings.current.getString("IdentifierOpenQuote");
				String closeQuote = Settings.current.getString("IdentifierCloseQuote");
				String quotedName;
				// Quoting is applied only when both quotes are non-empty. The Replacement uses the
				// format openQuote + "%s" + closeQuote, for example "[%s]" when the quotes are "["
				// and "]".
				if (!StringUtils.isNullOrEmpty(openQuote) && !StringUtils.isNullOrEmpty(closeQuote)) {
					quotedName = name.statement.buildSql(new Replacement(openQuote + "%s" + closeQuote, "@"));
				} else {
					quotedName = name.statement.toSql();
				}
				// The quoted SQL is parsed again, so that name carries the quoted form into the
				// builder and the executor.
				name = NameUtils.parse(quotedName);
			}
			
			List<Parameter> parameters = new ArrayList<Parameter>();
			// Parameters start at index 2, and each keeps its restriction's name and raw value. A
			// one- or two-element array therefore runs with no parameters.
			if (restrictions.length >= 2) {
				String sqlText = (String) restrictions[1].value;
				
				for (int i = 2; i < restrictions.length; i++) {
					String key = restrictions[i].name;
					Object value = restrictions[i].value;
					parameters.add(new Parameter(key, value));
				}
			}		
			
			// The builder gets the connection, mode 1 and the parsed name. It is then set as the
			// executor's cache, and the executor's mode is copied from it so both agree.
			StatementBuilder builder = new StatementBuilder();
			builder.setConnection(connection);       

			builder.setMode(1);
			builder.setStatement(name);
			CacheQueryExecutor executor = new CacheQueryExecutor(connection);
			executor.cache = builder;
			// The executor runs with command type 0 and the parameter list built above.
			executor.commandType = 0;
			executor.mode = builder.getMode();	
			executor.setParameters(parameters);
			QueryResult result = executor.execute(name);
			// The result is wrapped together with the parsed statement and the caller's lcid
			// instead of a RowsetSchemas field list.
			return new ResultRowset(name.statement, result, lcid);
		}
		catch(Exception e)
		{
		   // Failures in parsing, quoting or executing all become MetadataException code 20.
		   throw new MetadataException(20, 
		            ErrorCodeException.messageOf(e));
		}		
	}	
     
	/**
	 * columns for a specific table
	 */
	private static Vector buildColumnRows(String tableName, String catalog, MetadataConnection connection, 
			ColumnSource source) throws Exception {
		// Each ColumnInfo from getAdoNetSchema becomes one row in COLUMNS field order. Every add
		// below is positional, so inserting or removing one shifts every later field.
		Vector rows = new Vector();
		
		Vector columns = toVector(connection.getAdoNetSchema(tableName));
		
		
		for (int j = 0; j < columns.size(); j++) {
			
			ColumnInfo column = (ColumnInfo)columns.get(j);
			
			// create new column row
			Vector row = new Vector();
			
			// catalog, schema, table, column name
			row.add(catalog);
			// Schema, table and column names come from the BASE_ properties of the column, while
			// catalog is the caller's value.
			row.add(column.getValue(ColumnNames.BASE_SCHEMA_NAME));
			row.add(column.getValue(ColumnNames.BASE_TABLE_NAME));
			row.add(column.getValue(ColumnNames.BASE_COLUMN_NAME));
			
			// These two positions between the column name and the ordinal stay null.
			row.add(null);
			row.add(null);
			
			// ordinal
			row.add(column.getValue(ColumnNames.ORDINAL));
			
			// column has no default
			row.add(Integer.valueOf(0));
			
			// This position after the fixed 0 default flag stays null.
			row.add(null);
			
			// flags
			boolean isNullable = StringUtils.toBoolean(column.getValue(ColumnNames.ALLOWS_NULL), false);
			// Both flags are parsed with StringUtils.toBoolean, passing false as the default
			// value.
			boolean isAutoGenerated = StringUtils.toBoolean(column.getValue(ColumnNames.AUTO_GENERATED), false);
			row.add(Integer.valueOf(buildColumnFlags(isAutoGenerated, isNullable)));
			
			// nullable
			if (isNullable) {
				// The nullable position mirrors the 0x20 flag bit as 1 or 0.
				row.add(Integer.valueOf(1));
			} else {
				row.add(Integer.valueOf(0));
			}
			
			// data type
			int type = mapTypeName(column.getValue(ColumnNames.DATA_TYPE));
			
			// The mapped code is written here. For example, "integer" gives TYPE_INT (3), and an
			// unknown name gives TYPE_STRING (130).
			row.add(Integer.valueOf(type));
			row.add(null);
			
			// character lengths only for string types
			if (type != TYPE_STRING) 
			{
				row.add(null);
				row.add(null);
			} 
			else
			{   
				// COLUMN_SIZE is parsed with a 0 default. The second length is twice the first, so
				// a size of 50 gives 50 and 100.
				int size = StringUtils.toInt(column.getValue("COLUMN_SIZE"), 0);
            
				row.add(Integer.valueOf(size));
				row.add(Integer.valueOf(size * 2));
			}
			
			// now precision and scale
			if (type == TYPE_LONG) {
				// Only bigint and int columns get fixed precisions (19 and 10), and both have a
				// null scale.
				row.add(Integer.valueOf(LONG_PRECISION));
				row.add(null); // scale is null
			} else if (type == TYPE_INT) {
				row.add(Integer.valueOf(INT_PRECISION));
				row.add(null); // scale is null
			}
			else if (type == TYPE_DECIMAL) {
				// NumericPrecision and NumericScale are parsed with 0 defaults, so "18" and "2"
				// give 18 and 2, and missing text gives 0 and 0.
				int precision = StringUtils.toInt(column.getValue("NumericPrecision"), 0);
				int scale = StringUtils.toInt(column.getValue("NumericScale"), 0);
				row.add(Integer.valueOf(precision));
				row.add(Integer.valueOf(scale));
			}
			else {                		
				row.add(null); // precision is null
				row.add(null); // scale is null
			}

			// only for date-time types
			if (type == TYPE_DATETIME) 
			{
				// DATETIME_SCALE autoboxes to Integer 3.
				row.add(DATETIME_SCALE);
			} else {
				row.add(null);
			}
         				
			// These five positions stay null for every type.
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);
				
			// collation only for string columns
			if (type == TYPE_STRING) 
			{
				// The collation comes from the ColumnSource and is written only for string
				// columns.
				row.add(source.getCollation());
			} else {
				row.add(null);
			}
				
			// These four positions stay null for every type.
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);

			/*
			 * specifics on field bits for strings
			 */
			if (type ==  TYPE_STRING) 
			{
				// String rows carry the source's locale id, a fixed 196609, the source's sort id
				// as a Byte, and a fixed long. Non-string rows fill the same four positions with
				// null, null, 52 and null.
				row.add(Integer.valueOf(source.getLocaleId()));
				row.add(Integer.valueOf(196609));
				row.add(Byte.valueOf(source.getSortId()));
				row.add(Long.valueOf(38735446068L)); 
		    		
			} 
			else 
			{
				row.add(null);
				row.add(null);
				row.add(Integer.valueOf(52));
				row.add(null);
			}
			
			// A fixed 0 follows, then seven nulls and two final zeros, identical for every column.
			row.add(Integer.valueOf(0));
		
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);
			row.add(null);
			
			row.add(Integer.valueOf(0));
			row.add(Integer.valueOf(0));			
			
			// add this column to the rows
			rows.add(row);
		}
		
		return rows;
	}
		
	    
	/**
	 * TYPE_INFOS is filtered by the data type and best match restrictions, where 0 means
	 * unrestricted. With both at 0, all 12 entries are returned. With one nonzero, only that one
	 * filters. With both nonzero, an entry must match both.
	 */
	public static Rowset getProviderTypes(RestrictionValue[] restrictions) throws MetadataException {
		/*
		 * data type and best match restrictions select which type infos are returned
		 */
        int dataType = 0;
        // Both values start at 0, so missing restrictions leave them unrestricted.
        int bestMatch = 0;

		Vector necessaryFields = RowsetSchemas.getFields(
				RowsetSchemas.PROVIDER_TYPES, (RowsetOptions) null);
        Vector rows = new Vector();
        
 
        try
        {    	
            // Positional index 0 is the data type and index 1 is best match. Values are cast to
            // String and parsed with a 0 default, so text that does not parse imposes no
            // restriction.
            for (int i = 0; i < restrictions.length; i++) 
            {
                String argName = restrictions[i].name;
                if (StringUtils.isNullOrEmpty(argName))
                {
                	if (i == 0) { dataType = StringUtils.toInt((String) restrictions[i].value, 0); }
                	else if (i == 1) { bestMatch = StringUtils.toInt((String) restrictions[i].value, 0); }
                }
                else if (argName.equalsIgnoreCase(DATA_TYPE_PARAM)) 
                {
                	dataType = StringUtils.toInt((String) restrictions[i].value, 0);
                } 
                else if (argName.equalsIgnoreCase(BEST_MATCH_PARAM)) 
                {
                	bestMatch = StringUtils.toInt((String) restrictions[i].value, 0);
                }
            }     
            
        	// add by restrictions       
            int length = TYPE_INFOS.length;
            // Rows come out in TYPE_INFOS order. For example, a data type of 5 with best match 0
            // keeps only the entries whose getDataType() is 5.
            for (int j = 0; j < length; j++) 
            {
            	// use restrictions for valid rows total
            	if (dataType == 0 || bestMatch == 0) 
            	{
            		if (dataType != 0) {
            			// use data type only
                        if (TYPE_INFOS[j].getDataType() == dataType)
                        {               
                        	// toRow is called once per match, so each returned row is built fresh
                        	// from its TypeInfo.
                        	rows.add(TYPE_INFOS[j].toRow());
                        }         				
            		} 
            		else if (bestMatch != 0) 
                	{
                		// use 'best' only
                        if (TYPE_INFOS[j].getBestMatch() == bestMatch)
                        {
                        	rows.add(TYPE_INFOS[j].toRow());
                        }              			
                	} 
            		else 
            		{
            			// add all rows (when there is no restrictions)
                    	rows.add(TYPE_INFOS[j].toRow());           			
            		}            		
            	} else if (TYPE_INFOS[j].getDataType() == dataType && 
            			TYPE_INFOS[j].getBestMatch() == bestMatch) {   // combination
            		// add these to the results
                	rows.add(TYPE_INFOS[j].toRow());
            	} 
            }       
        }  
        catch(Exception e)
        {
            // A cast failure on a restriction value or a failure in toRow becomes code 20.
            throw new MetadataException(20, 
                    	ErrorCodeException.messageOf(e));
        }      
        
        return new SimpleRowset(necessaryFields, rows);
	}
	
	/**
	 * Only the RESERVED_WORDS field list is produced, with no rows.
	 */
	public static Rowset getReservedWords() throws MetadataException
	{
		Vector necessaryFields = RowsetSchemas.getFields(
				RowsetSchemas.RESERVED_WORDS, (RowsetOptions) null);
		Vector rows = new Vector();
		
		return new SimpleRowset(necessaryFields, rows);
	}
	
	/**
	 * convert to vector for return value
	 */
	private static Vector<ColumnInfo> toVector(Collection<ColumnInfo> original) {
		// The elements are copied into a new Vector in iteration order, so callers can addAll to
		// the result or change it without touching the connection's collection. A null collection
		// throws NullPointerException.
		Vector<ColumnInfo> fastResults = new Vector<ColumnInfo>();     
	    
	    for (ColumnInfo info : original) {
	    	fastResults.add(info);
	    }
	    
	    return fastResults;
	}

	/**
	 * build the sql server column flag
	 */
	private static int buildColumnFlags(boolean isAutoGenerated, boolean isNullable) {
		// The bits combine independently, so the result is one of 0, 0x4, 0x20 or 0x24.
		int flags = 0;
		
		if (isAutoGenerated) {
			flags |= 0x4;
		}
		
		if (isNullable) 
		{
			flags |= 0x20;
		}
		
		return flags;
	}
	
	/**
	 * maps the provider's type name to a provider type, falling back to string
	 */
	private static int mapTypeName(String typeName) {
		// The comparison is exact and case-sensitive, so "Int" misses every branch and falls
		// through to TYPE_STRING. A null name throws NullPointerException.
		if (typeName.equals("string")) {
			return TYPE_STRING;
		}
		else if (typeName.equals("int") || typeName.equals("integer")) {
			return TYPE_INT;
		}
		else if (typeName.equals("long")) {
			return TYPE_LONG;
		}
		else if (typeName.equals("boolean") || typeName.equals("bool")) {
			return TYPE_BOOLEAN;
		}
		else if (typeName.equals("float")) {
			return TYPE_FLOAT;
		}
		else if (typeName.equals("double")) {
			return TYPE_DOUBLE;
		}
		else if (typeName.equals("decimal")) {
			return TYPE_DECIMAL;
		}
		else if (typeName.equals("datetime") || typeName.equals("date")) {
			return TYPE_DATETIME;
		}
		else if (typeName.equals("time")) {
			// "time" maps to the same code as "date" and "datetime", so time columns also receive
			// DATETIME_SCALE in buildColumnRows.
			return TYPE_DATETIME;
		}
		
		// fall back to string
		return TYPE_STRING;
	}
}
