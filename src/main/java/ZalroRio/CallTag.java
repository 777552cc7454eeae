package ZalroRio;

/**
 * rsb:call: runs the operation op with the input item (by default the current item). For each
 * row the operation pushes, the children run with that row as the current item and, when
 * output is given, as the item of that name.
 */
class CallTag implements Visitor {
  private final ScriptNode node;
  private ScriptExpression op;
  private String input;
  private String output;

  public CallTag(ScriptNode node) throws ScriptException {
    this.node = node;
    for (NodeAttribute attribute : node.attributes) {
      String name = attribute.getName();
      if (name.equalsIgnoreCase("op")) {
        op = new ScriptExpression(attribute.getValue(), node);
      } else if (name.equalsIgnoreCase("input")) {
        input = attribute.getValue();
      } else if (name.equalsIgnoreCase("output")) {
        output = attribute.getValue();
      } else {
        throw new ScriptException("rsb:call", "Unknown attribute " + name + ".", node);
      }
    }
    if (op == null) {
      throw new ScriptException("rsb:call", "Attribute 'op' must be specified for rsb:call.", node);
    }
  }

  public void visit(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    RowData in = context.itemOrCurrent(input, "rsb:call", node);
    RowData previous = output == null ? null : context.getItem(output);
    ResultStore body = (callContext, row) -> {
      if (output != null) {
        context.setItem(output, row);
      }
      context.pushCurrent(row);
      try {
        RssContext.visitChildren(node, context);
      } finally {
        context.popCurrent();
      }
    };
    try {
      context.call(op.evaluate(context), in, body, null, new RowData());
    } finally {
      if (output != null) {
        context.setItem(output, previous);
      }
    }
  }
}
