/*
 * Builds an MGF1 mask. For counter 0, 1, 2 and so on, it hashes the seed followed by the counter
 * as four big-endian bytes and appends each digest until maskLength bytes are filled, cutting the
 * last one short. With the default 20-byte SHA1, a 50-byte mask uses counters 0 to 2 and copies 10
 * bytes of the third hash; a zero length gives an empty mask.
 */
package ZalroRio;

public class Mgf1BytesGenerator extends MaskGenerator {
  private String digestName = "SHA1";

  public String getDigestName() {
    return this.digestName;
  }

  public void setDigestName(String digestName) throws Exception {
    if (digestName == null) {
      throw new ArgumentNullException("value");
    }
    this.digestName = digestName;
  }

  @Override
  public byte[] generateMask(byte[] seed, int maskLength) throws CryptoException {
    if (seed == null) {
      throw new ArgumentNullException("rgbSeed");
    }
    if (maskLength < 0) {
      throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
    }
    byte[] mask = new byte[maskLength]; 
    BaseDigest digest = BaseDigest.createDigest(this.digestName);
    byte[] counter = new byte[4];
    int counterValue = 0;
    int dhLen = DigestUtil.getDigestSize(digest);
    for(int i = 0; i < maskLength; i = i+dhLen){
        counter[0] = (byte) (counterValue >> 24);
        counter[1] = (byte) (counterValue >> 16);
        counter[2] = (byte) (counterValue >> 8);
        counter[3] = (byte) counterValue;
        byte[] temp = new byte[DigestUtil.getDigestSize(digest)];
        digest.update(seed, 0, seed.length);
        digest.update(counter, 0, 4);
        byte[] hash = DigestUtil.doFinal(digest);
        if (dhLen <= (maskLength - i))
            System.arraycopy(hash, 0, mask, i, dhLen);
        else
        	System.arraycopy(hash, 0, mask, i, maskLength - i);
        // Resetting makes each block hash only the seed and its own counter.
        digest.reset();
        counterValue++;
    }

    return mask;
  }
}
