package ZalroRio;

/**
 * rsb:script: the script's root, and with method="GET" (or "GET,POST"...) a block that runs
 * only when the call's method, the input's @x-http-method (GET when not given), is one of them.
 */
class ScriptTag implements Visitor {
  private final ScriptNode node;
  private final String[] methods;

  public ScriptTag(ScriptNode node) throws ScriptException {
    this.node = node;
    String method = null;
    for (NodeAttribute attribute : node.attributes) {
      String name = attribute.getName();
      if (name.equalsIgnoreCase("method")) {
        method = attribute.getValue();
      } else if (!name.startsWith("xmlns")) {
        throw new ScriptException("rsb:script", "Unknown attribute " + name + ".", node);
      }
    }
    this.methods = method == null ? null : method.split("\\s*,\\s*");
  }

  public void visit(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    if (methods != null) {
      String called = context.lookupValue("_input", "@x-http-method");
      if (StringUtils.isEmpty(called)) {
        called = "GET";
      }
      boolean selected = false;
      for (String method : methods) {
        selected |= method.trim().equalsIgnoreCase(called.trim());
      }
      if (!selected) {
        return;
      }
    }
    RssContext.visitChildren(node, context);
  }
}
