package ZalroRio;

public class Digest384 extends kjb {
  public Digest384() {
    b = 384;
    try {
      d();
    }
    catch (Exception x) {}
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Digest384 temp = new Digest384();
    a(temp);
    return temp;
  }

  // SHA-384 initial hash values
  @Override
  public void d() throws CipherException {
    super.d();
    e[0] = 0xcbbb9d5dc1059ed8L;
    e[1] = 0x629a292a367cd507L;
    e[2] = 0x9159015a3070dd17L;
    e[3] = 0x152fecd8f70e5939L;
    e[4] = 0x67332667ffc00b31L;
    e[5] = 0x8eb44a8768581511L;
    e[6] = 0xdb0c2e0d64f98fa7L;
    e[7] = 0x47b5481dbefa4fa4L;
  }
}
