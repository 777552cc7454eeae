/*
 * Builds a check tag from a script node's attributes and runs it in one of two ways: it either
 * defers to the inherited condition test on 'attr', or it tests a plain 'value' expression itself.
 * The constructor accepts only attr, item, action and value, and requires either attr or value.
 * evaluate picks its path by whether value was given.
 */
package ZalroRio;

import java.util.Enumeration;

class CheckTag extends ConditionTag {

    /**
     * Set only by the 'value' attribute; when non-null it replaces the inherited attribute-based
     * test in evaluate.
     */
    private ScriptExpression valueExpression = null;

    public CheckTag(ScriptNode n) throws ScriptException {

        super();

        node = n;

        // get the attribute list from the node

        elseTag = null;

        int numattributes = 0;
        Enumeration l = node.attributes.elements();

        for (; l.hasMoreElements();) {

            // get attribute

            NodeAttribute attribute = (NodeAttribute) l.nextElement();

            // get attribute name and value

            String attributeName = attribute.getName();
            String attributeValue = attribute.getValue();

            // set tag 
            if (attributeName.equalsIgnoreCase("attr")) {
                attrExpression = new ScriptExpression(attributeValue, node);
            } else if (attributeName.equalsIgnoreCase("item")) {
                itemExpression = new ScriptExpression(attributeValue, node);
            } else if (attributeName.equalsIgnoreCase("action")) {
                action = attributeValue;
            } else if (attributeName.equalsIgnoreCase("value")) {
                valueExpression = new ScriptExpression(attributeValue, node);
            } else {

                // Any other attribute name, compared without regard to case, fails construction.
                throw new ScriptException("rsb:check", "Unknown attribute " + attributeName + ".", node);
            }

            numattributes++;
        }

        // Fixes the inherited condition to 'hasvalue', which the attr path uses.
        condition = "hasvalue";

        if ((attrExpression == null) && (valueExpression == null)) {
            throw new ScriptException("rsb:check", "Attribute 'attr' or 'value'"
                    + " must be specified for rsb:check.", node);
        }
        if (valueExpression != null && (attrExpression != null || compareExpression != null)) {
            throw new ScriptException("rsb:check", "If 'value' is specified 'attr'"
                    + " may not be specfied in rsb:check.", node);
        }
    }

    @Override
    public void evaluate(RssContext context) throws SqlException {
        // Without 'value', the inherited evaluation handles attr, item and the else tag.
        if (valueExpression == null) {
            super.evaluate(context);
        } else {
            String value = valueExpression.evaluate(context);
            // An empty result or 'false' in any letter case counts as false, so 'FALSE' runs the
            // else tag while '0' or 'no' run the children.
            if (value.equals("") || value.equalsIgnoreCase("false")) {
                if (elseTag != null) {
                    this.elseTag.evaluate(context);
                }
            } else {
                // Children run in order, and a child whose handler is null is skipped.
                Enumeration l = node.getChildren().elements();
                for (; l.hasMoreElements();) {
                    ScriptNode child = (ScriptNode) l.nextElement();
                    Visitor visitor = (Visitor) child.handler;
                    if (visitor != null) {
                        visitor.visit(context);
                    }
                }
            }
        }
    }
}
