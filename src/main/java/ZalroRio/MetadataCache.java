package ZalroRio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches the column lists and the information of tables and views,
 * keyed by their upper-cased names.
 */
class MetadataCache {
    /**
     * Keys are upper-cased on both put and get, so table and view names match regardless of case.
     */
    private Hashtable<String, TimedValue> tableColumns = new Hashtable<>();
    private Hashtable<String, TimedValue> tableInfos = new Hashtable<>();
    private Hashtable<String, TimedValue> viewInfos = new Hashtable<>();

    /**
     * Removes the entries that have expired for the given lifespan.
     */
    private void evictExpired(Hashtable<String, TimedValue> cacheMap, int lifespanMinutes) {
        Enumeration keys = cacheMap.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            TimedValue cl = cacheMap.get(key);
            if (cl.isExpired(lifespanMinutes)) {
                cacheMap.remove(key);
            }
        }
    }

    /**
     * Gets the cached column list for a table.
     * @param lifespanMinutes       If the cache item has expired for this lifespan,
     *                              null is returned instead.
     */
    public List<ColumnInfo> getColumns(String tableName, int lifespanMinutes) {
        TimedValue tl = tableColumns.get(tableName.toUpperCase());
        if (tl == null) {
            return null;
        } else if (tl.isExpired(lifespanMinutes)) {
            return null;
        } else {
            return (List<ColumnInfo>) tl.value;
        }
    }

    /**
     * Caches a list of columns for the given table.
     */
    public void putColumns(String tableName, List<ColumnInfo> columns) {
        // Replaces any existing entry and restarts its age. The list itself is stored, so later
        // changes by the caller show up in the cache.
        TimedValue tv = new TimedValue();
        tv.value = columns;
        tv.timestamp = System.currentTimeMillis();

        tableColumns.put(tableName.toUpperCase(), tv);
    }

    /**
     * Gets a cached piece of table information.
     * @param lifespanMinutes       If the cache item has expired for this lifespan,
     *                              null is returned instead.
     */
    public ColumnInfo getTableInfo(String tableName, int lifespanMinutes) {
        TimedValue tl = tableInfos.get(tableName.toUpperCase());
        if (tl == null) {
            return null;
        } else if (tl.isExpired(lifespanMinutes)) {
            return null;
        } else {
            return (ColumnInfo) tl.value;
        }
    }

    /**
     * Caches a piece of information about a table.
     */
    public void putTableInfo(String tableName, ColumnInfo table) {
        TimedValue tv = new TimedValue();
        tv.value = table;
        tv.timestamp = System.currentTimeMillis();

        tableInfos.put(tableName.toUpperCase(), tv);
    }

    /**
     * Gets cached view information, or null when it is missing or has expired for the given
     * lifespan.
     */
    public ColumnInfo getViewInfo(String viewName, int lifespanMinutes) {
        TimedValue tl = viewInfos.get(viewName.toUpperCase());
        if (tl == null) {
            return null;
        } else if (tl.isExpired(lifespanMinutes)) {
            return null;
        } else {
            return (ColumnInfo) tl.value;
        }
    }

    /**
     * Caches a piece of information about a view.
     */
    public void putViewInfo(String viewName, ColumnInfo view) {
        TimedValue tv = new TimedValue();
        tv.value = view;
        tv.timestamp = System.currentTimeMillis();

        viewInfos.put(viewName.toUpperCase(), tv);
    }

    /**
     * Removes expired entries from all caches.
     */
    public void expireAll(int lifespanMinutes) {
        evictExpired(tableColumns, lifespanMinutes);
        evictExpired(tableInfos, lifespanMinutes);
        evictExpired(viewInfos, lifespanMinutes);
    }

    /**
     * Only table column lists are itemised, with their column count and caching time; the other
     * two caches report just their sizes.
     */
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n");

        buffer.append("Table Columns accumulated: " + tableColumns.size());
        buffer.append(", Details: ");
        Enumeration keys = tableColumns.keys();
        while (keys.hasMoreElements()) {
            String tableName = (String) keys.nextElement();
            TimedValue tv = tableColumns.get(tableName);
            int columnCount = ((List) tv.value).size();
            buffer.append(" " + tableName);
            buffer.append("(Columns:" + columnCount + ", Time:" + new DateFormatter(tv.timestamp) + ")");
        }

        buffer.append("\nTable Info accumulated: " + tableInfos.size() + " Items");
        buffer.append("\nView Info accumulated: " + viewInfos.size() + " Items");
        buffer.append("\n");
        return buffer.toString();
    }

}
