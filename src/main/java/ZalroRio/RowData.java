package ZalroRio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The storage of one script item: attribute names, in the order they were first set, each
 * with its list of string values. RowWrapper gives it the Record interface.
 */
public class RowData {
  private final LinkedHashMap<String, Vector<String>> values = new LinkedHashMap<>();
  private boolean ignoreCase = false;
  private boolean readOnly = false;
  private final HashMap<String, String> namespaces = new HashMap<>();

  public RowData() {
  }

  /** A copy of the row whose read-only flag is the one given. */
  public static RowData withFlag(RowData row, boolean readOnly) {
    RowData copy = new RowData();
    copy.ignoreCase = row.ignoreCase;
    for (Map.Entry<String, Vector<String>> e : row.values.entrySet()) {
      copy.values.put(e.getKey(), new Vector<>(e.getValue()));
    }
    copy.namespaces.putAll(row.namespaces);
    copy.readOnly = readOnly;
    return copy;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /** The stored name for the attribute ("x#" is the list of "x"), or null when it is not set. */
  private String find(String name) {
    if (name == null) {
      return null;
    }
    if (name.endsWith("#")) {
      name = name.substring(0, name.length() - 1);
    }
    if (values.containsKey(name)) {
      return name;
    }
    if (ignoreCase) {
      for (String key : values.keySet()) {
        if (key.equalsIgnoreCase(name)) {
          return key;
        }
      }
    }
    return null;
  }

  private Vector<String> list(String name, boolean create) {
    String key = find(name);
    if (key != null) {
      return values.get(key);
    }
    if (!create) {
      return null;
    }
    checkWritable();
    Vector<String> v = new Vector<>();
    values.put(name.endsWith("#") ? name.substring(0, name.length() - 1) : name, v);
    return v;
  }

  private void checkWritable() {
    if (readOnly) {
      throw new CacheException("item", "The item is read-only.");
    }
  }

  public boolean has(String name) {
    return find(name) != null;
  }

  /** The first value, or null when the attribute is not set. */
  public String getValue(String name) {
    Vector<String> v = list(name, false);
    return v == null || v.isEmpty() ? null : v.get(0);
  }

  public String getValueAt(String name, int index) {
    Vector<String> v = list(name, false);
    return v == null || index < 0 || index >= v.size() ? null : v.get(index);
  }

  /** All values of the attribute, or null when it is not set. */
  public String[] getValues(String name) {
    Vector<String> v = list(name, false);
    return v == null ? null : v.toArray(new String[0]);
  }

  public int getCount(String name) {
    Vector<String> v = list(name, false);
    return v == null ? 0 : v.size();
  }

  /** Sets the attribute to this one value; a name ending in '#' adds the value to the list. */
  public void put(String name, String value) {
    if (name.endsWith("#")) {
      add(name, value);
      return;
    }
    if (value == null) {
      remove(name);
      return;
    }
    Vector<String> v = list(name, true);
    checkWritable();
    v.clear();
    v.add(value);
  }

  public void add(String name, String value) {
    Vector<String> v = list(name, true);
    checkWritable();
    v.add(value == null ? "" : value);
  }

  /** Sets the value at the index; an index past the end appends. */
  public void putAt(String name, String value, int index) {
    Vector<String> v = list(name, true);
    checkWritable();
    if (index >= 0 && index < v.size()) {
      v.set(index, value);
    } else {
      v.add(value);
    }
  }

  public void putAll(String name, List<String> list) {
    checkWritable();
    String key = find(name);
    if (key == null && name != null && name.endsWith("#")) {
      key = name.substring(0, name.length() - 1);
    }
    values.put(key != null ? key : name, new Vector<>(list));
  }

  /** Removes the attributes whose names match the pattern ('*' and '?' wildcards). */
  public void remove(String pattern) {
    checkWritable();
    for (String name : getNames(pattern)) {
      values.remove(name);
    }
  }

  /** The attribute names that match the pattern; a null or empty pattern matches all. */
  public String[] getNames(String pattern) {
    List<String> names = new ArrayList<>();
    for (String name : values.keySet()) {
      if (pattern == null || pattern.isEmpty() || Glob.matches(name, pattern, ignoreCase)) {
        names.add(name);
      }
    }
    return names.toArray(new String[0]);
  }

  /** Declares the namespace of an attribute-name prefix ("rss" for rss:title). */
  public void addNamespace(String prefix, String namespace) {
    namespaces.put(prefix, namespace);
  }

  /** The namespaces by prefix. */
  public HashMap<String, String> getNamespaces() {
    return namespaces;
  }

  /** The values of the attributes whose names match the pattern, attribute by attribute. */
  public List<String> evaluate(String pattern) {
    List<String> result = new ArrayList<>();
    for (String name : getNames(pattern)) {
      result.addAll(values.get(name));
    }
    return result;
  }

  /** Replaces this row's attributes with a copy of the other's. */
  public void assign(RowData other) {
    checkWritable();
    values.clear();
    for (Map.Entry<String, Vector<String>> e : other.values.entrySet()) {
      values.put(e.getKey(), new Vector<>(e.getValue()));
    }
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
