package ZalroRio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The engine of SymmetricCipher: AES (JCA) in the cipher's mode and padding, on byte arrays,
 * strings and streams.
 *
 * The key is the raw key (16, 24 or 32 bytes) or, when none is set, derived with the salt
 * from the password as `openssl enc -aes-256-* -pbkdf2` does (PBKDF2-HMAC-SHA256, 10000
 * iterations, 32 key and 16 IV bytes); with legacy set, as `openssl enc` without -pbkdf2
 * does (EVP_BytesToKey with MD5, one iteration). A set IV wins over the derived one; with a
 * raw key and no IV, encrypting makes a random IV (see getIv).
 *
 * encrypt and decrypt also set the direction that transform(String) and start() then
 * follow (encrypting at first). transform(String) encrypts the UTF-8 text to Base64, or
 * decrypts Base64 back to text. start() transforms the input stream into the output stream;
 * finish() ends the message (the last block and its padding), by itself when autoFinish is set.
 * Key, salt and IV strings are hexadecimal.
 */
class CipherEngine {
  private static final int[] MODES = {BlockCipherBase.MODE_CBC, BlockCipherBase.MODE_ECB, BlockCipherBase.MODE_OFB,
      BlockCipherBase.MODE_CFB, BlockCipherBase.MODE_CTS, JcaTransform.MODE_OFB8};
  private static final int[] PADDINGS = {BlockCipherBase.PADDING_PKCS7, BlockCipherBase.PADDING_ZEROS,
      BlockCipherBase.PADDING_NONE, BlockCipherBase.PADDING_ANSIX923, BlockCipherBase.PADDING_ISO10126};

  boolean initializing;
  private final Object owner;
  private final CipherTransform events;
  private int mode;
  private int padding;
  private String password = "";
  private byte[] key = new byte[0];
  private byte[] iv = new byte[0];
  private byte[] salt = new byte[0];
  private boolean autoFinish;
  private boolean finalBlock;
  private boolean legacy;
  private boolean encrypting = true;
  private InputStream input;
  private OutputStream output;
  private JcaTransform running;
  private long processed;

  CipherEngine(Object owner, CipherTransform events) {
    this.owner = owner;
    this.events = events;
  }

  private void checkIdle() throws CodecException {
    if (!initializing && running != null) {
      throw new CodecException(2002, "An operation is in progress: call finish first.");
    }
  }

  int getMode() {
    return mode;
  }

  void setMode(int value) throws CodecException {
    checkIdle();
    if (value < 0 || value >= MODES.length) {
      throw new CodecException("The Enum value '" + value + "' is invalid.");
    }
    mode = value;
  }

  int getPadding() {
    return padding;
  }

  void setPadding(int value) throws CodecException {
    checkIdle();
    if (value < 0 || value >= PADDINGS.length) {
      throw new CodecException("The Enum value '" + value + "' is invalid.");
    }
    padding = value;
  }

  void setPassword(String value) throws CodecException {
    checkIdle();
    password = value == null ? "" : value;
  }

  byte[] getKey() {
    return key.clone();
  }

  void setKey(byte[] value) throws CodecException {
    checkIdle();
    byte[] k = value == null ? new byte[0] : value;
    if (k.length != 0 && k.length != 16 && k.length != 24 && k.length != 32) {
      throw new CodecException(2003, "Invalid key size: " + k.length * 8 + " bits (AES takes 128, 192 or 256).");
    }
    key = k;
  }

  String getKeyString() {
    return HexFormat.of().formatHex(key);
  }

  void setKeyString(String value) throws CodecException {
    setKey(fromHex(value));
  }

  byte[] getIv() {
    return iv.clone();
  }

  void setIv(byte[] value) throws CodecException {
    checkIdle();
    byte[] v = value == null ? new byte[0] : value;
    if (v.length != 0 && v.length != 16) {
      throw new CodecException(2004, "Invalid IV size: " + v.length + " bytes (AES takes 16).");
    }
    iv = v;
    ivSpent = false;
  }

  String getIvString() {
    return HexFormat.of().formatHex(iv);
  }

  byte[] getSalt() {
    return salt.clone();
  }

  void setSalt(byte[] value) throws CodecException {
    checkIdle();
    salt = value == null ? new byte[0] : value;
  }

  void setSaltString(String value) throws CodecException {
    setSalt(fromHex(value));
  }

  String getEncodingName() {
    return "Base64";
  }

  /** The tag of an authenticated mode; none of the engine's modes is one, so it is empty. */
  byte[] getTag() {
    return new byte[0];
  }

  void setAutoFinish(boolean value) {
    autoFinish = value;
  }

  boolean isFinalBlock() {
    return finalBlock;
  }

  void setFinalBlock(boolean value) throws CodecException {
    finalBlock = value;
  }

  boolean isLegacy() {
    return legacy;
  }

  void setLegacy(boolean value) throws CodecException {
    checkIdle();
    legacy = value;
  }

  void setInput(InputStream stream) throws CodecException {
    checkIdle();
    input = stream;
  }

  void setOutput(OutputStream stream) throws CodecException {
    checkIdle();
    output = stream;
  }

  byte[] encrypt(byte[] buffer, boolean includeIv) throws CodecException {
    checkIdle();
    encrypting = true;
    JcaTransform t = newTransform();
    byte[] out = t.doFinal(buffer, 0, buffer.length);
    if (!includeIv || MODES[mode] == BlockCipherBase.MODE_ECB) {
      return out;
    }
    byte[] all = new byte[16 + out.length];
    System.arraycopy(usedIv, 0, all, 0, 16);
    System.arraycopy(out, 0, all, 16, out.length);
    return all;
  }

  byte[] decrypt(byte[] buffer, boolean includeIv) throws CodecException {
    checkIdle();
    encrypting = false;
    int offset = 0;
    if (includeIv && MODES[mode] != BlockCipherBase.MODE_ECB) {
      if (buffer.length < 16) {
        throw new CodecException(2005, "The data is too short to hold the IV.");
      }
      iv = ByteArrays.copyRange(buffer, 0, 16);
      ivSpent = true;
      offset = 16;
    }
    JcaTransform t = newTransform();
    return t.doFinal(buffer, offset, buffer.length - offset);
  }

  String transform(String value) throws CodecException {
    if (encrypting) {
      return Base64.getEncoder().encodeToString(encrypt(value.getBytes(StandardCharsets.UTF_8), false));
    }
    byte[] data;
    try {
      data = Base64.getDecoder().decode(value.trim());
    } catch (IllegalArgumentException e) {
      throw new CodecException(2006, "The text to decrypt is not Base64: " + e.getMessage());
    }
    return new String(decrypt(data, false), StandardCharsets.UTF_8);
  }

  /** Transforms all of the input stream into the output stream; finish() ends the message. */
  void start() throws CodecException {
    checkIdle();
    if (input == null || output == null) {
      throw new CodecException(2007, "Set the input and output streams first.");
    }
    running = newTransform();
    processed = 0;
    byte[] chunk = new byte[8192];
    try {
      int n;
      while ((n = input.read(chunk)) > 0) {
        output.write(running.update(chunk, 0, n));
        processed += n;
        events.fireProgress(processed, -1);
      }
    } catch (IOException e) {
      running = null;
      throw new CodecException(2008, "Stream error: " + e.getMessage());
    }
    if (autoFinish) {
      finish();
    }
  }

  void finish() throws CodecException {
    if (running == null) {
      return;
    }
    finalBlock = true;
    try {
      output.write(running.doFinal(new byte[0], 0, 0));
      output.flush();
      events.fireProgress(processed, 100);
    } catch (IOException e) {
      throw new CodecException(2008, "Stream error: " + e.getMessage());
    } finally {
      running = null;
      finalBlock = false;
    }
  }

  /** Sets every property back to its initial value. */
  void reset() throws CodecException {
    running = null;
    mode = 0;
    padding = 0;
    password = "";
    key = new byte[0];
    iv = new byte[0];
    salt = new byte[0];
    finalBlock = false;
    legacy = false;
    encrypting = true;
    input = null;
    output = null;
  }

  void close() throws CodecException {
    running = null;
    try {
      if (input != null) {
        input.close();
      }
      if (output != null) {
        output.close();
      }
    } catch (IOException e) {
      throw new CodecException(2008, "Stream error: " + e.getMessage());
    } finally {
      input = null;
      output = null;
    }
  }

  private byte[] usedIv;
  // The IV was not set by the caller (generated or read from data), so encrypting makes a new one.
  private boolean ivSpent;

  private JcaTransform newTransform() throws CodecException {
    byte[] k = key;
    byte[] v = encrypting && ivSpent ? new byte[0] : iv;
    if (k.length == 0) {
      if (password.length() == 0) {
        throw new CodecException(2009, "No key or password is set.");
      }
      byte[] derived = legacy ? bytesToKey() : pbkdf2();
      k = ByteArrays.copyRange(derived, 0, 32);
      if (v.length == 0) {
        v = ByteArrays.copyRange(derived, 32, 16);
      }
    }
    if (v.length == 0 && MODES[mode] != BlockCipherBase.MODE_ECB) {
      if (!encrypting) {
        throw new CodecException(2010, "No IV is set for decrypting.");
      }
      iv = v = RandomBytes.generate(16);
      ivSpent = true;
      events.fireMessage(1, "Generated a random IV.");
    }
    usedIv = v;
    return new JcaTransform("AES", null, k, v, MODES[mode], PADDINGS[padding], encrypting);
  }

  private byte[] pbkdf2() throws CodecException {
    if (salt.length == 0) {
      throw new CodecException(2011, "A salt is required to derive the key from the password.");
    }
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 48 * 8);
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } catch (java.security.GeneralSecurityException e) {
      throw new CodecException(2011, "Key derivation failed: " + e.getMessage());
    }
  }

  // EVP_BytesToKey(MD5, count 1): D_i = MD5(D_{i-1} || password || salt), salt of at most 8 bytes.
  private byte[] bytesToKey() throws CodecException {
    try {
      java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
      byte[] pw = password.getBytes(StandardCharsets.UTF_8);
      byte[] s = salt.length > 8 ? ByteArrays.copyRange(salt, 0, 8) : salt;
      byte[] out = new byte[48];
      byte[] d = new byte[0];
      for (int pos = 0; pos < 48; pos += 16) {
        md5.update(d);
        md5.update(pw);
        md5.update(s);
        d = md5.digest();
        System.arraycopy(d, 0, out, pos, 16);
      }
      return out;
    } catch (java.security.GeneralSecurityException e) {
      throw new CodecException(2011, "Key derivation failed: " + e.getMessage());
    }
  }

  private static byte[] fromHex(String hex) throws CodecException {
    String h = hex == null ? "" : hex.trim();
    if (h.length() % 2 != 0) {
      throw new CodecException(2012, "Odd number of hex digits.");
    }
    byte[] out = new byte[h.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(h.charAt(2 * i), 16);
      int lo = Character.digit(h.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new CodecException(2012, "Invalid hex digit in \"" + h + "\".");
      }
      out[i] = (byte) (hi * 16 + lo);
    }
    return out;
  }
}
