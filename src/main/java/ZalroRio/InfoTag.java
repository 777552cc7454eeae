package ZalroRio;

import java.util.Locale;

/**
 * rsb:info: the script's description. Its attr/output children are the columns (output
 * values) and its input children the inputs. When the input has @info, it pushes one row for
 * the block (info:type "info", info:name from title, info:description, info:methods) and one
 * per column and input (info:type "output" or "input", info:name, info:datatype from xs:type,
 * info:iskey from key, info:isreadonly from readonly, info:description from desc, the other
 * plain attributes as info:NAME and prefixed ones such as other:* as they are), then stops the
 * script. Otherwise it gives each input that has a default and no value its default.
 */
class InfoTag implements Visitor {
  private final ScriptNode node;

  public InfoTag(ScriptNode node) {
    this.node = node;
  }

  public void visit(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    RowData input = context.getInputRow();
    if (input.has("@info")) {
      ScriptCallback.Settings settings = context.getCallback().settings;
      context.push(infoRow());
      for (ScriptNode child : node.getChildren()) {
        String type = typeOf(child);
        if (("input".equals(type) && settings.trackInputs)
            || ("output".equals(type) && settings.trackOutputs)) {
          context.push(columnRow(child, type));
        }
      }
      throw new ScriptBreak();
    }
    for (ScriptNode child : node.getChildren()) {
      String name = child.getAttribute("name");
      String value = child.getAttribute("default");
      if ("input".equals(typeOf(child)) && name != null && value != null
          && StringUtils.isEmpty(input.getValue(name))) {
        input.put(name, value);
      }
    }
  }

  private static String typeOf(ScriptNode child) {
    String name = child.getName().toLowerCase(Locale.ROOT);
    if (name.equals("input")) {
      return "input";
    }
    return name.equals("attr") || name.equals("output") ? "output" : null;
  }

  private RowData infoRow() {
    RowData row = new RowData();
    row.setIgnoreCase(true);
    row.put("info:type", "info");
    for (NodeAttribute a : node.attributes) {
      String key = a.getName().equalsIgnoreCase("title") ? "name" : a.getName();
      putMapped(row, key, a.getValue());
    }
    ScriptNode root = node;
    while (root.parent != null) {
      root = root.parent;
    }
    row.put("info:methods", ScriptInfo.methodsOf(root));
    return row;
  }

  private static RowData columnRow(ScriptNode child, String type) {
    RowData row = new RowData();
    row.setIgnoreCase(true);
    row.put("info:type", type);
    for (NodeAttribute a : child.attributes) {
      putMapped(row, a.getName(), a.getValue());
      if (a.getName().equalsIgnoreCase("xs:type")) {
        row.put("info:datatype", a.getValue());
      }
    }
    return row;
  }

  /** key, readonly and desc/description become info:iskey, info:isreadonly, info:description. */
  private static void putMapped(RowData row, String name, String value) {
    if (name.indexOf(':') >= 0) {
      row.put(name, value);
      return;
    }
    String key = name.toLowerCase(Locale.ROOT);
    switch (key) {
      case "key": key = "iskey"; break;
      case "readonly": key = "isreadonly"; break;
      case "desc": key = "description"; break;
      default: break;
    }
    row.put("info:" + key, value);
  }
}
