/*
 * Keeps a static, process-wide list of table registrations. Each one holds a table name, the
 * attribute values read at index 0 from a schema ColumnInfo, and optional column descriptions. A
 * table is registered once per name, compared ignoring case. Later lookups by table and
 * lower-cased attribute name feed the otherattrs resolution, the two column maps and the path
 * builder. buildPath picks a path template stored as a registered attribute and fills its {name}
 * placeholders from a list of column attributes, removing the columns it uses from that list.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class AttributeUtil {
	/**
	 * A column value used to fill path placeholders. buildPath matches the placeholder against
	 * name, or against defaultValue when isPathName is false. Constructors that omit defaultValue
	 * or format set them to empty strings.
	 */
	public static class ColumnAttribute{
		public String name;
		public String value;
		public String defaultValue;
		public String format;
		
		public ColumnAttribute(String n, String v){
			name = n;
			value = v;
			defaultValue = "";
			format = "";
		}
		
		public ColumnAttribute(String n, String v, String f){
			name = n;
			value = v;
			defaultValue = "";
			format = f;
		}
		
		public ColumnAttribute(String n, String v, String def, String f){
			name = n;
			value = v;
			defaultValue = def;
			format = f;
		}
	}
	
	/**
	 * One registered table. attributes maps each schema name to its value, and columns is null
	 * when the table came through register.
	 */
	public static class Registration{
		public HashMap attributes;
		public String tableName;
		public ColumnInfo[] columns;
		
		public Registration(String name, HashMap attributes, ColumnInfo[] columns){
			this.attributes = attributes;
			this.tableName = name;
			this.columns = columns;
		}
	}
	
	/**
	 * Searched in insertion order by every lookup, so the first registration matching a table name
	 * is the one used.
	 */
	private static Vector<Registration> registry = new Vector();
	private static final Object registryLock = new Object();
	private static final Object clearLock = new Object();
	
	private AttributeUtil(){
		
	}
	
	public static void clearRegistry()
	{
	    synchronized (clearLock)
	    {
	      registry.clear();
	    }
	}
	
	public static void register(ColumnInfo shemaMetadata, String table) throws CacheException
	{
		registerWithColumns(shemaMetadata, table, null);
	}

	/**
	 * Does nothing when a registration with the same table name, ignoring case, already exists, so
	 * the first call for a table fixes its attributes and columns. Otherwise each name from
	 * getNames() is mapped to its value at index 0 and stored with the given columns, which may be
	 * null.
	 */
	public static void registerWithColumns(ColumnInfo shemaMetadata, String table, ColumnInfo [] columns) throws CacheException
	{ 
		synchronized (registryLock)
	    {
	      Iterator i = registry.iterator();
	      while (i.hasNext())
	      {
	        Registration r = (Registration)i.next();
	        if (StringUtils.equalsIgnoreCase( r.tableName,table))
	        {
	          return;
	        }
	      }
	      HashMap attributes = new HashMap();
	      for (int x = 0; x < shemaMetadata.getNames().length; x++)
	      {
	        String s = shemaMetadata.getNames()[x];
	        attributes.put(s, shemaMetadata.getValueAt(s, 0));
	      }
	      registry.add(new Registration(table, attributes, columns));
	    }
	}

	/**
	 * Reads the key attributeName lower-cased, so stored keys match only when they are lower case.
	 * Returns an empty string rather than null when the table or the key is absent.
	 */
	public static String lookupAttribute(String tableName, String attributeName){	
	    for (int x = 0; x < registry.size(); x++)
	    {
	      Registration r = (Registration)registry.get(x);
	      if (StringUtils.equalsIgnoreCase( r.tableName,tableName) && 
	        (r.attributes.containsKey(attributeName.toLowerCase())))
	      {
	        return (String)r.attributes.get(attributeName.toLowerCase());
	      }
	    }
	    return "";
  	}
	
	/**
	 * Case-insensitive membership test; an empty array gives false.
	 */
	public static boolean containsString(String[] strArray, String s)
	{
		for (int x = 0; x < strArray.length; x++)
	    {
			if (StringUtils.equalsIgnoreCase( strArray[x],s))
		    {
		        return true;
		    }
	    }
		
		return false;
	}
	
	/**
	 * Returns values in the same order as attrNames, with an empty string for each name whose
	 * lookup throws CacheException.
	 */
	public static String[] getAttributes(ColumnInfo shemaMetadata, String[] attrNames)
	{
		String[] result = new String[attrNames.length];
		
		int i = 0;
		for (String name : attrNames)
		{
			try {
				result[i++] = shemaMetadata.getValue(name);
			} catch (CacheException e) {
				// the index was already advanced before the value was read
				result[i - 1] = "";
			}
		}
		
		return result;
	}
	
	/**
	 * A CacheException from the lookup yields the empty string.
	 */
	public static String getAttributeValue(String name, ColumnInfo shemaMetadata) {
		String value = "";
		try {
			value = shemaMetadata.getValue(name);
		} catch (CacheException e) {
			
		}
		return value;
	}
	
	public static String getAttributeOrDefault(String name, String def, String table)
	{	
		return resolveAttribute(name, def, null, table, null);
	}

	public static String getOtherAttribute(String attr, String table, ConnectionContext environment, String value)
	{	    
		return resolveAttribute( attr,value, environment, table, null);
	}

	/**
	 * Reads the registered attribute attributeName + "otherattrs" for the table
	 * attributeNamespace, a list of key=value pairs separated by ';'. It returns the part after
	 * the first '=' of the pair whose key equals value, ignoring case. For example, otherattrs
	 * "x=1;y=a=b" with value "y" gives "a=b". With no otherattrs and a non-null info, value is
	 * instead read as a name on info. No match, or a CacheException, gives the empty string.
	 */
	public static String resolveAttribute(String attributeName, String value, ConnectionContext environment, String attributeNamespace, ColumnInfo info)
	{
		String value2 = "";
	
		try
		{
			String otherattrs = lookupAttribute(attributeNamespace, attributeName + "otherattrs");
			
			if (((StringUtils.isNullOrEmpty(otherattrs))) && (info != null)){
				return info.getValue(value);
			}
			
			String[] pairs = StringUtils.split(otherattrs, ";");
			for (String pair : pairs)
			{
				String[] vals = pair.split("=", 2);
				if (StringUtils.equalsIgnoreCase(value, vals[0]))
				{
					return vals[1];
				}
			}
		}
		catch (CacheException e)
		{
			return "";
		}
	
		return value2;
	}

	/**
	 * Returns the columns of the first matching registration, which are null for a table
	 * registered without columns, or null when no table matches.
	 */
	public static ColumnInfo[] getRegisteredColumns(String tableName)
	{
		Iterator i = registry.iterator();
	    while (i.hasNext())
	    {
	      Registration r = (Registration)i.next();
	      if (StringUtils.equalsIgnoreCase( tableName, r.tableName))
	      {
	    	  return r.columns;
	      }
	    }
	    
	    return null;
	}

	/**
	 * Returns an empty map when environment is null. Each column maps columnName to its
	 * lower-cased value for the attribute named by table when flag is set, or the reverse
	 * otherwise, using the empty string when that value is empty. An exception from any column
	 * ends this stage quietly and keeps the entries already added.
	 */
	public static Hashtable buildColumnMap(String table, ConnectionContext environment, ColumnInfo[] columns, boolean flag)
	{
		Hashtable map = new Hashtable();
	    if (environment != null)
	    {
	      try {  
	        for (ColumnInfo info : columns) {
	          String columnName = info.getValue("columnname");

	          String sc = "";

	          if (!StringUtils.isNullOrEmpty(info.getValue(table)))
	            sc = info.getValue(table);
	          if (flag)
	            map.put(columnName, sc.toLowerCase());
	          else
	            map.put(sc.toLowerCase(), columnName);
	        }
	      }
	      catch (Exception e)
	      {
	      }

	      // Each name ending in otherattrs is cut to the prefix before that suffix and paired with
	      // getOtherAttribute for that prefix and table. The value-to-prefix entry is added in
	      // both modes; the prefix-to-value entry is added only when flag is set.
	      for (String key : environment.getCurrentItem().findNames("*otherattrs")) {
	    	  String oa = key.substring(0, key.indexOf("otherattrs"));
	        
	    	  if (flag)    
	    		  map.put(oa, getOtherAttribute(oa, table, environment, null));
	    	  map.put(getOtherAttribute(oa, table, environment, null), oa);
	      }
	     }
	    return map;
	}

  /**
   * The first stage matches buildColumnMap's but is always keyed by the lower-cased value, reading
   * the attribute named by value from each column. The second stage walks the registration named
   * attribute. For each stored key ending in otherattrs, it maps the prefix to
   * getAttributeOrDefault(prefix, value, attribute), or the reverse, depending on flag.
   */
  public static Hashtable buildReverseColumnMap(String attribute, String value, ArrayList<ColumnInfo> array, boolean flag)
  {
	  Hashtable result = new Hashtable();

	  try{		  		  
	    for (int i = 0; i < array.size(); i++ ){
	      ColumnInfo info = (ColumnInfo)array.get(i);
	      String columnName = info.getValue("columnname");

	      String sc = "";

	      if (!StringUtils.isNullOrEmpty(info.getValue(value)))
	        sc = info.getValue(value);
	      result.put(sc.toLowerCase(), columnName);
    }
     }catch (Exception e){}

     for (int i = 0; i < registry.size(); i++)     
     {
       Registration register = (Registration)registry.get(i);
       if (StringUtils.equalsIgnoreCase( register.tableName, attribute ) ) {
    	   
         for (String item : (Set<String>) register.attributes.keySet()) {
        	      String item2 = (String)register.attributes.get(item);

        	      if (item.endsWith("otherattrs")){
        	        String oa = item.substring(0, item.indexOf("otherattrs"));
        	        if (flag)
            	    	  result.put(oa, getAttributeOrDefault(oa, value, attribute));
        	        else
            	      result.put(getAttributeOrDefault(oa, value, attribute), oa);
        	      }
         }
       }
     }

     return result;
   }
  
  /**
   * Uses the scheme TablePath and ';' between alternative templates. The other overloads vary the
   * scheme, the separator or the placeholder source, and all delegate to buildPath.
   */
  public static String buildTablePath(String tableName, String table, ArrayList<ColumnAttribute> columns,String pathRoot) throws CacheException
  {	  
	  return buildPath(tableName, table, columns,pathRoot, "TablePath", ";",true);	
  }
  
  public static String buildTablePathWithName(String tableName, String table, ArrayList<ColumnAttribute> columns, String pathRoot, String pathScheme) throws CacheException
  {	  
	  return buildPath(tableName, table, columns,pathRoot,pathScheme, ";",true);
  }
  
  public static String buildTablePathWithSeparator(String tableName, String table, ArrayList<ColumnAttribute> columns,String pathRoot, String pathScheme, String slashes) throws CacheException
  {	  
	  return buildPath(tableName, table, columns,pathRoot,pathScheme, slashes,true);
  }
  
  public static String buildTablePathWithFlag(String tableName, String table, ArrayList<ColumnAttribute> columns,String pathRoot, String pathScheme, boolean isPathName) throws CacheException
  {	  
	  return buildPath(tableName, table, columns,pathRoot,pathScheme, ";",isPathName);
  }  
  
  /**
   * Looks up the template list stored under the lower-cased scheme plus the lower-cased table;
   * TablePath and Orders give the key tablepathorders. It splits that list on slashes into
   * alternatives and tries those with the most placeholders first. The first fully filled template
   * is returned after pathRoot; if none is complete, the result is the empty string. columns is
   * changed in place, and attributes used by the returned template stay removed.
   */
  public static String buildPath(String tableName, String table, ArrayList<ColumnAttribute> columns, String pathRoot, String pathScheme, String slashes, boolean isPathName)
		    throws CacheException
		  {
		    String pathFormat = "";

		    String pathValue = lookupAttribute(tableName, pathScheme.toLowerCase() + table.toLowerCase());
		    String[] paths = StringUtils.split(pathValue, slashes);
		    // Pairwise swap pass: any later template with more '{' than the one at i moves to i,
		    // leaving templates in descending placeholder count.
		    for (int i = 0; i < paths.length; i++) {
		      for (int ii = i + 1; ii < paths.length; ii++) {
		        int countA = 0; int countB = 0;
		        for (int k = 0; k < paths[i].length(); k++) {
		          if (paths[i].charAt(k) == '{') {
		            countA++;
		          }
		        }
		        for (int kk = 0; kk < paths[ii].length(); kk++) {
		          if (paths[ii].charAt(kk) == '{') {
		            countB++;
		          }
		        }

		        if (countB > countA) {
		          String temp = paths[i];
		          paths[i] = paths[ii];
		          paths[ii] = temp;
		        }
		      }
		    }
		    for (int i = 0; i < paths.length; i++) {
		      ArrayList previousAttr = new ArrayList();
		      pathFormat = paths[i];
		      // Example: template b/{id}/{sub} with columns id=5 and sub=7 becomes b/5/{sub} and
		      // then b/5/7, and the list ends empty.
		      for (int j = 0; j < columns.size(); j++) {
		    	ColumnAttribute attr = (ColumnAttribute) columns.get(j);
		        String attrName = isPathName ? attr.name : attr.defaultValue;
		        String placeholder = "{" + attrName.toLowerCase() + "}";
		        // Placeholders are built from the lower-cased name, and replace substitutes every
		        // occurrence. When the match is not the first entry, the entry just before it is
		        // also taken out and recorded, so both go back if this template fails.
		        if (pathFormat.contains(placeholder))
		        {
		          pathFormat = pathFormat.replace(placeholder, attr.value);

		          if (j > 0) {
		            previousAttr.add((ColumnAttribute) columns.get(j - 1));
		            columns.remove(columns.get(j - 1));
		            j--;
		          }
		          previousAttr.add(attr);
		          columns.remove(attr);
		          // check the lowest freed index again, it now holds a later entry
		          j--;
		        }
		      }		 
		      // A leftover brace means this template could not be filled. Its removed attributes
		      // are appended to the end of the list before the next template is tried, so the list
		      // order can change.
		      if ((pathFormat.indexOf('{') != -1) || (pathFormat.indexOf('}') != -1))
		      {
		        Iterator i2 = previousAttr.iterator();
		        while (i2.hasNext()) {
		          ColumnAttribute columnName = (ColumnAttribute)i2.next();
		          columns.add(columnName);
		        }
		      }
		      else {
		        break;
		      }
		    }

		    // With no templates at all, pathFormat stays empty and only pathRoot is returned.
		    if ((pathFormat.indexOf('{') != -1) || (pathFormat.indexOf('}') != -1)) {
		      return "";
		    }

		    return pathRoot + pathFormat;
		  }

  
	/**
	 * index starts at -1 because each store pre-increments it; the result holds info1's entries
	 * followed by info2's.
	 */
	public static ColumnInfo[] concatColumns(ColumnInfo[] info1,
			ColumnInfo[] info2) throws CacheException {
		ColumnInfo[] result = new ColumnInfo[info1.length + info2.length];
		int index = -1;
		for (ColumnInfo ci : info1) {
			result[++index] = ci;
		}
		for (ColumnInfo ci : info2) {
			result[++index] = ci;
		}
		return result;
	}
}
