package ZalroRio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What a script says about itself: the methods its rsb:script blocks answer ("GET,POST,MERGE,
 * DELETE"; a script that only answers GET is a view) and the properties of its rsb:info block.
 */
public class ScriptInfo {
  public String methods;
  public String properties;

  /** The info of the script whose root node is given; null when it has no rsb:info block. */
  static ScriptInfo of(ScriptNode root) {
    ScriptNode info = findInfo(root);
    if (info == null) {
      return null;
    }
    ScriptInfo result = new ScriptInfo();
    result.methods = methodsOf(root);
    result.properties = info.getAttribute("properties");
    return result;
  }

  static ScriptNode findInfo(ScriptNode node) {
    if (isTag(node, "info")) {
      return node;
    }
    for (ScriptNode child : node.getChildren()) {
      ScriptNode found = findInfo(child);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The methods of the rsb:script blocks under the node, upper-case, comma-separated. */
  static String methodsOf(ScriptNode root) {
    List<String> methods = new ArrayList<>();
    collectMethods(root, methods);
    return String.join(",", methods);
  }

  private static void collectMethods(ScriptNode node, List<String> methods) {
    String method = isTag(node, "script") ? node.getAttribute("method") : null;
    if (method != null) {
      for (String m : method.split(",")) {
        String name = m.trim().toUpperCase(Locale.ROOT);
        if (!name.isEmpty() && !methods.contains(name)) {
          methods.add(name);
        }
      }
    }
    for (ScriptNode child : node.getChildren()) {
      collectMethods(child, methods);
    }
  }

  static boolean isTag(ScriptNode node, String localName) {
    return node.getPrefix().equalsIgnoreCase("rsb") && node.getLocalName().equalsIgnoreCase(localName);
  }
}
