/*
 * Encodes one inner element wrapped under the value held in tag, and decodes it incrementally
 * across calls.
 */
package ZalroRio;

class DigestWrapper extends BaseCodec {
	BaseCodec inner;
	
	public DigestWrapper() {
		this.inner = null;
		this.tag = 160;
	}
	
	/**
	 * The given bit count is stored as the tag; the no-argument form uses 160.
	 */
	public DigestWrapper(int inDigestBits) {
		this.inner = null;
		this.tag = inDigestBits;
	}
	
	@Override
	public void writeTo(AsnBuffer buffer) throws CodecException {
		AsnBuffer bb = new AsnBuffer();
		// inner must already be set, by decode or decodeWith, before this is called.
		this.inner.writeTo(bb);
		bb.wrap(this.tag);
		buffer.write(bb.toByteArray());
	}
	
	@Override
	public int decode(byte[] buffer, int offset) throws CodecException {
		int position = 0;
		
		if (this.complete) {
			return offset;
		}
		
		position = super.decode(buffer, offset);
		
		// A repeat call after partial input keeps the existing inner, so decoding resumes where it
		// stopped.
		if (this.inner == null) {
			this.inner = new BaseCodec();
		}
		
		position = this.inner.decode(buffer, position);
		
		// Returning here leaves the wrapper incomplete, so the caller can call again once more
		// data arrives.
		if (this.inner.complete == false) {
			return position;
		}
		
		return this.finishDecode(buffer, position);
	}
	
	public int decodeWith(byte[] buffer, int offset, BaseCodec codec) throws CodecException {
		int position = 0;
		
		position = super.decode(buffer, offset);
		
		// codec is used only when no inner exists yet; otherwise it is ignored.
		if (this.inner == null) {
			this.inner = codec;
		}
		
		position = this.inner.decode(buffer, position);
		
		if (this.inner.complete == false) {
			return position;
		}
		
		return this.finishDecode(buffer, position);
	}
	
	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		return offset;
	}
}
