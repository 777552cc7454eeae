/*
 * Handler for an rsb:match script tag. The constructor reads the pattern, value and type
 * attributes, rejects any other attribute, and maps the type to a matching mode. visit evaluates
 * both expressions and tests them by exact equality, glob or regex find. On a match it runs the
 * child handlers; otherwise it runs the else handler that addChildTag captured.
 */
package ZalroRio;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueMatcher implements ChildTagListener, Visitor 
{
	private int mode=0;
	private Visitor fallback;
	private ScriptNode tag;
	private ScriptExpression pattern;
	/**
	 * With no type attribute, matching defaults to exact.
	 */
	private String type="exact";
	private ScriptExpression value;
	private Pattern regex;
	private static final int EXACT = 0;
	private static final int GLOB = 1;
	private static final int REGEX = 2;

	public ValueMatcher(ScriptNode tag) throws ScriptException {
		this.tag = tag;
		this.fallback = null;
		int idx = 0;
		for (Enumeration<NodeAttribute> attrs = this.tag.attributes.elements(); attrs.hasMoreElements();) 
		{
			NodeAttribute at = (NodeAttribute) attrs.nextElement();
			String atName = at.getName();
			String atValue = at.getValue();
			if (atName.equalsIgnoreCase("pattern")) 
				this.pattern = new ScriptExpression(atValue, this.tag);
			else if (atName.equalsIgnoreCase("type"))
				this.type = atValue;
			else if (atName.equalsIgnoreCase("value"))
				this.value = new ScriptExpression(atValue, this.tag);
			else
				throw new ScriptException("rsb:match", "Unknown attribute " + atName + ".", this.tag);
			idx++;
		}
		if ((this.value == null) || (this.pattern == null))
			throw new ScriptException("rsb:match", "The attribute 'value' & 'pattern' must be specified for a rsb:match.", this.tag);
		// The type comparison is case-sensitive, so "Exact" is rejected.
		if (this.type.equals("exact"))
			mode = EXACT;
		else if (this.type.equals("glob"))
			mode = GLOB;
		else if (this.type.equals("regex"))
			mode = REGEX;
		else
			throw new ScriptException("rsb:match", "The attribute 'type' can only be 'exact', 'glob' or 'regex'.", this.tag);
	}

	public void visit(RssContext context) throws SqlException 
	{
		context.beginTag();
		context.setPosition(this.tag.position);
		boolean matched = false;

		String valueText = this.value.evaluate(context);
		String patternText = this.pattern.evaluate(context);
		switch (this.mode) {
		case EXACT:
			// Exact mode is a case-sensitive string comparison.
			if (patternText.equals(valueText)) {
				matched = true;
			}
			break;
		case GLOB:
			if (Glob.matches(valueText, patternText))
				matched = true;
			break;
		case REGEX:
			// recompile when the pattern can change between evaluations
			if ((this.regex == null) || (this.pattern.isDynamic())) {
				this.regex = Pattern.compile(patternText);
			}           
			Matcher m = this.regex.matcher(valueText);
			// find() accepts a match anywhere in the value, so pattern "ab" matches "xaby".
			if (m.find()) {
				matched = true;
			}
			break;
		}
		if (matched)
		{
			// Children run in order; a child with no handler is skipped.
			Enumeration<ScriptNode> elems = this.tag.getChildren().elements();
			while (elems.hasMoreElements()) 
			{
				Visitor v = (Visitor)((ScriptNode)elems.nextElement()).handler;
				if (v != null)
					v.visit(context);
			}
		}
		else if (this.fallback != null)
			this.fallback.visit(context);
	}

	public void addChildTag(ScriptNode child) {
		// The else tag is removed from the children so that it does not run on a match; if several
		// are added, the last one becomes the fallback.
		if ((child.handler instanceof ElseTag)) {
			this.tag.removeChild(child);
			this.fallback = ((ElseTag)child.handler);
		}
	}
}
