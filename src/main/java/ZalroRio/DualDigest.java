/*
 * Feeds each input range into two digests and returns their results back to back, first then
 * second, in one output array.
 */
package ZalroRio;

/**
 * DualDigest concatenates the output of two digests, the second one being SHA1.
 */
public class DualDigest extends BaseDigest {
	private BaseDigest firstDigest;
	private BaseDigest secondDigest;
	
	public DualDigest() {
		// 288 bits gives a 36-byte output array in digest().
		this.bitLength = 288;
		
		// If initialize fails, the exception is dropped and both digests stay null.
		try {
			this.initialize();
		} catch(Exception ex) {
			// ignore
		}
	}
	

	@Override
	protected void update(byte[] array, int offset, int length) throws DigestException {
		if (array == null) {
			throw new NullDataException("data");
		}
		
		this.firstDigest.update(array, offset, length, array, offset);
		this.secondDigest.update(array, offset, length, array, offset);
	}
	
	@Override
	protected byte[] digest() throws DigestException {
		byte[] d1 = null;
		byte[] d2 = null;
		
		d1 = new byte[0];
		// An empty array finishes each digest without adding data; their results are then read
		// separately.
		this.firstDigest.doFinal(d1, 0, d1.length);
		this.secondDigest.doFinal(d1, 0, d1.length);
		d1 = DigestUtil.digestOf(this.firstDigest);
		d2 = DigestUtil.digestOf(this.secondDigest);
		
		this.output = new byte[this.bitLength / 8];
		System.arraycopy(d1, 0, this.output, 0, d1.length);
		// The second result starts at d1.length; together the two results must fit in 36 bytes, or
		// arraycopy throws.
		System.arraycopy(d2, 0, this.output, d1.length, d2.length);
		
		return this.output;
	}
	
	@Override
	public void initialize() throws DigestException {
		this.firstDigest = new Md5Hash();
		this.secondDigest = BaseDigest.createDigest("SHA1");
	}
}
