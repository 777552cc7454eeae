/*
 * Sets up the inherited 64-bit-word engine to produce SHA-384: the constructor records a 384-bit
 * output length and loads SHA-384's own starting chain values. clone copies the running state into
 * a fresh instance.
 */
package ZalroRio;

public class Digest384 extends Sha512Engine {
  public Digest384() {
    hashBits = 384;
    try {
      setInitialValues();
    }
    catch (Exception x) {}
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Digest384 temp = new Digest384();
    copyStateTo(temp);
    return temp;
  }

  // SHA-384 initial hash values
  @Override
  public void setInitialValues() throws CipherException {
    // The parent's reset runs first, so these eight assignments override whatever starting chain
    // values it loads.
    super.setInitialValues();
    chainValues[0] = 0xcbbb9d5dc1059ed8L;
    chainValues[1] = 0x629a292a367cd507L;
    chainValues[2] = 0x9159015a3070dd17L;
    chainValues[3] = 0x152fecd8f70e5939L;
    chainValues[4] = 0x67332667ffc00b31L;
    chainValues[5] = 0x8eb44a8768581511L;
    chainValues[6] = 0xdb0c2e0d64f98fa7L;
    chainValues[7] = 0x47b5481dbefa4fa4L;
  }
}
