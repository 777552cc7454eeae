package ZalroRio;

/** rsb:set: sets the attribute (in item, or [item.]attr, or the current item) to value; "attr#" adds a value. */
class SetTag implements Visitor {
  private final ScriptNode node;
  private ScriptExpression attr;
  private ScriptExpression value;
  private ScriptExpression item;

  public SetTag(ScriptNode node) throws ScriptException {
    this.node = node;
    for (NodeAttribute attribute : node.attributes) {
      String name = attribute.getName();
      if (name.equalsIgnoreCase("attr")) {
        attr = new ScriptExpression(attribute.getValue(), node);
      } else if (name.equalsIgnoreCase("value")) {
        value = new ScriptExpression(attribute.getValue(), node);
      } else if (name.equalsIgnoreCase("item")) {
        item = new ScriptExpression(attribute.getValue(), node);
      } else {
        throw new ScriptException("rsb:set", "Unknown attribute " + name + ".", node);
      }
    }
    if (attr == null) {
      throw new ScriptException("rsb:set", "Attribute 'attr' must be specified for rsb:set.", node);
    }
  }

  public void visit(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    context.assign(item == null ? null : item.evaluate(context), attr.evaluate(context),
        value == null ? "" : value.evaluate(context));
  }
}
