/*
 * Builds a not-equals condition from a script node's attributes. attr, value and item become
 * expressions, and action is kept as text.
 */
package ZalroRio;

import java.util.Enumeration;

class NotEqualsTag extends ConditionTag {

    public NotEqualsTag(ScriptNode ctx) throws ScriptException {
        this.node = ctx;
        this.compareExpression = null;
        int count = 0;

        Enumeration enu = this.node.attributes.elements();

        while (enu.hasMoreElements()) {
            NodeAttribute attribute = (NodeAttribute) enu.nextElement();
            String attributeName = attribute.getName();
            String attributeValue = attribute.getValue();

            // Names match case-insensitively. A repeated attribute overwrites the earlier one, and
            // any other name throws at once.
            if (attributeName.equalsIgnoreCase("attr")) {
                this.attrExpression = new ScriptExpression(attributeValue, this.node);
            } else if (attributeName.equalsIgnoreCase("value")) {
                this.compareExpression = new ScriptExpression(attributeValue, this.node);
            } else if (attributeName.equalsIgnoreCase("item")) {
                this.itemExpression = new ScriptExpression(attributeValue, this.node);
            } else if (attributeName.equalsIgnoreCase("action")) {
                this.action = attributeValue;
            } else {
                throw new ScriptException("rsb:notequals", "Unknown attribute " + attributeName + ".", this.node);
            }

            count++;
        }

        this.condition = "notequals";

        // attr and value are required; item and action may be absent. For example, a node with
        // only attr and value passes, while a node with only attr throws.
        if (attrExpression == null || compareExpression == null) {
            throw new ScriptException("rsb:notequals", "Attribute 'attr' and 'value' must be specified for rsb:notequal.", this.node);
        }
    }
}
