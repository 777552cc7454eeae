package ZalroRio;

/**
 * The base of the conditional tags (rsb:check, rsb:equals, rsb:notequals). The attribute named
 * by attr (in the item named by item, or in the current item) is tested by the condition:
 * "hasvalue" (it has a non-empty value), "equals" or "notequals" (against value). When the test
 * holds the children run; otherwise the rsb:else child runs, or with action="break" the
 * script stops.
 */
abstract class ConditionTag implements Visitor, ChildTagListener {
  protected ScriptNode node;
  protected ElseTag elseTag;
  protected ScriptExpression attrExpression;
  protected ScriptExpression itemExpression;
  protected ScriptExpression compareExpression;
  protected String action;
  protected String condition;

  protected ConditionTag() {
  }

  public void visit(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    evaluate(context);
  }

  public void evaluate(RssContext context) throws SqlException {
    if (test(context)) {
      runChildren(context);
    } else if ("break".equalsIgnoreCase(action)) {
      throw new ScriptBreak();
    } else if (elseTag != null) {
      elseTag.evaluate(context);
    }
  }

  protected boolean test(RssContext context) throws CacheException {
    String item = itemExpression == null ? null : itemExpression.evaluate(context);
    String value = context.lookupValue(item, attrExpression.evaluate(context));
    if ("hasvalue".equals(condition)) {
      return value != null && value.length() > 0;
    }
    String compare = compareExpression == null ? "" : compareExpression.evaluate(context);
    boolean equal = compare.equals(value == null ? "" : value);
    if ("equals".equals(condition)) {
      return equal;
    }
    if ("notequals".equals(condition)) {
      return !equal;
    }
    throw new ScriptException(node.getName(), "Unknown condition " + condition + ".", node);
  }

  protected void runChildren(RssContext context) throws CacheException {
    RssContext.visitChildren(node, context);
  }

  /** Takes an rsb:else child out of the children: it runs when the condition does not hold. */
  public void addChildTag(ScriptNode child) {
    if (child.handler instanceof ElseTag) {
      node.removeChild(child);
      elseTag = (ElseTag) child.handler;
    }
  }
}
