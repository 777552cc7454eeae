package ZalroRio;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One direction of a cipher done by JCA (the JDK's, or BouncyCastle's for the algorithms
 * the JDK lacks), with the mode and padding numbered as in BlockCipherBase (.NET numbering;
 * MODE_OFB8 adds 8-bit OFB). JCA pads PKCS7 and ISO10126; zero and ANSI X.923 padding are
 * done here around NoPadding. Stream modes (OFB, CFB, OFB8), CTS and stream ciphers have
 * no padding. update passes data through in parts, doFinal ends the message.
 */
class JcaTransform implements CryptoTransform {
  static final int MODE_OFB8 = 6;

  private final Cipher cipher;
  private final boolean encrypting;
  private final int blockSize;
  private final int ownPadding;
  private long total;
  private byte[] held = new byte[0];

  JcaTransform(String algorithm, Provider provider, byte[] key, byte[] iv, int mode, int padding, boolean encrypting)
      throws CipherException {
    this.encrypting = encrypting;
    boolean streamCipher = algorithm.equalsIgnoreCase("ARCFOUR");
    String modeName;
    switch (mode) {
      case BlockCipherBase.MODE_CBC: modeName = "CBC"; break;
      case BlockCipherBase.MODE_ECB: modeName = "ECB"; break;
      case BlockCipherBase.MODE_OFB: modeName = "OFB"; break;
      case BlockCipherBase.MODE_CFB: modeName = "CFB"; break;
      case BlockCipherBase.MODE_CTS: modeName = "CTS"; break;
      case MODE_OFB8: modeName = "OFB8"; break;
      default: throw new CipherException("Unknown cipher mode " + mode + ".");
    }
    boolean padded = !streamCipher && (mode == BlockCipherBase.MODE_CBC || mode == BlockCipherBase.MODE_ECB);
    String paddingName = "NoPadding";
    int own = BlockCipherBase.PADDING_NONE;
    if (padded) {
      switch (padding) {
        case BlockCipherBase.PADDING_PKCS7: paddingName = "PKCS5Padding"; break;
        case BlockCipherBase.PADDING_ISO10126: paddingName = "ISO10126Padding"; break;
        case BlockCipherBase.PADDING_NONE: break;
        case BlockCipherBase.PADDING_ZEROS:
        case BlockCipherBase.PADDING_ANSIX923: own = padding; break;
        default: throw new CipherException("Unknown padding mode " + padding + ".");
      }
    }
    this.ownPadding = own;
    String transformation = streamCipher ? algorithm : algorithm + "/" + modeName + "/" + paddingName;
    try {
      cipher = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
      blockSize = cipher.getBlockSize();
      AlgorithmParameterSpec params = null;
      if (!streamCipher && mode != BlockCipherBase.MODE_ECB) {
        if (iv == null) {
          throw new CipherException("An IV is required in " + modeName + " mode.");
        }
        byte[] blockIv = java.util.Arrays.copyOf(iv, blockSize);
        params = algorithm.equalsIgnoreCase("RC2") ? new RC2ParameterSpec(key.length * 8, blockIv) : new IvParameterSpec(blockIv);
      } else if (algorithm.equalsIgnoreCase("RC2")) {
        params = new RC2ParameterSpec(key.length * 8);
      }
      cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), params);
    } catch (GeneralSecurityException e) {
      throw new CipherException("Could not set up " + transformation + ": " + e.getMessage());
    }
  }

  int getBlockSize() {
    return blockSize;
  }

  /** Transforms a part of the message; returns what is ready of the output. */
  byte[] update(byte[] src, int offset, int length) {
    total += length;
    byte[] out = cipher.update(src, offset, length);
    return ownPadding == BlockCipherBase.PADDING_NONE || encrypting ? (out == null ? new byte[0] : out) : holdLastBlock(out);
  }

  /** Transforms the last part of the message and ends it. */
  byte[] doFinal(byte[] src, int offset, int length) throws CipherException {
    try {
      byte[] out;
      if (ownPadding != BlockCipherBase.PADDING_NONE && encrypting) {
        int rest = (int) ((total + length) % blockSize);
        int need = ownPadding == BlockCipherBase.PADDING_ZEROS && rest == 0 ? 0 : blockSize - rest;
        byte[] tail = java.util.Arrays.copyOfRange(src, offset, offset + length + need);
        java.util.Arrays.fill(tail, length, tail.length, (byte) 0);
        if (ownPadding == BlockCipherBase.PADDING_ANSIX923) {
          tail[tail.length - 1] = (byte) need;
        }
        out = cipher.doFinal(tail);
      } else if (ownPadding != BlockCipherBase.PADDING_NONE) {
        byte[] last = cipher.doFinal(src, offset, length);
        out = BlockCipherBase.unpad(ownPadding, blockSize, concat(held, last));
      } else {
        out = cipher.doFinal(src, offset, length);
      }
      return out;
    } catch (javax.crypto.BadPaddingException e) {
      throw new PaddingException("Invalid padding. This may be an indication that the key is incorrect.");
    } catch (GeneralSecurityException e) {
      throw new CipherException(e.getMessage());
    } finally {
      total = 0;
      held = new byte[0];
    }
  }

  @Override
  public byte[] transform(byte[] src, int offset, int length) throws CipherException {
    return doFinal(src, offset, length);
  }

  // Decrypting with own padding: the last block may be padding, so it waits for doFinal.
  private byte[] holdLastBlock(byte[] out) {
    byte[] all = concat(held, out == null ? new byte[0] : out);
    int keep = Math.min(all.length, blockSize);
    held = java.util.Arrays.copyOfRange(all, all.length - keep, all.length);
    return java.util.Arrays.copyOf(all, all.length - keep);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
    out.write(a, 0, a.length);
    out.write(b, 0, b.length);
    return out.toByteArray();
  }
}
