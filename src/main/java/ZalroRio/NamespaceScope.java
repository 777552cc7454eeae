package ZalroRio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespace declarations of one element and the scope it sits in (its parent element's).
 * Names are in attribute form: "xmlns" for the default (unprefixed, "local") namespace,
 * "xmlns:p" for a prefix. On one element, getLocalNamespaceNames gives the default-namespace
 * declaration made there and getNamespaceNames the prefix declarations made there; the
 * parser's collectAncestorNamespaces gives the rest of the scope, so the three lists together
 * are the element's in-scope namespaces, each once.
 */
class NamespaceScope {
  private final NamespaceScope parent;
  private final Map<String, String> declared = new LinkedHashMap<>();

  public NamespaceScope(NamespaceScope parent) {
    this.parent = parent;
  }

  public NamespaceScope getParent() {
    return parent;
  }

  public void declare(String prefix, String uri) {
    declared.put(prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri == null ? "" : uri);
  }

  public boolean isDeclared(String name) {
    return declared.containsKey(name);
  }

  /** The prefix declarations made on this element. */
  public void getNamespaceNames(StringList out) {
    for (String name : declared.keySet()) {
      if (!name.equals("xmlns")) {
        out.add(name);
      }
    }
  }

  /** The default-namespace declaration made on this element, if any. */
  public void getLocalNamespaceNames(StringList out) {
    if (declared.containsKey("xmlns")) {
      out.add("xmlns");
    }
  }

  public boolean getNamespaceValue(String name, TextBuilder value) {
    if (name.equals("xmlns") || !declared.containsKey(name)) {
      return false;
    }
    value.append(declared.get(name));
    return true;
  }

  public boolean getLocalNamespaceValue(String name, TextBuilder value) {
    if (!name.equals("xmlns") || !declared.containsKey(name)) {
      return false;
    }
    value.append(declared.get(name));
    return true;
  }

  /** The URI bound to the declaration name here or, unless localOnly, in an enclosing scope; null if none. */
  public String lookup(String name, boolean localOnly) {
    for (NamespaceScope s = this; s != null; s = localOnly ? null : s.parent) {
      if (s.declared.containsKey(name)) {
        return s.declared.get(name);
      }
    }
    return null;
  }
}
