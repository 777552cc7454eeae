package ZalroRio;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

class CacheStore
{
  private static final String CACHE_ELEMENT = "rsb:cache";
  private static final String META_TABLE = "meta";
  private static final String DATA_TABLE = "data";
  private static final String NAMESPACE_TABLE = "namespace";
  
  private static final String META_NAME = "meta";
  private static final String ITEM_TABLE = "item";
  private static final String TYPE_COLUMN = "type";
  private static final String PREFIX_COLUMN = "prefix";
  private static final String XNAMESPACE_COLUMN = "xnamespace";
  
  public static void loadCache(RssContext context, String db, String tableName)
    throws CacheException
  {
	  CacheConnection con = null;
    try {
      con = CacheDatabase.open(db);
      CacheDatabase.initialize(con);
      boolean hasMeta = CacheDatabase.tableExists(con, "meta");
      if (hasMeta) {
        readMeta(con, context);
      }
      if ((tableName != null) && (tableName.length() > 0) && (CacheDatabase.tableExists(con, tableName)))
      {
        readRows(con, context, tableName);
      } 
      else if (CacheDatabase.tableExists(con, "data")) {
        readRows(con, context, null);
      }
    } catch (SQLException ex) {
      throw new CacheException("rsb:cache", "Cannot open the database connection."); 
    } catch (ClassNotFoundException e2) {
  	  throw new CacheException("rsb:cache", "Cannot find the sqlite jdbc driver");
  	}finally
    {
      CacheDatabase.close(con);
    }
  }

  public static void saveCache(RssContext context, Vector streams, String db, String tableName)
    throws CacheException
  {
    if ((db == null) || (db.length() <= 0) || (streams == null) || (streams.size() < 1))
    {
      return;
    }

    CacheConnection con = null;
    try
    {
      con = CacheDatabase.open(db);
      CacheDatabase.initialize(con);
      if ((tableName == null) || (tableName.length() == 0)) {
        CacheDatabase.dropTable(con, "meta");
        CacheDatabase.dropTable(con, "data");
        CacheDatabase.dropTable(con, "namespace");

        writeDocument(con, (RowData)streams.elementAt(0));
        writeTables(con, streams, null);
      }
      else {
        CacheDatabase.dropTable(con, tableName);
        writeTables(con, streams, tableName);
      }
    } catch (SQLException e) {
      throw new CacheException("rsb:cache", "Cannot open the database connection."); 
    } catch (ClassNotFoundException e2) {
  	  throw new CacheException("rsb:cache", "Cannot find the sqlite jdbc driver");
  	}
    finally
    {
      CacheDatabase.close(con);
    }
  }

  private static void readNamespaces(CacheConnection con, RowData rowData, String type)
	    throws CacheException
  {
	try{
		con.prepare(CacheDatabase.selectQuery("namespace", "type= '" + type + "'"));
	    con.executeQuery();
		while (con.next()){
			int colCount = con.getColumnCount();
			String prefix = null;
			String namespace = null;
			for (int i = 0; i < colCount; i++) {
				if (con.getColumnName(i).equals( "prefix"))
				prefix = con.getString(i);
				else if (con.getColumnName(i).equals("xnamespace"))
				namespace = con.getString(i);
			}
			rowData.addNamespace(prefix, namespace);
		}
	}catch (SQLException e) {
		throw new CacheException("rsb:cache", "Cannot open the database connection.");
	}
  }
  
  private static void readRows(CacheConnection con, RssContext context, String tableName) throws CacheException
  {
    try
    {
      String query = CacheDatabase.selectQuery((tableName == null) || (tableName.length() <= 0) ? "data" : tableName, (String) null);
      
      boolean namespacesRead = false;

      con.prepare(query);
      con.executeQuery();
      while (con.next()) {
        RowData rowData = context.newItem();
        if (!namespacesRead) {
          if (CacheDatabase.tableExists(con, "namespace")) {
            readNamespaces(con, rowData, "item");
          }
          namespacesRead = true;
        }
        int colCount = con.getColumnCount();
        for (int i = 0; i < colCount; i++) {
          String value = con.getString(i);
          if (value == null) continue;
          rowData.put(con.getColumnName(i), value);
        }

        context.addItem(rowData);
        try {
          rowData.evaluate("*");
        }
        catch (CacheException ce)
        {
        }
      }
    }
    catch (SQLException e) {
      throw new CacheException("rsb:cache", "Cannot open the database connection."); 
	}
    
  }

  private static void readMeta(CacheConnection con, RssContext context)
    throws CacheException
  {
	  RowData rowData = context.getMeta();
	  try
	  {
	      if (CacheDatabase.tableExists(con, "namespace"))
	      {
	        readNamespaces(con, rowData, "meta");
	      }

	      String query = CacheDatabase.selectQuery("meta", (String) null);     

	      con.prepare(query);

	      con.executeQuery();

	      int colCount = con.getColumnCount();

	      for (int i = 0; i < colCount; i++) {
	        String value = con.getString(i);
	        if (value == null) continue;
	        rowData.put(con.getColumnName(i), value);
	      }
	  }catch (SQLException e) {
		  throw new CacheException("rsb:cache", "Cannot open the database connection.");
		}
  }

  private static void writeNamespaces(CacheConnection con, RowData rowData, String type) throws CacheException{
	  Vector columnNames = namespaceColumns();
	  
	  if ((columnNames == null) || (columnNames.size() <= 0))
	      return;
	  
	  try{
		  if (!CacheDatabase.tableExists(con, "namespace")) 	
	        CacheDatabase.createTable(con, columnNames, "namespace");
	      String query = CacheDatabase.insertQuery("namespace", columnNames);
	      con.prepare(query);

	      HashMap map = rowData.getNamespaces();
	   
	      Enumeration e = RssTemplateEvaluator.keys(map);
	      
	      while (e.hasMoreElements()) {
	        String key = (String)e.nextElement();
	        String ns = (String)map.get(key);
	        con.addParameter(type);
	        con.addParameter(key);
	        con.addParameter(ns);
	        con.executeUpdate();
	      }
	  }catch (SQLException e) {
		  throw new CacheException("rsb:cache", "Cannot open the database connection.");
		}
  }

  private static void writeTables(CacheConnection con, Vector rowData, String tableName)
    throws CacheException
  {
    String theTableName = (tableName == null) || (tableName.length() == 0) ? "data" : tableName;

    if ((rowData == null) || (rowData.size() < 2)) {
      return;
    }
    RowData row = (RowData)rowData.elementAt(1);

    Vector columnNames = getColumnNames(row);
    if ((columnNames == null) || (columnNames.size() <= 0)) {
      return;
    }
    try{
    	CacheDatabase.createTable(con, columnNames, theTableName);
        if ((tableName == null) || (tableName.length() == 0)) {
          writeNamespaces(con, row, "item");
        }
        String query = CacheDatabase.insertQuery(theTableName, columnNames);
        con.prepare(query);
        for (int i = 1; i < rowData.size(); i++) {
          row = (RowData)rowData.elementAt(i);
          writeRow(con, row, columnNames);
          con.executeUpdate();
        }
    } catch (SQLException e) {
		  throw new CacheException("rsb:cache", "Cannot open the database connection.");
		}
   
  }

  private static void writeDocument(CacheConnection con, RowData rowData) throws CacheException
  {
    Vector columnNames = getColumnNames(rowData);
    if ((columnNames == null) || (columnNames.size() <= 0)) {
      return;
    }
    rowData.put("rsb:cached_date", (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'")).format(new Date()));

    columnNames = getColumnNames(rowData);
    try{
    	CacheDatabase.createTable(con, columnNames, "meta");
        writeNamespaces(con, rowData, "meta");
        String query = CacheDatabase.insertQuery("meta", columnNames);
        con.prepare(query);
        writeRow(con, rowData, columnNames);
        con.executeUpdate();
    } catch (SQLException e) {
		  throw new CacheException("rsb:cache", "Cannot open the database connection.");
		}
    
  }

  private static Vector namespaceColumns() {
    Vector namespaceColumns = new Vector();
    namespaceColumns.add("type");
    namespaceColumns.add("prefix");
    namespaceColumns.add("xnamespace");
    return namespaceColumns;
  }
  
  public static Vector getColumnNames(RowData rowData)
  {
    return getUniqueColumnNames(rowData, true);
  }

  public static Vector getUniqueColumnNames(RowData rowData, boolean isUnique)
  {
    Vector columnNames = rowData.getNames(null);
    for (int i = 0; i < columnNames.size(); i++)
    {
      if (!isUnique) break;
      try {
        String columnName = (String)columnNames.get(i);
        int numOccurances = rowData.getCount(columnName);
        if (numOccurances <= 1)
          continue;
        columnNames.removeElementAt(i);
        // repeated columns are stored as name#1, name#2, ...
        for (int j = 1; j <= numOccurances; i++)
        {
          columnNames.insertElementAt(columnName + "#" + j, i);

          j++;
        }
        i--;
      }
      catch (Exception e)
      {
      }
    }
    return columnNames;
  }

  public static void writeRow(CacheConnection con, RowData rowData, Vector columnNames) throws CacheException
  {
    writeRowWithSeparator(con, rowData, columnNames, ",");
  }

  public static void writeRowWithSeparator(CacheConnection con, RowData rowData, Vector columnNames, String separator) throws CacheException
  {
    for (int j = 0; j < columnNames.size(); j++) {
      String columnName = (String)columnNames.elementAt(j);
      int numOccurances = rowData.getCount(columnName);

      String value = "";
      if (numOccurances <= 1) {
        value = rowData.getValue(columnName);
      }
      else {
        for (int k = 0; k < numOccurances; k++) {
          if (k > 0) {
            value = value + separator;
          }
          value = value + rowData.getValueAt(columnName, k + 1);
        }
      }

      con.addParameter(value);
    }
  }
}
