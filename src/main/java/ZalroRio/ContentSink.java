/*
 * Declares the callbacks through which a producer hands content over piece by piece: begin,
 * element starts with flags and namespace, attributes, text, comments, bytes, lengths, marks,
 * numbers, options and end.
 */
package ZalroRio;

public abstract interface ContentSink {
	public abstract void onBegin(int offset);
	public abstract void onAttribute(int extNamespace,String name);
	public abstract void onElementStart(String tagString,int flags,String namespace);
	public abstract void onBinary(byte[] b);
	public abstract void onText(int len, String text);
	public abstract void onLength(int l);
	public abstract void onMark(int len);
	public abstract void onComment(int len,String text);
	public abstract void onEnd();
	public abstract void onData(byte[] b);
	public abstract void onNumber(int l);
	public abstract void onOption(int option);
}
