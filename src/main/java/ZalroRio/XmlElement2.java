/*
 * Represents one XML element whose list contents are its child elements. It keeps a tag name, text
 * content and an attribute list, and reads paths of the form "name", "name[n]" and "name@attr". An
 * element is loaded from a parsed node plus the codec's source text, and is written back as markup
 * through write, which calls open tag, body and close tag in that order. Elements whose tag was
 * prefixed with "image/" or "textInput/" at load time produce no output. The dirty flag is set by
 * setValue and cleared by write.
 */
package ZalroRio;

import java.util.Vector;

/**
 * The Vector's own elements are the child XmlElement2 objects; getChild and findChild cast each
 * one.
 */
class XmlElement2 extends Vector {
    private String tagName = "";
    private String content = "";
    /**
     * Set by setValue and cleared by write and initialize.
     */
    boolean dirty = false;
    boolean initialized = false;
    Vector attributes = new Vector();
    /**
     * This vector is separate from the Vector contents that hold the child elements; here it is
     * only cleared, in initialize.
     */
    Vector children = new Vector();
    /**
     * At 0 the body text is escaped on output; any other value writes it verbatim. Each parent
     * copies its value to its children.
     */
    public int indent = 0;

    public XmlElement2(String tagName, String content) {
        this.tagName = tagName;
        this.content = content;
    }

    public XmlElement2(XmlEntityCodec codec, XmlNode node, boolean includeChildren) throws DecodeException {
        this.loadNode(codec, node, includeChildren);
    }

    protected void loadNode(XmlEntityCodec codec, XmlNode node, boolean includeChildren) throws DecodeException {
        this.tagName = node.getName();
        XmlNode parent = node.getParent();
        // The parent's name is compared in lower case for "image" but exactly for "textinput", and
        // the prefixed names are later skipped by every write method.
        if (parent != null && parent.getName().toLowerCase().equals("image")) {
            this.tagName = "image" + "/" + this.tagName;
        } else if (parent != null && parent.getName().equals("textinput")) {
            this.tagName = "textInput" + "/" + this.tagName;
        }

        // The node's attribute vector is shared rather than copied, so setAttribute and initialize
        // also change the node's list.
        this.attributes = node.attributes;
        XmlNode source = node;
        int capacity = 16;
        if (includeChildren) {
            // With children included, the buffer is pre-sized to the node's content span;
            // otherwise 16 is enough for the node's own text.
            capacity = source.contentEnd - source.contentStart;
        }

        StringBuffer buffer = new StringBuffer(capacity);
        buffer.append(source.text.toString());
        if (includeChildren) {
            for (XmlNode child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Each child contributes its raw source text from the codec, markup included, and
                // that text is appended after the node's own text.
                buffer.append(codec.getText(child.sourceStart, child.sourceEnd));
            }
        }

        this.content = buffer.toString();
    }

    /**
     * Counts direct children whose tag equals the name exactly and returns the count as a string,
     * so no match gives "0".
     */
    public String countByName(String name) {
        int count = 0;

        for (int i = 0; i < this.size(); ++i) {
            XmlElement2 child = this.getChild(i);
            if (child.getTagName().equals(name)) {
                ++count;
            }
        }

        return "" + count;
    }

    /**
     * For a path "title@lang", finds the child "title" and returns its lang attribute. A missing
     * child gives "", but a missing attribute gives null.
     */
    public String getValue(String path) {
        String[] parts = StringUtils.split(path, "@");
        XmlElement2 child = this.findChild(parts[0]);
        if (child == null) {
            return "";
        } else {
            return parts.length > 1 ? child.getAttribute(parts[1]) : child.getContent();
        }
    }

    /**
     * Creates the child at the end when it does not exist, then sets the content or the attribute
     * named after "@", and marks this element dirty.
     */
    public void setValue(String path, String value) {
        String[] parts = StringUtils.split(path, "@");
        XmlElement2 child = this.findChild(parts[0]);
        if (child == null) {
            child = new XmlElement2(parts[0], "");
            this.add(child);
        }

        if (parts.length > 1) {
            child.setAttribute(parts[1], value);
        } else {
            child.setContent(value);
        }

        this.dirty = true;
    }

    public String getTagName() {
        return this.tagName;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAttribute(String name) {
        XmlAttribute attribute = this.findAttribute(name);
        return attribute == null ? null : attribute.value;
    }

    private XmlAttribute findAttribute(String name) {
        for (int i = 0; i < this.attributes.size(); ++i) {
            if (((XmlAttribute) this.attributes.elementAt(i)).getName().equals(name)) {
                return (XmlAttribute) this.attributes.elementAt(i);
            }
        }

        return null;
    }

    /**
     * An existing attribute keeps its position and only its value changes; a new one is appended.
     */
    public void setAttribute(String name, String value) {
        XmlAttribute attribute = this.findAttribute(name);
        if (attribute == null) {
            attribute = new XmlAttribute();
            this.attributes.add(attribute);
            attribute.name = name;
        }

        attribute.value = value;
    }

    public XmlElement2 getChild(int index) {
        return (XmlElement2) this.elementAt(index);
    }

    /**
     * An exact tag match wins first. Otherwise "name[n]" counts matching tags starting at the
     * first child with that base name, where index 0 is that child. A non-numeric index throws
     * NumberFormatException.
     */
    public XmlElement2 findChild(String name) {
        for (int i = 0; i < this.size(); ++i) {
            XmlElement2 child = this.getChild(i);
            if (child.getTagName().equals(name)) {
                return child;
            }

            // "name[n]" addresses the n-th element of that name after the first match
            if (name.endsWith("]") && name.indexOf("[") >= 0 && child.getTagName().equals(name.substring(0, name.indexOf("[")))) {
                int n = Integer.parseInt(name.substring(name.indexOf("[") + 1, name.length() - 1));
                for (int j = i; j < this.size(); ++j) {
                    // Example with "item[2]" and items at positions 1, 3 and 4: n drops 2→1 at 1,
                    // 1→0 at 3, then matches 0 at 4, returning the third item. Fewer matches gives
                    // null.
                    if (this.getChild(j).getTagName().equals(child.getTagName()) && n-- == 0) {
                        return this.getChild(j);
                    }
                }
                return null;
            }
        }

        return null;
    }

    public void writeOpenTag(StringBuffer buffer) {
        if (!this.tagName.startsWith("image" + "/") && !this.tagName.toLowerCase().startsWith("textinput" + "/")) {
            buffer.append("<" + this.tagName);
            this.writeAttributes(buffer);
            if (this.hasContent()) {
                // Text content keeps the closing text on the same line; an element with only
                // children gets a line break after '>'.
                buffer.append(this.content.length() > 0 ? ">" : ">\r\n");
            } else {
                // An element with neither content nor children becomes a self-closing tag, and
                // writeCloseTag then writes nothing.
                buffer.append("/>" + "\r\n");
            }

        }
    }

    public boolean hasContent() {
        return this.content.length() > 0 || this.size() > 0;
    }

    public void writeAttributes(StringBuffer buffer) {
        for (int i = 0; i < this.attributes.size(); ++i) {
            XmlAttribute attribute = (XmlAttribute) this.attributes.elementAt(i);
            buffer.append(" ");
            // A non-empty prefix is written as "prefix:" before the attribute name.
            if (attribute.prefix.length() > 0) {
                buffer.append(attribute.prefix + ":");
            }

            buffer.append(attribute.name + "=\"" + escapeXml(attribute.value, true) + "\"");
        }

    }

    public void writeCloseTag(StringBuffer buffer) {
        if (!this.tagName.startsWith("image" + "/") && !this.tagName.toLowerCase().startsWith("textinput" + "/")) {
            if (this.hasContent()) {
                buffer.append("</" + this.tagName + ">\r\n");
            }

        }
    }

    public void writeBody(StringBuffer buffer) {
        if (!this.tagName.startsWith("image" + "/") && !this.tagName.toLowerCase().startsWith("textinput" + "/")) {
            if (this.hasContent()) {
                // The own content comes before all children, so mixed text is never placed between
                // child elements.
                buffer.append(this.indent == 0 ? escapeXml(this.content, false) : this.content);

                for (int i = 0; i < this.size(); ++i) {
                    // Children take this element's indent before writing, so the escaping choice
                    // spreads down the whole tree.
                    this.getChild(i).setIndent(this.indent);
                    this.getChild(i).write(buffer);
                }
            }

        }
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    /**
     * Always escapes &, < and >; a double quote becomes &quot; only in attribute mode. For
     * example, a<"b" becomes a&lt;&quot;b&quot; as an attribute value but a&lt;"b" as text.
     */
    static String escapeXml(String text, boolean quoteAttribute) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                    buffer.append(ch);
                    break;
                case '"':
                    if (quoteAttribute) {
                        buffer.append("&quot;");
                    } else {
                        buffer.append(ch);
                    }
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                default:
                    buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    /**
     * The three steps must run in this order to produce well-formed markup; the dirty flag is
     * cleared even for skipped prefixed elements.
     */
    public void write(StringBuffer buffer) {
        this.writeOpenTag(buffer);
        this.writeBody(buffer);
        this.writeCloseTag(buffer);
        this.dirty = false;
    }

    /**
     * Clears the children, the attributes and the text, and clears the tag name only when it is
     * "item"; other tag names survive.
     */
    public void initialize() {
        this.clear();
        this.attributes.clear();
        this.children.clear();
        if (this.tagName.equals("item")) {
            this.tagName = "";
        }

        this.content = "";
        this.dirty = false;
    }

    @Override
    public Object clone() {
        // Vector.clone copies the child list but not the children themselves, and the attribute
        // and children vectors stay shared with the original.
        return super.clone();
    }
}
