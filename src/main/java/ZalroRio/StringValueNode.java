package ZalroRio;

/**
 * Parser node holding a string value.
 */
class StringValueNode extends ParserNode {

    public StringValueNode() {
        // Fixed constructor setup for every string node.
        init(13, 1);
    }

    /**
     * Text and value are the same stored string under two names.
     */
    public String getText() {
        return getValue();
    }

    public void setText(String text) {
        setValue(text);
    }
}
