/*
 * Receives markup-style output events: tags, attributes, fields, values, comments, CDATA,
 * entities, properties, pairs and line-numbered errors.
 */
package ZalroRio;

public interface TextSink 
{
	void writeBytes(byte[] data);
	void openTag(String tag);
	void addAttribute(String name, String targetName, String value, boolean skip);
	void closeTag(String tag);
	void error(int line, String message);
	void addValues(String tag, String[] values);
	void writeComment(String text);
	void writeCdata(String data);
	void writeEntity(String name);
	void setProperty(String property, String value);
	void addField(String name, String type, String value, boolean skip);
	void addPair(String name, String value);
}
