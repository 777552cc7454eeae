/*
 * Encodes and decodes a value made of three child codecs in order. writeTo encodes the children
 * into an inner buffer and wraps it with tag; decodeContent decodes each child only once the
 * previous one completed, and stops at the first incomplete one.
 */
package ZalroRio;

class CompositeField extends BaseCodec {
	BaseCodec first = new BaseCodec();
	BaseCodec second = new BaseCodec();
	BaseCodec third = new BaseCodec();

	public CompositeField() {
		this.tag = 0x30;
	}

	@Override
	public void writeTo(AsnBuffer encoder) throws DecodeException {
		AsnBuffer inner = new AsnBuffer();
		first.writeTo(inner);
		second.writeTo(inner);
		third.writeTo(inner);
		inner.wrap(tag);
		encoder.write(inner.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		int position = first.decode(data, offset);
		if (first.complete) {
			position = second.decode(data, position);
			if (second.complete) {
				position = third.decode(data, position);
				if (third.complete) {
					position = finishDecode(data, position);
				}
			}
		}
		return position;
	}
}
