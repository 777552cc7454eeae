/*
 * Script function that returns the last segment of a path given as an attribute value, such as the
 * file name with its extension. describe builds the info markup shown to users.
 */
package ZalroRio;

import java.io.File;

public class FileNameFormatter extends BaseFunction implements ScriptFunction {

	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info").append(" title='[rss:attr | ").append(StringUtils.getName(this))
				.append("()]'").append(" desc='Returns the file name from the path represented by the attribute value.'>");
		sb.append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />");
		sb.append("<output desc='The name of the file including the file extension.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ScriptFunction#getFileName(java.lang.String, java.lang.String[])
	 */
	@Override
	public String evaluate(String pathValue, String[] parms) throws CacheException {
		try {
			// Empty or blank input gives an empty string rather than a name.
			if (StringUtils.isEmpty(pathValue) || StringUtils.isBlank(pathValue))
				return "";
			// File.getName returns the part after the last separator of the platform.
			File f = new File(pathValue);
			return f.getName();
		} catch (Exception t) {
			// The fallback splits at the last slash of either kind, so a\b/c.txt gives c.txt. A
			// final segment of . or .. gives an empty string.
			int idx = Math.max(pathValue.lastIndexOf("\\"), pathValue.lastIndexOf("/"));
			String name = pathValue;
			if (idx >= 0)
				name = pathValue.substring(idx + 1);
			if (name.equals("..") || name.equals("."))
				return "";
			return name;
		}
	}
}
