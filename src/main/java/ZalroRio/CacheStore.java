/*
 * Implements the cache element as a visitor. visit either replays stored rows or runs the children
 * with a collecting receiver and then stores what they pushed. Storage is a SQLite file reached
 * through CacheSql and a CacheConnector. A meta table holds the feed's meta row plus a cached
 * date, a namespace table holds prefix mappings tagged meta or item, and the rows go to the data
 * table or to the named one. Each static method opens, initializes and closes its own connection,
 * and SQL or driver failures surface as CacheException.
 */
package ZalroRio;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * rsb:cache db="file" [table="name"]: the rows its children push, kept in a SQLite file. When
 * the file holds them (its "data" table, or the table named) they are read from it (with the
 * feed's meta item) instead, and the children do not run. Otherwise the children run and their
 * rows are saved (the whole feed, or in the table named) and passed on.
 */
class CacheStore implements Visitor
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

  private ScriptNode node;
  private ScriptExpression db;
  private ScriptExpression table;

  /**
   * Rejects any attribute other than db and table, matched ignoring case, and requires db. Both
   * are kept as expressions and evaluated on each visit.
   */
  public CacheStore(ScriptNode node) throws ScriptException
  {
    this.node = node;
    for (NodeAttribute attribute : node.attributes) {
      if (attribute.getName().equalsIgnoreCase("db")) {
        db = new ScriptExpression(attribute.getValue(), node);
      } else if (attribute.getName().equalsIgnoreCase("table")) {
        table = new ScriptExpression(attribute.getValue(), node);
      } else {
        throw new ScriptException(CACHE_ELEMENT, "Unknown attribute " + attribute.getName() + ".", node);
      }
    }
    if (db == null) {
      throw new ScriptException(CACHE_ELEMENT, "Attribute 'db' must be specified for rsb:cache.", node);
    }
  }

  public void visit(RssContext context) throws CacheException
  {
    context.beginTag();
    context.setPosition(node.position);
    String file = db.evaluate(context);
    String tableName = table == null ? null : table.evaluate(context);
    // When the file already has the table, the stored rows replace the children entirely, so the
    // children run only when that table is missing.
    if (isCached(file, tableName)) {
      loadCache(context, file, tableName);
      return;
    }
    // Index 0 holds the meta item and the collected rows follow from index 1, the layout that
    // saveCache and writeTables rely on.
    Vector streams = new Vector();
    streams.add(context.getMeta());
    ResultStore receiver = context.getSession();
    // Rows pushed by the children go into streams instead of reaching the previous receiver. The
    // finally block restores that receiver even when a child throws.
    context.setSession((callContext, row) -> streams.add(RowData.withFlag(row, false)));
    try {
      RssContext.visitChildren(node, context);
    } finally {
      context.setSession(receiver);
    }
    // Rows reach the context only after saveCache returns; if it throws, none of the collected
    // rows are added. The loop starts at 1 because the meta item is already the context's.
    saveCache(context, streams, file, tableName);
    for (int i = 1; i < streams.size(); i++) {
      context.addItem((RowData) streams.elementAt(i));
    }
  }

  /** Whether the file holds the rows: the table named, or the data table. */
  private static boolean isCached(String db, String tableName) throws CacheException
  {
    // A path that is not an existing file counts as not cached, and no connection is opened.
    if (!new java.io.File(db).isFile()) {
      return false;
    }
    CacheConnector con = CacheSql.open(db);
    try {
      CacheSql.initialize(con);
      return CacheSql.tableExists(con, (tableName == null) || (tableName.length() == 0) ? DATA_TABLE : tableName);
    } catch (SQLException ex) {
      throw new CacheException(CACHE_ELEMENT, "Cannot open the database connection.");
    } catch (ClassNotFoundException e2) {
      throw new CacheException(CACHE_ELEMENT, "Cannot find the sqlite jdbc driver");
    } finally {
      CacheSql.close(con);
    }
  }
  
  /**
   * Fills the context's meta item from the meta table when present. It then adds rows from the
   * named table, falling back to the data table when the name is empty or that table is missing;
   * with neither, no rows are added.
   */
  public static void loadCache(RssContext context, String db, String tableName)
    throws CacheException
  {
	  CacheConnector con = null;
    try {
      con = CacheSql.open(db);
      CacheSql.initialize(con);
      boolean hasMeta = CacheSql.tableExists(con, "meta");
      if (hasMeta) {
        readMeta(con, context);
      }
      if ((tableName != null) && (tableName.length() > 0) && (CacheSql.tableExists(con, tableName)))
      {
        readRows(con, context, tableName);
      } 
      else if (CacheSql.tableExists(con, "data")) {
        readRows(con, context, null);
      }
    } catch (SQLException ex) {
      throw new CacheException("rsb:cache", "Cannot open the database connection."); 
    } catch (ClassNotFoundException e2) {
  	  throw new CacheException("rsb:cache", "Cannot find the sqlite jdbc driver");
  	}finally
    {
      CacheSql.close(con);
    }
  }

  /**
   * Does nothing when db is empty or there are no streams. With no table name the whole file is
   * replaced: the meta, data and namespace tables are dropped and rewritten from element 0 and the
   * rows after it. With a table name, only that table is dropped and rewritten, and the meta and
   * namespace tables keep their contents.
   */
  public static void saveCache(RssContext context, Vector streams, String db, String tableName)
    throws CacheException
  {
    if ((db == null) || (db.length() <= 0) || (streams == null) || (streams.size() < 1))
    {
      return;
    }

    CacheConnector con = null;
    try
    {
      con = CacheSql.open(db);
      CacheSql.initialize(con);
      if ((tableName == null) || (tableName.length() == 0)) {
        CacheSql.dropTable(con, "meta");
        CacheSql.dropTable(con, "data");
        CacheSql.dropTable(con, "namespace");

        writeDocument(con, (RowData)streams.elementAt(0));
        writeTables(con, streams, null);
      }
      else {
        CacheSql.dropTable(con, tableName);
        writeTables(con, streams, tableName);
      }
    } catch (SQLException e) {
      throw new CacheException("rsb:cache", "Cannot open the database connection."); 
    } catch (ClassNotFoundException e2) {
  	  throw new CacheException("rsb:cache", "Cannot find the sqlite jdbc driver");
  	}
    finally
    {
      CacheSql.close(con);
    }
  }

  /**
   * Adds one namespace to rowData per namespace row of the given type, taking prefix and
   * xnamespace by exact column name; the callers pass item or meta.
   */
  private static void readNamespaces(CacheConnector con, RowData rowData, String type)
	    throws CacheException
  {
	try{
		con.prepareQuery(CacheSql.buildSelect(con, "namespace", "type= '" + type + "'"));
	    con.executeQuery();
	    con.prepareResults();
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
  
  /**
   * Each result row becomes a new item holding its non-null columns and is added to the context
   * before it is evaluated. A CacheException from evaluate is ignored and reading continues. The
   * item namespaces are copied into the first row only.
   */
  private static void readRows(CacheConnector con, RssContext context, String tableName) throws CacheException
  {
    try
    {
      String query = CacheSql.buildSelect(con, (tableName == null) || (tableName.length() <= 0) ? "data" : tableName, (String) null);
      
      boolean namespacesRead = false;
      // the namespaces are read first: a query run while the rows are read would close them
      RowData namespaces = new RowData();
      if (CacheSql.tableExists(con, "namespace")) readNamespaces(con, namespaces, "item");

      con.prepareQuery(query);
      con.executeQuery();
      con.prepareResults();
      while (con.next()) {
        RowData rowData = context.newItem();
        if (!namespacesRead) {
          rowData.getNamespaces().putAll(namespaces.getNamespaces());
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

  /**
   * Only the first meta row is read. An empty meta table leaves colCount at zero, so the meta item
   * gets only the namespaces.
   */
  private static void readMeta(CacheConnector con, RssContext context)
    throws CacheException
  {
	  RowData rowData = context.getMeta();
	  try
	  {
	      if (CacheSql.tableExists(con, "namespace"))
	      {
	        readNamespaces(con, rowData, "meta");
	      }

	      String query = CacheSql.buildSelect(con, "meta", (String) null);     

	      con.prepareQuery(query);

	      con.executeQuery();
      con.prepareResults();

	      int colCount = con.next() ? con.getColumnCount() : 0;

	      for (int i = 0; i < colCount; i++) {
	        String value = con.getString(i);
	        if (value == null) continue;
	        rowData.put(con.getColumnName(i), value);
	      }
	  }catch (SQLException e) {
		  throw new CacheException("rsb:cache", "Cannot open the database connection.");
		}
  }

  /**
   * Creates the namespace table on first use and inserts one row per prefix of rowData. Parameters
   * are bound as type, prefix and namespace, the same order in which namespaceColumns lists the
   * columns.
   */
  private static void writeNamespaces(CacheConnector con, RowData rowData, String type) throws CacheException{
	  Vector columnNames = namespaceColumns();
	  
	  if ((columnNames == null) || (columnNames.size() <= 0))
	      return;
	  
	  try{
		  if (!CacheSql.tableExists(con, "namespace")) 	
	        CacheSql.createTable(con, columnNames, "namespace");
	      String query = CacheSql.insertQuery(con, "namespace", columnNames);
	      con.prepareQuery(query);

	      HashMap map = rowData.getNamespaces();
	   
	      Enumeration e = java.util.Collections.enumeration(map.keySet());
	      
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

  /**
   * Needs at least one row after the meta item. The column set comes from the first row alone, so
   * later rows are written against those columns only. Item namespaces, also from the first row,
   * are stored only for the data table. The insert is prepared once, then each row binds its
   * parameters and runs it.
   */
  private static void writeTables(CacheConnector con, Vector rowData, String tableName)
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
    	CacheSql.createTable(con, columnNames, theTableName);
        if ((tableName == null) || (tableName.length() == 0)) {
          writeNamespaces(con, row, "item");
        }
        String query = CacheSql.insertQuery(con, theTableName, columnNames);
        con.prepareQuery(query);
        for (int i = 1; i < rowData.size(); i++) {
          row = (RowData)rowData.elementAt(i);
          writeRow(con, row, columnNames);
          con.executeUpdate();
        }
    } catch (SQLException e) {
		  throw new CacheException("rsb:cache", "Cannot open the database connection.");
		}
   
  }

  /**
   * When the meta item has no names, returns without adding a date or creating the meta table.
   * Otherwise it stamps rsb:cached_date onto the item itself; in visit that is the context's meta.
   * It then recomputes the names to include the date and writes the meta namespaces and one meta
   * row.
   */
  private static void writeDocument(CacheConnector con, RowData rowData) throws CacheException
  {
    Vector columnNames = getColumnNames(rowData);
    if ((columnNames == null) || (columnNames.size() <= 0)) {
      return;
    }
    rowData.put("rsb:cached_date", (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'")).format(new Date()));

    columnNames = getColumnNames(rowData);
    try{
    	CacheSql.createTable(con, columnNames, "meta");
        writeNamespaces(con, rowData, "meta");
        String query = CacheSql.insertQuery(con, "meta", columnNames);
        con.prepareQuery(query);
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

  /**
   * With isUnique false the names come back as given. Otherwise a name occurring n times is
   * replaced in place by n numbered names, so [a, b] with b twice becomes [a, b#1, b#2]. The inner
   * loop advances i with each insert, and the final i-- lets the outer increment land on the next
   * original name. An exception for one name is ignored.
   */
  public static Vector getUniqueColumnNames(RowData rowData, boolean isUnique)
  {
    Vector columnNames = new Vector(java.util.Arrays.asList(rowData.getNames(null)));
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

  public static void writeRow(CacheConnector con, RowData rowData, Vector columnNames) throws CacheException
  {
    writeRowWithSeparator(con, rowData, columnNames, ",");
  }

  /**
   * Binds one parameter per column name in list order, matching an insert query built from the
   * same list. A name occurring more than once is joined from its values at positions 1 to n, so
   * three values give v1,v2,v3 with the default comma.
   */
  public static void writeRowWithSeparator(CacheConnector con, RowData rowData, Vector columnNames, String separator) throws CacheException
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
