/*
 * Listener interface through which a data source reports items to a receiver. Items can be labels
 * or names by index, named numeric values, text pairs, records with format and url, flag arrays,
 * and binary data with a position. Other methods select an entry by index or by name.
 */
package ZalroRio;

public interface DataEventListener {

	void setLabel(int index, String label);

	void setNamedValue(String name, int number, String text);

	void setRecord(String text, String fullname, String partname, String format, String url, String label);

	void setAltLabel(int index, String label);

	void selectIndex(int index);

	void setIndexedName(int index, String label);

	void setTextPair(String name, String value);

	void setFlags(String vals, boolean[] flags);

	void setAltTextPair(String name, String value);

	void setFlaggedRecord(String text, String fullname, String partname, String format, String url, boolean flag);

	void setBinaryRecord(byte[] numbers, String name, String columns, String indexes, boolean[] flags);

	void selectName(String record);

	void selectAltIndex(int number);

	void setAltNamedValue(String name, int value, String extra);

	void setBinaryAt(int flags, long position, int length, byte[] data);
}
