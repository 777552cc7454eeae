/*
 * Keeps an XML element tree in which each node holds a doubly linked list of children, a parent
 * link, a child count and text, and resolves slash-separated paths against it. navigate takes one
 * path step per call from a StringTokenizer and recurses into the match; it supports ., .., plain
 * names, * and empty names, numeric positions, and last() with an optional minus offset.
 * matchIndex records the position used to reach a node, and getPath builds paths from names or
 * those positions.
 */
package ZalroRio;

/**
 * An xml node/element (tag).
 */
public class XmlElement extends XmlNode {
	private XmlElement parent;
	private XmlElement prevSibling;
	private XmlElement nextSibling;
	private XmlElement firstChild;
	private XmlElement lastChild;
	StringBuffer text = new StringBuffer();
	int index;
	int depth;
	/**
	 * Raised by insertAfter; navigate uses it to reject positions past the end.
	 */
	private int childCount = 0;
	private String name = "";
	/**
	 * Position last used by navigate to reach this node; getSegment shows it in brackets when the
	 * name is empty.
	 */
	private int matchIndex = 0;

	public XmlElement() {
	}

	/**
	 * Creates a new XmlElement child of the specified parent.
	 */
	public XmlElement(XmlElement parent, int index) {
		this(parent, "", index);
	}

	public XmlElement(XmlElement parent, String name, int index) {
		this.name = name;
		this.parent = parent;
		this.index = index;
	}

	/**
	 * The local name for this node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the local name for this node.
	 */
	public void setName(String value) {
		name = value;
	}

	private String getSegment() {
		if (name.length() > 0)
			return name;
		return "[" + matchIndex + "]";
	}

	/**
	 * The path to this node.
	 */
	public String getPath() {
		// Recurses up through the parents, so the root adds a leading slash: child b of root a
		// gives /a/b, and an unnamed node reached as [2] gives /a/[2].
		String parentPath = "";
		if (parent != null)
			parentPath = parent.getPath();
		return parentPath + "/" + getSegment();
	}

	/**
	 * The parent of this element.
	 */
	public XmlElement getParent() {
		return parent;
	}

	/**
	 * Returns copies of the child elements of this node.
	 */
	public java.util.Vector getChildren() {
		// Copies carry only name, index and text, with no parent or children, so changes to them
		// do not reach this tree.
		java.util.Vector result = new java.util.Vector(childCount);

		XmlElement e = firstChild;
		while (e != null) {
			XmlElement copy = new XmlElement(null, e.name, e.index);
			copy.setText(e.getText());
			result.add(copy);
			e = e.nextSibling;
		}

		return result;
	}

	/**
	 * Returns matching elements node or null if no matches.
	 */
	public XmlElement navigate(java.util.StringTokenizer st, boolean justSelf, boolean zeroBased) {
		XmlElement result = null;
		// Each call reads one token; with justSelf the token must name this node itself, which
		// lets the first step of a path match the root.
		String pathElement = st.nextToken();

		if (pathElement.equals(".")) {
			result = this;
		} else if (pathElement.equals("..")) {
			result = parent;
		} else {
			int startIndex = 0;
			int pos = 0;
			String predicate = "";

			if ((pos = pathElement.indexOf("[")) > -1) { // pathElement
															// is "foo[1]"
															// or "foo[last()]"
				predicate = pathElement.substring(pos + 1, pathElement.indexOf("]", pos)).trim();
				pathElement = pathElement.substring(0, pos).trim();
			}

			if (predicate.length() > 0 && firstChild != null) {
				// Positions count from 1 unless zeroBased, and only among children that match the
				// name: for children a, b, a, the step a[2] reaches the third child.
				if (isDigits(predicate)) {
					int i = parseIndex(predicate);
					if (zeroBased)
						i++;

					// The range check uses the total child count, not the number of matches, so a
					// position past the matches runs the walk out to null.
					if (i < 1 || i > childCount)
						return null;
					if (justSelf) {
						if (i != 1)
							return null;
					} else {
						result = firstChild;
						while (result != null) {
							if (result.matchesName(pathElement))
								i--;
							if (i == 0) {
								break;
							}
							result = result.nextSibling;
						}
						if (result != null)
							result.matchIndex = parseIndex(predicate);
					}
				} else if (predicate.startsWith("last()")) {
					// last() picks the last matching child and last()-1 the one before it, walking
					// back from lastChild; a non-numeric offset returns null.
					int negativeOffset = 0;
					if ((pos = predicate.indexOf("-")) > -1) {
						String offset = predicate.substring(pos + 1).trim();
						if (!isDigits(offset))
							return null;
						negativeOffset = parseIndex(offset);
					}
					result = lastChild;
					// The stored position is the total child count minus the offset, not a count
					// of matching children.
					int index = result.parent.childCount - negativeOffset;
					while (result != null) {
						if (result.matchesName(pathElement)) {
							if (negativeOffset == 0)
								break;
							negativeOffset--;
						}
						result = result.prevSibling;
					}

					if (result != null)
						result.matchIndex = index;
				} else
					return null; // unsupported predicate

			} else if (!justSelf) {
				// Without a predicate, the first child whose name matches is taken.
				result = firstChild;
				while (result != null && !result.matchesName(pathElement))
					result = result.nextSibling;
			}

		}

		if (justSelf && matchesName(pathElement))
			result = this;

		// Later steps always search children, never the node itself.
		if (st.hasMoreTokens() && result != null)
			return result.navigate(st, false, zeroBased);

		return result;
	}

	/**
	 * Returns true if the local name of this node matches name.
	 */
	public boolean matchesName(String name) {
		// An empty name or * matches any node; other names compare ignoring case.
		if (name.length() == 0 || name.equals("*"))
			return true;
		return this.name.equalsIgnoreCase(name);
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		// Also true for the empty string.
		return true;
	}

	private static int parseIndex(String value) {
		// Expects digits only, as isDigits checks before each call.
		int result = 0;
		for (int i = 0; i < value.length(); i++) {
			result = result * 10 + (value.charAt(i) - '0');
		}
		return result;
	}

	/**
	 * Adds a new child node to the collection.
	 */
	public void addChild(XmlElement child) {
		child.parent = this;
		insertAfter(lastChild, child);
	}

	private void insertAfter(XmlElement other, XmlElement newElement) {
		childCount++;

		// With no children yet, appendChild makes the node the only child; addChild always passes
		// lastChild, so later children are linked after it.
		if (firstChild == null || lastChild == null || other == null) {
			appendChild(newElement);
		} else {
			XmlElement oldNext = other.nextSibling;
			other.nextSibling = newElement;
			newElement.prevSibling = other;
			newElement.nextSibling = oldNext;
			if (oldNext == null)
				lastChild = newElement;
		}
	}

	/**
	 * When children already exist, the node is placed before firstChild, not after lastChild.
	 */
	private void appendChild(XmlElement newElement) {
		if (firstChild == null) {
			lastChild = newElement;
			firstChild = newElement;
			newElement.nextSibling = null;
			newElement.prevSibling = null;
		} else {
			newElement.nextSibling = firstChild;
			firstChild.prevSibling = newElement;
			firstChild = newElement;
		}
	}

	public String getText() {
		return text.toString();
	}

	public void setText(String newText) {
		// Replaces the contents of the existing buffer, not the buffer itself.
		text.setLength(0);
		text.append(newText);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
