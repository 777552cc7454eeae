/*
 * Script function that searches an attribute value for a regular expression and returns one match
 * as a string. describe returns help markup for the pattern, index and option inputs. evaluate
 * reads the parameters in that order, turns option names into Pattern flags, compiles the pattern
 * and walks the matches with a Matcher.
 */
package ZalroRio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The implementation of the RegexMatch function.
 */
public class RegexMatchFunction extends BaseFunction implements ScriptFunction
{
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtils.getName(this) + "(pattern[, index][, option])]' desc='Searches the string represented by the attribute value for an occurrence of the regular expression supplied in the pattern parameter.'>" +
			"<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
			"<input name='pattern' desc='The regular expression pattern to match.' required='true' />" +
				"<input name='index'   desc='The optional numbered index of the match to return. The default is 0.' default='0'/>" +
				"<input name='option'   desc='The optional comma-separated list of regular expression options. Some of the "
			+
					"commonly used options are IgnoreCase, Multiline, Singleline, and IgnorePatternWhitespace.' default='' />" +
					"<output                     desc='The result of the regular expression match.'/>" +
				"</rsb:info>";
	}

	/**
	 * Needs at least the pattern parameter; an attribute value that StringUtils.isEmpty reports
	 * empty is returned unchanged, and an empty pattern yields "". An invalid pattern makes
	 * Pattern.compile throw PatternSyntaxException, which is unchecked and not caught here.
	 */
	@Override
	public String evaluate(String attributeValue, String[] parameters)
				throws CacheException
	{
		if(parameters.length < 1)
		{
			throw new CacheException(StringUtils.getName(this),
						"You must set at least one parameter.");
		}
		else
		{
			if(StringUtils.isEmpty(attributeValue))
			{
				return attributeValue;
			}
			else
			{
				if(StringUtils.isEmpty(parameters[0]))
				{
					return "";
				}
				else
				{
					// Stays -1 when no index is given, which selects the first match; a supplied
					// index goes through StringUtils.toInt with 0 as its second argument.
					int i = -1;
					if(parameters.length > 1)
					{
						i = StringUtils.toInt(parameters[1], 0);
					}

					int options = 0;
					if(parameters.length > 2)
					{
						// convert the named options in the option string
						// into a bit mask
						String opt = parameters[2].toLowerCase();
						
						// Names are found by substring search on the lowered string, so case and
						// separators do not matter: "IgnoreCase, Multiline" sets CASE_INSENSITIVE
						// and MULTILINE.
						if (opt.indexOf("singleline") >= 0)
						{
							options |= Pattern.DOTALL;
						}
						
						if (opt.indexOf("multiline") >= 0)
						{
							options |= Pattern.MULTILINE;
						}
						
						if (opt.indexOf("ignorecase") >= 0)
						{
							options |= Pattern.CASE_INSENSITIVE;
						}
						
						if (opt.indexOf("ignorepatternwhitespace") >= 0)
						{
							options |= Pattern.COMMENTS;
						}
					}

					Pattern p = null;
					if(options == 0)
					{
						// use default options (case sensitive)
						p = Pattern.compile(parameters[0]);
					}
					else
					{
						// use custom options
						p = Pattern.compile(parameters[0], options);
					}
					final Matcher m = p.matcher(attributeValue);
					if(i < 0)
					{
						if(m.find())
						{
							return m.group(); // grab the match
						}
						else
						{
							return "";
						}
					}
					// Counts matches from 0. Example: value "a1b22c333", pattern "\d+" and index 1
					// skip "1" and return "22"; index 3 runs out of matches and returns "". An
					// explicit negative index takes the branch above and returns the first match.
					int matches = 0;
					while(m.find())
					{
						if(matches == i)
						{
							return m.group(); // grab the match
						}
						++matches;
					}
					return "";
				}
			}
		}
	}
}
