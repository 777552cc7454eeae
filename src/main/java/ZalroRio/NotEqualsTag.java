package ZalroRio;

import java.util.Enumeration;

class NotEqualsTag extends TagBase {

    public NotEqualsTag(TagContext ctx) throws TagException {
        this.context = ctx;
        this.expression = null;
        int count = 0;

        Enumeration enu = this.context.attributes.elements();

        while (enu.hasMoreElements()) {
            Attribute attribute = (Attribute) enu.nextElement();
            String attributeName = attribute.getName();
            String attributeValue = attribute.getValue();

            if (attributeName.equalsIgnoreCase("attr")) {
                this.attr = new ExprValue(attributeValue, this.context);
            } else if (attributeName.equalsIgnoreCase("value")) {
                this.value = new ExprValue(attributeValue, this.context);
            } else if (attributeName.equalsIgnoreCase("item")) {
                this.item = new ExprValue(attributeValue, this.context);
            } else if (attributeName.equalsIgnoreCase("action")) {
                this.action = attributeValue;
            } else {
                throw new TagException("rsb:notequals", "Unknown attribute " + attributeName + ".", this.context);
            }

            count++;
        }

        this.tagName = "notequals";

        if (attr == null || value == null) {
            throw new TagException("rsb:notequals", "Attribute 'attr' and 'value' must be specified for rsb:notequal.", this.context);
        }
    }
}
