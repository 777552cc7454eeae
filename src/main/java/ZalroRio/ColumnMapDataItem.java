/*
 * Stores a record as columns of string values keyed by lower-cased name, so 'Name' and 'name'
 * share one list. putValue writes index 0 and appendValue writes at the current count, both
 * through setValueAt, which creates a list on first use. Reads go through getValueAt and return an
 * empty string for an unknown or empty column. Methods outside this column access either do
 * nothing, return a fixed null or false, or throw SqlException.
 */
package ZalroRio;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class ColumnMapDataItem implements Record {

    /**
     * Each key is already lower-cased; each list keeps values in insertion order, with index 0 as
     * the first value.
     */
    private Hashtable<String, Vector<String>> columns = new Hashtable<>();
    
    @Override
    public String findValue(String key) {
        return null;
    }

    @Override
    public void assignValue(String key, String value) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public String getFirstValue(String key) throws SqlException {
        // Retrieve the value at index 0.
        return getValueAt(key, 0);
    }

    @Override
    public int countValues(String key) throws SqlException {
        // Return the number of values stored for the column.
        Vector<String> values = columns.get(key.toLowerCase());
        // An unknown column counts as zero values, so appendValue on a new column writes at index
        // 0.
        return values == null ? 0 : values.size();
    }

    @Override
    public String[] getKeys() {
        // Construct the key list.
        return listKeys("");
    }

    @Override
    public String[] listKeys(String key) {
        // Collect all keys.
        Vector<String> result = new Vector<>();
        for (Enumeration<String> en = columns.keys(); en.hasMoreElements();) {
            String str = en.nextElement();
            result.add(str);
        }
        // Keys come back lower-cased and in the hash table's order, not in insertion order.
        return result.toArray(new String[0]);
    }

    @Override
    public void putValue(String key, String value) throws SqlException {
        setValueAt(key, value, 0);
    }

    @Override
    public void appendValue(String key, String value) throws SqlException {
        // Passing the current count makes setValueAt take its append branch, because that index is
        // never below the size.
        setValueAt(key, value, countValues(key));
    }

    @Override
    public String getValueAt(String key, int index) throws SqlException {
        // Locate the column values vector by name.
        String columnKey = key.toLowerCase();
        if (columns.containsKey(columnKey)) {
            Vector<String> values = columns.get(columnKey);
            // A column that exists but holds no values yields the same empty string as a missing
            // one.
            if (values != null && values.size() > 0)
                return values.get(index);
        }
        return "";
    }

    @Override
    public void setValueAt(String key, String value, int index) throws SqlException {
        // Locate the column values vector by name.
        String columnKey = key.toLowerCase();
        Vector<String> values = null;
        if (columns.containsKey(columnKey)) {
            values = columns.get(columnKey);
        }
        if (values == null) {
            values = new Vector<>();
            columns.put(columnKey, values);
        }

        // Replace the value at the index, or append it.
        if (index > -1 && index < values.size()) {
            values.set(index, value);
        } else {
            values.add(value);
        }
    }

    @Override
    public void clearValues(String key) throws SqlException {
        // Clear values.
        columns.clear();
    }

    @Override
    public void copyFrom(Record item) throws SqlException {
        // Perform a copy.
        clearValues("");

        // The source must be this same class, because its column table is read directly.
        ColumnMapDataItem mdi = (ColumnMapDataItem) item;
        if (mdi != null) {
            for (Enumeration<String> key = mdi.columns.keys(); key.hasMoreElements();) {
                String keyName = key.nextElement();
                Vector<String> values = mdi.columns.get(keyName);
                // Each list is copied into a new vector so later appends on either record don't
                // reach the other.
                columns.put(keyName, new Vector<>(values));
            }
        }
    }

    // The remaining methods do nothing or are not supported.

    @Override
    public void setFlag(boolean value) {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public HashMap getMap() throws SqlException {
        return null;
    }

    @Override
    public void setVector(String key, Vector values) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public void setMap(HashMap values) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public int getIndex(String key) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public Vector getValues() throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public void setValues(Vector values) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public String getRow(int index) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public String getCell(int row, int col) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }

    @Override
    public int getCount(int index) throws SqlException {
        throw new SqlException("MySqlDataItem", "Not supported.");
    }
}
