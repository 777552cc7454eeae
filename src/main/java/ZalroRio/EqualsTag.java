package ZalroRio;

import java.util.Enumeration;

/** rsb:equals: runs its children when the attribute's value equals value. */
class EqualsTag extends ConditionTag {

  public EqualsTag(ScriptNode n) throws ScriptException {
    node = n;
    Enumeration<NodeAttribute> e = node.attributes.elements();
    while (e.hasMoreElements()) {
      NodeAttribute attribute = e.nextElement();
      String attributeName = attribute.getName();
      String attributeValue = attribute.getValue();
      if (attributeName.equalsIgnoreCase("attr")) {
        attrExpression = new ScriptExpression(attributeValue, node);
      } else if (attributeName.equalsIgnoreCase("value")) {
        compareExpression = new ScriptExpression(attributeValue, node);
      } else if (attributeName.equalsIgnoreCase("item")) {
        itemExpression = new ScriptExpression(attributeValue, node);
      } else if (attributeName.equalsIgnoreCase("action")) {
        action = attributeValue;
      } else {
        throw new ScriptException("rsb:equals", "Unknown attribute " + attributeName + ".", node);
      }
    }
    condition = "equals";
    if (attrExpression == null || compareExpression == null) {
      throw new ScriptException("rsb:equals",
          "Attribute 'attr' and 'value' must be specified for rsb:equals.", node);
    }
  }
}
