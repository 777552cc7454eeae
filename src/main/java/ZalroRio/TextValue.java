/*
 * Typed value of type 6 that holds one string. It writes that string with its type and reads it
 * back followed by readTail.
 */
package ZalroRio;

class TextValue extends TypedValue {

	public TextValue() {
		type = 6;
	}

	String text;

	public void set(String value) {
		text = value;
	}

	public String get() {
		return text;
	}

	public void clear() {
		text = null;
	}

	@Override
	public void writeTo(ValueStream os) throws ErrorCodeException {
		os.writeString(text, type);

	}

	@Override
	public void readFrom(ValueStream is) throws ErrorCodeException {
		this.text = is.readString();
		readTail(is);
	}

}
