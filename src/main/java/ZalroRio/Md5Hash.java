package ZalroRio;

/**
 * MD5 (JCA).
 */
public class Md5Hash extends JcaDigest {
  public Md5Hash() {
    super("MD5");
  }
}
