package ZalroRio;

/** rsb:push: pushes the item (by default the current item) as a result row. */
class PushTag implements Visitor {
  private final ScriptNode node;
  private ScriptExpression item;

  public PushTag(ScriptNode node) throws ScriptException {
    this.node = node;
    for (NodeAttribute attribute : node.attributes) {
      if (attribute.getName().equalsIgnoreCase("item")) {
        item = new ScriptExpression(attribute.getValue(), node);
      } else {
        throw new ScriptException("rsb:push", "Unknown attribute " + attribute.getName() + ".", node);
      }
    }
  }

  public void visit(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    context.push(context.itemOrCurrent(item == null ? null : item.evaluate(context), "rsb:push", node));
  }
}
