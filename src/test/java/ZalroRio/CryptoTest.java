package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.generators.MGF1BytesGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.MGFParameters;
import org.junit.jupiter.api.Test;

class CryptoTest {
  static final Provider BC = BcProvider.INSTANCE;
  static final byte[] KEY16 = hex("000102030405060708090a0b0c0d0e0f");
  static final byte[] KEY32 = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
  static final byte[] IV = hex("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff");
  static final byte[] TEXT = "Forty-one bytes of plain text for tests!!".getBytes(StandardCharsets.UTF_8);

  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  static byte[] jca(String transformation, Provider p, int op, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher c = p == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, p);
    String alg = transformation.split("/")[0];
    SecretKeySpec k = new SecretKeySpec(key, alg);
    if (iv == null) {
      c.init(op, k);
    } else {
      c.init(op, k, new IvParameterSpec(iv));
    }
    return c.doFinal(data);
  }

  // SymmetricCipher, each mode (string and stream) against JCA AES
  @Test
  void symmetricCipherModes() throws Exception {
    String[] jcaModes = {"CBC/PKCS5Padding", "ECB/PKCS5Padding", "OFB/NoPadding", "CFB/NoPadding", "CTS/NoPadding", "OFB8/NoPadding"};
    String text = new String(TEXT, StandardCharsets.UTF_8);
    for (int mode = 0; mode < jcaModes.length; mode++) {
      SymmetricCipher c = new SymmetricCipher();
      c.setMode(mode);
      c.setKey(KEY32);
      c.setIv(IV);
      byte[] expected = jca("AES/" + jcaModes[mode], null, Cipher.ENCRYPT_MODE, KEY32, mode == 1 ? null : IV, TEXT);
      String enc = c.transform(text);
      assertArrayEquals(expected, Base64.getDecoder().decode(enc), c.getModeName());
      c.decrypt(Base64.getDecoder().decode(enc), false); // a decrypt call sets the direction of transform and start
      assertEquals(text, c.transform(enc), c.getModeName());

      c.encrypt(TEXT, false);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      c.setInput(new ByteArrayInputStream(TEXT));
      c.setOutput(out);
      c.start();
      c.finish();
      assertArrayEquals(expected, out.toByteArray(), c.getModeName());
      c.decrypt(out.toByteArray(), false);
      ByteArrayOutputStream back = new ByteArrayOutputStream();
      c.setInput(new ByteArrayInputStream(out.toByteArray()));
      c.setOutput(back);
      c.start();
      c.finish();
      assertArrayEquals(TEXT, back.toByteArray(), c.getModeName());
    }
  }

  // each padding (CBC), against JCA and BouncyCastle's paddings; includeIv prepends the IV
  @Test
  void symmetricCipherPaddings() throws Exception {
    String[] bcPaddings = {"PKCS7Padding", "ZeroBytePadding", "NoPadding", "X923Padding", "ISO10126Padding"};
    byte[] aligned = Arrays.copyOf(TEXT, 32);
    for (int padding = 0; padding < bcPaddings.length; padding++) {
      SymmetricCipher c = new SymmetricCipher();
      c.setPadding(padding);
      c.setKey(KEY16);
      c.setIv(IV);
      byte[] data = padding == SymmetricCipher.PADDING_NONE ? aligned : TEXT;
      byte[] enc = c.encrypt(data, true);
      assertArrayEquals(IV, Arrays.copyOf(enc, 16));
      byte[] body = Arrays.copyOfRange(enc, 16, enc.length);
      if (padding == SymmetricCipher.PADDING_ZEROS || padding == SymmetricCipher.PADDING_ANSIX923) {
        byte[] padded = Arrays.copyOf(data, 48); // BouncyCastle's JCA X9.23 fills with random bytes, so pad by hand
        padded[47] = (byte) (padding == SymmetricCipher.PADDING_ZEROS ? 0 : 7);
        assertArrayEquals(jca("AES/CBC/NoPadding", null, Cipher.ENCRYPT_MODE, KEY16, IV, padded), body, c.getPaddingName());
      } else if (padding != SymmetricCipher.PADDING_ISO10126) {
        assertArrayEquals(jca("AES/CBC/" + bcPaddings[padding], BC, Cipher.ENCRYPT_MODE, KEY16, IV, data), body, c.getPaddingName());
      }
      assertArrayEquals(data, jca("AES/CBC/" + bcPaddings[padding], BC, Cipher.DECRYPT_MODE, KEY16, IV, body), c.getPaddingName());
      c.setIv(new byte[0]);
      assertArrayEquals(data, c.decrypt(enc, true), c.getPaddingName());
    }
    SymmetricCipher none = new SymmetricCipher();
    none.setPadding(SymmetricCipher.PADDING_NONE);
    none.setKey(KEY16);
    none.setIv(IV);
    assertThrows(CodecRuntimeException.class, () -> none.encrypt(TEXT, false));
  }

  // the key from a password, as openssl enc derives it (values from openssl enc -P)
  @Test
  void symmetricCipherPassword() {
    SymmetricCipher c = new SymmetricCipher();
    c.setPassword("hunter2");
    c.setSaltString("0102030405060708");
    byte[] msg = "attack at dawn".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(hex("b1d9e4a028e7e3165b334ea8f4a486fb"), c.encrypt(msg, false));
    c.setLegacy(true);
    assertArrayEquals(hex("c6c75c9ce66d9b0159afd5fe8dc3c78b"), c.encrypt(msg, false));
    c.setPassword("wrong");
    CodecRuntimeException e = assertThrows(CodecRuntimeException.class, () -> c.decrypt(hex("c6c75c9ce66d9b0159afd5fe8dc3c78b"), false));
    assertInstanceOf(PaddingException.class, e.getCause());
  }

  // AES-GCM with AAD against JCA; a changed tag gives CodecException 2001
  @Test
  void aesGcm() throws Exception {
    byte[] nonce = hex("cafebabefacedbaddecaf888");
    byte[] aad = hex("feedfacedeadbeeffeedfacedeadbeefabaddad2");
    AesGcmCipher gcm = new AesGcmCipher();
    AesGcmCipher.GcmEncryptor enc = (AesGcmCipher.GcmEncryptor) gcm.createEncryptor(KEY16, nonce, aad);
    byte[] ct = enc.transform(TEXT, 0, TEXT.length);
    byte[] tag = enc.getTag();
    assertEquals(12, tag.length);
    Cipher j = Cipher.getInstance("AES/GCM/NoPadding");
    j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "AES"), new GCMParameterSpec(96, nonce));
    j.updateAAD(aad);
    byte[] expected = j.doFinal(TEXT);
    assertArrayEquals(Arrays.copyOf(expected, TEXT.length), ct);
    assertArrayEquals(Arrays.copyOfRange(expected, TEXT.length, expected.length), tag);

    assertArrayEquals(TEXT, gcm.createDecryptor(KEY16, nonce, aad, tag).transform(ct, 0, ct.length));
    byte[] bad = tag.clone();
    bad[0] ^= 1;
    CodecException e = assertThrows(CodecException.class, () -> gcm.createDecryptor(KEY16, nonce, aad, bad).transform(ct, 0, ct.length));
    assertEquals(2001, e.getCode());
  }

  // AesCipherSpec is Triple-DES: parity fix, then JCA DESede
  @Test
  void tripleDes() throws Exception {
    AesCipherSpec spec = new AesCipherSpec();
    spec.setKey(hex("0000000000000000ffffffffffffffff0123456789abcdef"));
    byte[] key = spec.getKey();
    for (byte b : key) {
      assertEquals(1, Integer.bitCount(b & 0xFF) & 1);
    }
    byte[] iv = Arrays.copyOf(IV, 8);
    byte[] ct = spec.createEncryptor(key, iv).transform(TEXT, 0, TEXT.length);
    assertArrayEquals(jca("DESede/CBC/PKCS5Padding", null, Cipher.ENCRYPT_MODE, key, iv, TEXT), ct);
    assertArrayEquals(TEXT, spec.createDecryptor(key, iv).transform(ct, 0, ct.length));
    spec.setKey(Arrays.copyOf(key, 16));
    byte[] twoKey = new byte[24];
    System.arraycopy(key, 0, twoKey, 0, 16);
    System.arraycopy(key, 0, twoKey, 16, 8);
    assertArrayEquals(jca("DESede/CBC/PKCS5Padding", null, Cipher.ENCRYPT_MODE, twoKey, iv, TEXT),
        spec.createEncryptor(spec.getKey(), iv).transform(TEXT, 0, TEXT.length));
    assertThrows(CipherException.class, () -> spec.setKey(new byte[20]));
  }

  // a WinZip AES-256 entry made by 7z (7z a -tzip -mem=AES256 -mx=0 -psecret)
  @Test
  void winZipAes() throws Exception {
    byte[] zip;
    try (InputStream in = getClass().getResourceAsStream("winzip-aes256.zip")) {
      zip = in.readAllBytes();
    }
    int size = (zip[18] & 0xFF) | (zip[19] & 0xFF) << 8;
    int start = 30 + ((zip[26] & 0xFF) | (zip[27] & 0xFF) << 8) + ((zip[28] & 0xFF) | (zip[29] & 0xFF) << 8);
    int strength = zip[start - 3]; // the extra field 0x9901 ends with the strength and the method (2 bytes)
    byte[] entry = Arrays.copyOfRange(zip, start, start + size);
    AesDecryptingInputStream in = new AesDecryptingInputStream(new ByteArrayInputStream(entry),
        "secret".getBytes(StandardCharsets.US_ASCII), strength, size, new KeyMaterial());
    assertEquals("WinZip AES test entry: the quick brown fox jumps over the lazy dog 0123456789.\n",
        new String(in.readAllBytes(), StandardCharsets.US_ASCII));

    // reads shorter than the entry give each decrypted byte once, in order
    AesDecryptingInputStream chunked = new AesDecryptingInputStream(new ByteArrayInputStream(entry),
        "secret".getBytes(StandardCharsets.US_ASCII), strength, size, new KeyMaterial());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[50];
    for (int n; (n = chunked.read(chunk, 0, chunk.length)) != -1; ) {
      out.write(chunk, 0, n);
    }
    assertEquals("WinZip AES test entry: the quick brown fox jumps over the lazy dog 0123456789.\n",
        out.toString(StandardCharsets.US_ASCII));

    ErrorCodeException e = assertThrows(ErrorCodeException.class, () -> new AesDecryptingInputStream(
        new ByteArrayInputStream(entry), "Secret".getBytes(StandardCharsets.US_ASCII), strength, size, new KeyMaterial()));
    assertEquals(105, e.getCode());

    entry[40] ^= 1;
    AesDecryptingInputStream tampered = new AesDecryptingInputStream(new ByteArrayInputStream(entry),
        "secret".getBytes(StandardCharsets.US_ASCII), strength, size, new KeyMaterial());
    assertThrows(IOException.class, tampered::readAllBytes);
  }

  // each hash, keyed hash, random and cipher the provider names; unknown names fail
  @Test
  void defaultCryptoProvider() throws Exception {
    CryptoProvider p = CryptoProviders.getProvider();
    byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
    String[][] hashes = {{"sha1", "SHA-1"}, {"sha-1", "SHA-1"}, {"md2", "MD2"}, {"md4", "MD4"}, {"md5", "MD5"},
        {"sha224", "SHA-224"}, {"sha256", "SHA-256"}, {"sha-384", "SHA-384"}, {"sha512", "SHA-512"},
        {"ripemd160", "RIPEMD160"}, {"sha3-224", "SHA3-224"}, {"sha3_256", "SHA3-256"}, {"sha3-384", "SHA3-384"},
        {"sha3-512", "SHA3-512"}};
    for (String[] h : hashes) {
      assertArrayEquals(MessageDigest.getInstance(h[1], BC).digest(abc), DigestUtil.doFinal(hashUpdated(p.createHash(h[0]), abc)), h[0]);
    }
    String[][] macs = {{"hmacsha1", "HmacSHA1"}, {"hmacmd5", "HmacMD5"}, {"hmacsha224", "HmacSHA224"},
        {"hmacsha256", "HmacSHA256"}, {"hmacsha384", "HmacSHA384"}, {"hmacsha512", "HmacSHA512"},
        {"hmacripemd160", "HMACRIPEMD160"}};
    for (String[] m : macs) {
      KeyedHashAlgorithm k = p.createKeyedHash(m[0]);
      k.setKey(KEY16);
      Mac mac = Mac.getInstance(m[1], BC);
      mac.init(new SecretKeySpec(KEY16, m[1]));
      assertArrayEquals(mac.doFinal(abc), DigestUtil.doFinal(hashUpdated(k, abc)), m[0]);
    }
    byte[] r = new byte[32];
    p.createRandom("rng").nextBytes(r);
    assertFalse(Arrays.equals(new byte[32], r));
    Rc4Cipher rc4 = (Rc4Cipher) p.createRandom("rc4");
    rc4.nextBytes(r);
    assertFalse(Arrays.equals(new byte[32], r)); // keyed at random when created
    rc4.initKey(hex("0102030405"));
    byte[] ks = new byte[16];
    rc4.nextBytes(ks);
    assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a8"), ks); // RFC 6229, 40-bit key, offset 0

    // name, JCA/BC transformation to decrypt with, key bytes, IV bytes
    Object[][] ciphers = {{"aes", "AES/CBC/PKCS5Padding", 32, 16}, {"3des", "DESede/CBC/PKCS5Padding", 24, 8},
        {"tripledes", "DESede/CBC/PKCS5Padding", 24, 8}, {"des", "DES/CBC/PKCS5Padding", 8, 8},
        {"rc2", "RC2/CBC/PKCS5Padding", 16, 8}, {"cast5", "CAST5/CBC/PKCS5Padding", 16, 8},
        {"cast128", "CAST5/CBC/PKCS5Padding", 16, 8}, {"blowfish", "Blowfish/CBC/PKCS5Padding", 16, 8},
        {"twofish", "Twofish/CBC/PKCS5Padding", 32, 16}, {"idea", "IDEA/CBC/PKCS5Padding", 16, 8},
        {"rc4", "ARCFOUR", 16, 0}, {"arcfour", "ARCFOUR", 16, 0}, {"tea", "TEA/CBC/PKCS5Padding", 16, 8},
        {"xtea", "XTEA/CBC/PKCS5Padding", 16, 8}, {"blocktea", "XTEA/CBC/PKCS5Padding", 16, 8},
        {"xxtea", null, 16, 8}, {"correctedblocktea", null, 16, 8}};
    for (Object[] c : ciphers) {
      String name = (String) c[0];
      SymmetricAlgorithm alg = p.createSymmetric(name);
      byte[] key = Arrays.copyOf(KEY32, (Integer) c[2]);
      byte[] iv = (Integer) c[3] == 0 ? null : Arrays.copyOf(IV, (Integer) c[3]);
      alg.setKey(key);
      byte[] ct = alg.createEncryptor(alg.getKey(), iv).transform(TEXT, 0, TEXT.length);
      if (c[1] != null) {
        assertArrayEquals(TEXT, jca((String) c[1], BC, Cipher.DECRYPT_MODE, alg.getKey(), iv, ct), name);
      }
      assertArrayEquals(TEXT, alg.createDecryptor(alg.getKey(), iv).transform(ct, 0, ct.length), name);
    }
    assertThrows(AlgorithmException.class, () -> p.createHash("sha0"));
    assertThrows(AlgorithmException.class, () -> p.createKeyedHash("hmacsha0"));
    assertThrows(AlgorithmException.class, () -> p.createRandom("dice"));
    assertThrows(AlgorithmException.class, () -> p.createSymmetric("rot13"));
    assertEquals(OidMapping.lookupOid("3DES"), OidMapping.lookupOid("3DESCBC")); // both DES-EDE3-CBC

    ProviderBase settings = new ProviderBase(new Object()) { };
    assertEquals("Acme Default Crypto Provider", settings.getProperty("CryptoProvider"));
  }

  static BaseDigest hashUpdated(BaseDigest d, byte[] data) {
    d.update(data, 0, data.length, null, 0);
    return d;
  }

  // Modes through the own block-transform base (twofish and xxtea): OFB, CFB, ECB and zero padding
  @Test
  void ownTransformModes() throws Exception {
    SymmetricAlgorithm twofish = new Twofish();
    String[] modes = {"CBC", "ECB", "OFB", "CFB"};
    for (int mode = BlockCipherBase.MODE_CBC; mode <= BlockCipherBase.MODE_CFB; mode++) {
      twofish.setCipherMode(mode);
      byte[] ct = twofish.createEncryptor(KEY32, IV).transform(TEXT, 0, TEXT.length);
      String t = "Twofish/" + modes[mode - 1] + (mode <= 2 ? "/PKCS5Padding" : "/NoPadding");
      assertArrayEquals(jca(t, BC, Cipher.ENCRYPT_MODE, KEY32, mode == 2 ? null : IV, TEXT), ct, t);
      XXTea xx = new XXTea();
      xx.setCipherMode(mode);
      xx.setPaddingMode(BlockCipherBase.PADDING_ZEROS);
      byte[] xct = xx.createEncryptor(KEY16, IV).transform(TEXT, 0, TEXT.length);
      byte[] back = xx.createDecryptor(KEY16, IV).transform(xct, 0, xct.length);
      assertArrayEquals(TEXT, back, "xxtea " + mode);
    }
  }

  // DualDigest = MD5 || SHA-1; Digest384 = SHA-384 (FIPS 180 "abc" vector and a multi-block input)
  @Test
  void dualDigestAndDigest384() throws Exception {
    byte[] data = new byte[1000];
    Arrays.fill(data, (byte) 'a');
    DualDigest dual = new DualDigest();
    dual.doFinal(data, 0, data.length);
    byte[] md5sha1 = new byte[36];
    System.arraycopy(MessageDigest.getInstance("MD5").digest(data), 0, md5sha1, 0, 16);
    System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, md5sha1, 16, 20);
    assertArrayEquals(md5sha1, dual.getHash());

    Digest384 d = new Digest384();
    d.doFinal("abc".getBytes(StandardCharsets.US_ASCII), 0, 3);
    assertArrayEquals(hex("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
        + "8086072ba1e7cc2358baeca134c825a7"), d.getHash());
    d.update(data, 0, 300, null, 0);
    Digest384 copy = (Digest384) d.clone();
    d.doFinal(data, 300, 700);
    assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(data), d.getHash());
    copy.doFinal(data, 0, 700);
    assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(data), copy.getHash());
  }

  // MGF1 against BouncyCastle
  @Test
  void mgf1() throws Exception {
    byte[] seed = "seed for the mask".getBytes(StandardCharsets.US_ASCII);
    Mgf1BytesGenerator g = new Mgf1BytesGenerator();
    for (String name : new String[] {"SHA1", "SHA256"}) {
      g.setDigestName(name);
      MGF1BytesGenerator bc = new MGF1BytesGenerator(name.equals("SHA1") ? new SHA1Digest() : new SHA256Digest());
      bc.init(new MGFParameters(seed));
      byte[] expected = new byte[75];
      bc.generateBytes(expected, 0, expected.length);
      assertArrayEquals(expected, g.generateMask(seed, 75), name);
    }
  }

  // the word generator is MT19937 (reference mt19937ar.out: init_by_array {0x123, 0x234, 0x345, 0x456})
  @Test
  void wordBlockProcessor() {
    WordBlockProcessor w = new WordBlockProcessor();
    w.processWords(hex("00000123000002340000034500000456"));
    byte[] out = new byte[12];
    w.processBytes(out);
    assertArrayEquals(hex("3fa23623" + "38fa935f" + "1c72dc38"), out); // 1067595299 955945823 477289528
  }

  // TEA core and XteaCipherStream against BouncyCastle's TEAEngine
  @Test
  void teaBlocks() throws Exception {
    TEAEngine tea = new TEAEngine();
    tea.init(true, new KeyParameter(KEY16));
    byte[] expected = new byte[16];
    tea.processBlock(TEXT, 0, expected, 0);
    tea.processBlock(TEXT, 8, expected, 8);
    byte[] block = Arrays.copyOf(TEXT, 8);
    int[] k = new int[4];
    XteaCipher.toWords(KEY16, k);
    XteaCipher.encipher(block, k, 32);
    assertArrayEquals(Arrays.copyOf(expected, 8), block);
    XteaCipher.decipher(block, k, 32);
    assertArrayEquals(Arrays.copyOf(TEXT, 8), block);

    XteaCipherStream s = new XteaCipherStream(KEY16, null, BlockCipherBase.MODE_ECB, BlockCipherBase.PADDING_NONE, 32);
    byte[] data = TEXT.clone();
    assertArrayEquals(expected, s.transform(data, 0, 16));
    assertArrayEquals(expected, Arrays.copyOf(data, 16)); // it works in place too
  }

  // ChainedBlockCipher decrypts JCA's CBC, ECB, OFB and CFB, and strips PKCS7 and zero padding
  @Test
  void chainedBlockModes() throws Exception {
    String[] modes = {"CBC", "ECB", "OFB", "CFB"};
    for (int mode = BlockCipherBase.MODE_CBC; mode <= BlockCipherBase.MODE_CFB; mode++) {
      String t = "AES/" + modes[mode - 1] + (mode <= 2 ? "/PKCS5Padding" : "/NoPadding");
      byte[] ct = jca(t, null, Cipher.ENCRYPT_MODE, KEY16, mode == 2 ? null : IV, TEXT);
      assertArrayEquals(TEXT, aesChained(mode, BlockCipherBase.PADDING_PKCS7).transform(ct, 0, ct.length), t);
    }
    byte[] ct = jca("AES/CBC/NoPadding", null, Cipher.ENCRYPT_MODE, KEY16, IV, Arrays.copyOf(TEXT, 48));
    assertArrayEquals(TEXT, aesChained(BlockCipherBase.MODE_CBC, BlockCipherBase.PADDING_ZEROS).transform(ct, 0, 48));
    byte[] zeros = jca("AES/CBC/NoPadding", null, Cipher.ENCRYPT_MODE, KEY16, IV, new byte[16]);
    assertEquals(0, aesChained(BlockCipherBase.MODE_CBC, BlockCipherBase.PADDING_ZEROS).transform(zeros, 0, 16).length);
    assertThrows(Exception.class, () -> aesChained(BlockCipherBase.MODE_CBC, BlockCipherBase.PADDING_PKCS7).transform(ct, 0, 20));
  }

  static ChainedBlockCipher aesChained(int mode, int padding) throws Exception {
    boolean forward = mode == BlockCipherBase.MODE_OFB || mode == BlockCipherBase.MODE_CFB;
    Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
    aes.init(forward ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(KEY16, "AES"));
    return new ChainedBlockCipher(IV, 16, 16, mode, padding) {
      @Override
      protected void advance() throws Exception {
        aes.doFinal(buffer, 0, 16, buffer, 0);
      }
    };
  }

  // key blobs of length-prefixed fields: a DSA key (after two skipped fields) and four integers
  @Test
  void keyBlobs() throws Exception {
    java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("DSA");
    kpg.initialize(1024);
    java.security.interfaces.DSAPrivateKey dsa = (java.security.interfaces.DSAPrivateKey) kpg.generateKeyPair().getPrivate();
    java.security.interfaces.DSAParams q = dsa.getParams();
    byte[] blob = blob("ssh-dss".getBytes(StandardCharsets.US_ASCII), new byte[0], q.getP().toByteArray(),
        q.getQ().toByteArray(), q.getG().toByteArray(), q.getG().modPow(dsa.getX(), q.getP()).toByteArray(), dsa.getX().toByteArray());
    EncryptedPrivateKey key = new EncryptedPrivateKey(blob, "pw");
    assertEquals(dsa, key.toPrivateKey());
    CryptoException e = assertThrows(CryptoException.class, () -> new EncryptedPrivateKey(Arrays.copyOf(blob, 60), "pw"));
    assertEquals(280, e.getCode());
    SrpKeyParams srp = new SrpKeyParams(new BlobReader(blob(new byte[] {1}, new byte[] {2}, new byte[] {(byte) 0xff}, new byte[] {4})), "c");
    assertEquals(Arrays.asList(java.math.BigInteger.ONE, java.math.BigInteger.TWO, java.math.BigInteger.valueOf(255),
        java.math.BigInteger.valueOf(4)), Arrays.asList(srp.getValues()));
  }

  static byte[] blob(byte[]... fields) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] f : fields) {
      out.write(f.length >>> 24);
      out.write(f.length >>> 16);
      out.write(f.length >>> 8);
      out.write(f.length);
      out.write(f, 0, f.length);
    }
    return out.toByteArray();
  }
}
