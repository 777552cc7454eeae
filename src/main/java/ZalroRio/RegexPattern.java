/*
 * Wraps java.util.regex.Pattern, translating the class's own flag bits into Pattern flags before
 * compiling.
 */
package ZalroRio;

import java.util.regex.Pattern;

class RegexPattern
{
	public static final int FLAG_NONE = 0;
	public static final int FLAG_DOTALL = 1;
	public static final int FLAG_MULTILINE = 2;
	public static final int FLAG_CASE_INSENSITIVE = 4;
	
	private int flags = 0;
	private Pattern pattern = null;

	public RegexPattern(String pattern)
	{
		this(pattern, 0);
	}
	
	public RegexPattern(String pattern, int flags)
	{
		// Each bit is tested on its own, so flags combine: 5 (DOTALL plus CASE_INSENSITIVE)
		// compiles with Pattern.DOTALL | Pattern.CASE_INSENSITIVE, and other bits are ignored.
		if ((flags & FLAG_DOTALL) == FLAG_DOTALL)
			this.flags |= Pattern.DOTALL;
		if ((flags & FLAG_MULTILINE) == FLAG_MULTILINE)
			this.flags |= Pattern.MULTILINE;
		
		if ((flags & FLAG_CASE_INSENSITIVE) == FLAG_CASE_INSENSITIVE)
			this.flags |= Pattern.CASE_INSENSITIVE;			
			
		this.pattern = Pattern.compile(pattern, this.flags);
	}
	
	public String getPattern()
	{
		return this.pattern.pattern();
	}
	
	public boolean matches(String string)
	{
		// Whole-string match, not a search for a substring.
		return this.pattern.matcher(string).matches();
	}

	public RegexMatcher matcher(String string)
	{
		return new RegexMatcher(string, this.pattern.matcher(string));
	}
	
	public static String replaceFirst(String input, String pattern, String replacement)
	{
		RegexMatcher matcher = new RegexPattern(pattern, 0).matcher(input);
		// With no match the input comes back unchanged; otherwise the matcher, positioned by find,
		// replaces the first match.
		if (!matcher.find())
			return input;
		
		return matcher.replace(replacement);
	}
}
