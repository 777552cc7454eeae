package ZalroRio;

class CompositeField extends BaseField {
	SubField first = new SubField();
	SubField second = new SubField();
	SubField third = new SubField();

	public CompositeField() {
		this.typeCode = 0x30;
	}

	@Override
	public void write(Encoder encoder) throws DecodeException {
		Encoder inner = new Encoder();
		first.write(inner);
		second.write(inner);
		third.write(inner);
		inner.writeHeader(typeCode);
		encoder.write(inner.toBytes());
	}

	@Override
	protected int decode(byte[] data, int offset) {
		int position = first.read(data, offset);
		if (first.complete) {
			position = second.read(data, position);
			if (second.complete) {
				position = third.read(data, position);
				if (third.complete) {
					position = decodeRemainder(data, position);
				}
			}
		}
		return position;
	}
}
