package ZalroRio;

class DigestWrapper extends BaseCodec {
	BaseCodec inner;
	
	public DigestWrapper() {
		this.inner = null;
		this.digestBits = 160;
	}
	
	public DigestWrapper(int inDigestBits) {
		this.inner = null;
		this.digestBits = inDigestBits;
	}
	
	@Override
	public void encode(EncodeBuffer buffer) throws CodecStateException {
		EncodeBuffer bb = new EncodeBuffer();
		this.inner.encode(bb);
		bb.writeLength(this.digestBits);
		buffer.write(bb.toByteArray());
	}
	
	@Override
	public int decodeInner(byte[] buffer, int offset) throws CodecStateException {
		int position = 0;
		
		if (this.done) {
			return offset;
		}
		
		position = super.decodeInner(buffer, offset);
		
		if (this.inner == null) {
			this.inner = new BaseCodec();
		}
		
		position = this.inner.decodeInner(buffer, position);
		
		if (this.inner.done == false) {
			return position;
		}
		
		return this.decodeFooter(buffer, position);
	}
	
	public int decodeWith(byte[] buffer, int offset, BaseCodec codec) throws CodecStateException {
		int position = 0;
		
		position = super.decodeInner(buffer, offset);
		
		if (this.inner == null) {
			this.inner = codec;
		}
		
		position = this.inner.decodeInner(buffer, position);
		
		if (this.inner.done == false) {
			return position;
		}
		
		return this.decodeFooter(buffer, position);
	}
	
	@Override
	protected int skipHeader(byte[] buffer, int offset) {
		return offset;
	}
}
