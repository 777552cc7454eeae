/*
 * Decodes the content of an element with tag 0x4 and, when encoding, writes an empty value in a
 * special form. The decoder handles three cases. A chunked stream is read as a run of headers. A
 * constructed value is read as nested chunks inside one header. A primitive value is copied whole,
 * or in pieces across calls. Each chunk's bytes go to output when it is set, and are otherwise
 * appended to value. A call that cannot finish returns the offset it reached, so the caller can
 * resume from there with more input.
 */
package ZalroRio;

class ChunkedBufferDecoder extends BaseCodec {

	/**
	 * When non-null, decoded chunk bytes stream here and value is left untouched.
	 */
	ChunkOutput output = null;

	public ChunkedBufferDecoder() {
		super();
		this.tag = 0x4;
	}

	public ChunkedBufferDecoder(ChunkOutput output) {
		super();
		this.tag = 0x4;
		this.output = output;

	}

	@Override
	public void writeTo(AsnBuffer os) throws CodecException {
		// An empty value is emitted as just the tag with the 0x20 bit set, the bit the decoder
		// treats as constructed. Non-empty values use the base encoding.
		if (value.length == 0) {
			AsnBuffer ros = new AsnBuffer();
			ros.setLengthMode(false);
			ros.wrap(tag | 0x20);
			os.write(ros.toByteArray());
		} else {
			super.writeTo(os);
		}
	}

	/**
	 * Bytes of a primitive content already handed to output across earlier calls that each carried
	 * only part of it.
	 */
	int consumed = 0;
	
	@Override
	protected int decodeContent(byte[] array, final int offset) {
		int bgn = offset;

		// Each pass reads one header. When the header, or content that reaches the array end, is
		// not yet available, the call returns the header's start offset so decoding can resume
		// there.
		if (chunked) {
			int ofs;
			while (!complete) {
				headerRead = false;
				ofs = readHeader(array, bgn);
				chunked = true;

				if (complete) {
					break;
				} else if (!headerRead) {
					headerRead = true;
					return bgn;
				}
				if (complete) {
					break;
				}
				if (flags <= 0 || ofs + contentLength >= array.length) {
					return bgn;
				}
				if (output != null) {
					output.write(array, ofs, contentLength);
				} else {
					// Appending copies the whole previous value on each chunk: a 3-byte value plus
					// a 5-byte chunk yields a new 8-byte array.
					byte[] previous = ByteArrays.orEmpty(value);
					value = new byte[previous.length + contentLength];
					System.arraycopy(previous, 0, value, 0, previous.length);
					System.arraycopy(array, ofs, value, previous.length, contentLength);
				}
				bgn = ofs + contentLength;
			}
		} else if (headerRead && bgn + contentLength <= array.length) {
			if ((flags & 0x20) == 0x20) {
				// constructed value: decode the nested chunks inside it
				final int end = bgn + contentLength;
				int ofs;
				for (; !complete && bgn < end; bgn = ofs + contentLength) {
					headerRead = false;
					ofs = readHeader(array, bgn);
					if (complete) {
						break;
					}
					if (ofs > end) {
						break;
					}
					if (!headerRead) {
						headerRead = true;
						break;
					}
					if (flags <= 0) {
						break;
					}
					if (ofs + contentLength > array.length) {
						break;
					}

					if (output != null) {
						output.write(array, ofs, contentLength);
					} else {
						byte[] previous = ByteArrays.orEmpty(value);
						value = new byte[previous.length + contentLength];
						System.arraycopy(previous, 0, value, 0, previous.length);
						System.arraycopy(array, ofs, value, previous.length, contentLength);
					}
				}
				complete = true;
				return end;
			} else {
				// A primitive value whose content is fully present is copied or streamed in one
				// step.
				if (output != null) {
					output.write(array, bgn, contentLength);
				} else {
					value = ByteArrays.copyRange(array, bgn, contentLength);
				}
				bgn += contentLength;
			}
		} else if (headerRead && output != null) {
			// Streams whatever part of a primitive content has arrived. With contentLength 10,
			// consumed 4 and 3 bytes left, count is 3 and consumed becomes 7, so the call returns
			// and waits for more input.
			int count = Math.min(contentLength - consumed, array.length - bgn);
			output.write(array, bgn, count);
			bgn += count;
			consumed += count;
			if(consumed<contentLength)
				return bgn;
		} else {
			// The header is not yet read, so nothing is consumed.
			return bgn;
		}

		return finishDecode(array, bgn);
	}

}
