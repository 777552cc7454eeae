package ZalroRio;

/**
 * rsb:else: the branch a conditional tag (or rsb:match) runs when its test fails. The compiler
 * rejects an rsb:else that no such tag takes.
 */
class ElseTag implements Visitor {
  private final ScriptNode node;

  public ElseTag(ScriptNode node) throws ScriptException {
    this.node = node;
    if (!node.attributes.isEmpty()) {
      throw new ScriptException("rsb:else", "Unknown attribute "
          + node.attributes.get(0).getName() + ".", node);
    }
  }

  /** Runs the branch. */
  public void evaluate(RssContext context) throws CacheException {
    context.beginTag();
    context.setPosition(node.position);
    RssContext.visitChildren(node, context);
  }

  public void visit(RssContext context) throws CacheException {
    evaluate(context);
  }
}
