package ZalroRio;

class TextValue extends TypedValue {

	public TextValue() {
		type = 6;
	}

	String text;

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
