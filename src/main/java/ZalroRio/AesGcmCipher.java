/*
 * Authenticated block transforms built on the Gcm helper and an expanded AES key schedule. The
 * outer class sets the allowed block, key and tag sizes and makes random keys and nonces. Its
 * factory methods build an encryptor or a decryptor. Each transform handles a whole byte range in
 * one call: setup with nonce and additional data if needed, then crypt, then finish the tag. The
 * encryptor keeps the tag it computed, and the decryptor checks against the tag it was given.
 */
package ZalroRio;

public class AesGcmCipher extends SymmetricAlgorithm {

	public AesGcmCipher() {
		this.legalBlockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		this.legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 8) };
    this.legalTagSizes = new KeySizeRange[] { new KeySizeRange(96, 128, 8) };
		this.keySize = 128;
		this.blockSize = 128;
		this.feedbackSize = 128;
		// 96 is the default tag length in bits; getTagSize later feeds it to GcmEncryptor, which
		// sizes the tag as 96 / 8 = 12 bytes.
		try
		{
			setTagSize(96);
		}
		catch(CipherException e2)
		{
		}
	}

  @Override
  public void initKey() throws CipherException
  {
    // keySize is in bits, so the default 128 gives a 16-byte random key.
    setKey(RandomBytes.generate(keySize / 8));
  }

  @Override
  public void initNonce() throws CipherException
  {
    setNonce(RandomBytes.generate(12));
  }

  @Override
  public CryptoTransform createEncryptor(byte[] key, byte[] nonce, byte[] additionalData) throws CipherException
  {
    // The encryptor gets a tag length in bits; the decryptor instead gets the expected tag bytes,
    // so its tag length is that array's length.
    return new GcmEncryptor(key, nonce, additionalData, getTagSize());
  }

  @Override
  public CryptoTransform createDecryptor(byte[] key, byte[] nonce, byte[] additionalData, byte[] tag) throws CipherException
  {
    return new GcmDecryptor(key, nonce, additionalData, tag);
  }

  class GcmDecryptor extends BlockCipherBase implements CryptoTransform
  {
    private GcmState state = new GcmState();
    private byte[] nonce = null;
    private byte[] aad = null;
    private byte[] tag = null;

    GcmDecryptor(byte[] key, byte[] nonce, byte[] aad, byte[] tag) throws CipherException
    {
      super(nonce, 16, 16, 1, 1);
      this.canTransformMultipleBlocks = true;
      this.canReuseTransform = true;
      this.authenticated = true;
      // expand fills the 64-int round key array and returns the round count, which is stored in
      // state.rounds.
      this.state.roundKeys = new int[64];
      this.nonce = nonce;
      this.aad = aad;
      this.tag = tag;
      state.rounds = AesKeySchedule.expand(key, this.state.roundKeys, new int[64]);
    }

    @Override
    protected void advance() throws Exception
    {
      this.buffer = decryptBlock(this.buffer);
    }

    protected byte[] decryptBlock(byte[] inBlock) throws Exception
    {
      // Setup runs only when state.stage is not 2; a state already at stage 2 skips the restart
      // and continues with the same nonce and additional data.
      if(this.state.stage != 2)
      {
        Gcm.start(this.state);
        Gcm.setIv(this.state, this.nonce);
        Gcm.addAad(this.state, this.aad);
      }
      byte[] decryptedBlock = new byte[inBlock.length];
      // Both transforms pass the plaintext array before the ciphertext array and let the flag pick
      // the direction, so here the output array comes first.
      Gcm.crypt(this.state, decryptedBlock, inBlock, false);
      return decryptedBlock;
    }

    /*
     * Decrypts the given range and verifies the computed tag against the expected one.
     */
    protected byte[] decrypt(byte[] cipher, int offset, int length) throws Exception 
    {
      if(offset+length > cipher.length)
        throw new Exception("Offset and length combination goes beyond bounds of array.");

	    // An empty expected tag is rejected because the loop below would run zero times, leave
	    // diff at 0 and accept any input.
	    if(this.tag.length <= 0)
        throw new CodecException("Tag must be specified.");

      byte[] cipher2 = new byte[length];
      System.arraycopy(cipher, offset, cipher2, 0, length);
      byte[] decryptedBlock = decryptBlock(cipher2);
      
      // The computed tag is sized to the expected tag, so a 12-byte expected tag is compared
      // against 12 computed bytes.
      byte[] tagTmp = new byte[this.tag.length];
      Gcm.finish(this.state, tagTmp);
      
      // Differences from every byte are ORed together without stopping early; for example 0x01
      // against 0x03 leaves diff 0x02 and the call fails.
      int diff = 0;
      for(int i = 0;i < this.tag.length;i++)
        diff |= tagTmp[i] ^ tag[i];
      if(diff != 0)
      {
        throw new CodecException(2001, "Failed to decrypt: invalid cipher/tag.");
      }

      // Plaintext is returned only after the tag check passes.
      return decryptedBlock;
    }

	  @Override
	  public byte[] transform(byte[] src, int srcPos, int sz) throws Exception
	  {
      // Each call is treated as one complete message, because decrypt finishes the tag at its end.
      return this.decrypt(src, srcPos, sz);
	  }

    public byte[] getTag()
    {
      return this.tag;
    }

    /**
     * Replaces the tag that the next decrypt call checks against.
     */
    public void setTag(byte[] tag)
    {
      this.tag = tag;
    }
  }

  class GcmEncryptor extends BlockCipherBase implements CryptoTransform {
    private GcmState state = new GcmState();
    private byte[] nonce = null;
    private byte[] aad = null;
    private int tagLength = 96;

    GcmEncryptor(byte[] key, byte[] nonce, byte[] aad, int tagLength) throws CipherException
    {
      super(nonce, 16, 16, 1, 1);
      this.canTransformMultipleBlocks = true;
      this.canReuseTransform = true;
      this.authenticated = true;
      this.state.roundKeys = new int[64];
      this.nonce = nonce;
      this.aad = aad;
      this.tagLength = tagLength;
      state.rounds = AesKeySchedule.expand(key, this.state.roundKeys, new int[64]);
    }

    @Override
    protected void advance() throws Exception
    {
      this.buffer = encryptBlock(this.buffer);
    }

    protected byte[] encryptBlock(byte[] inBlock) throws Exception
    {
      if(this.state.stage != 2)
      {
        Gcm.start(this.state);
        Gcm.setIv(this.state, this.nonce);
        Gcm.addAad(this.state, this.aad);
      }
      byte[] encryptedBlock = new byte[inBlock.length];
      Gcm.crypt(this.state, inBlock, encryptedBlock, true);
      return encryptedBlock;
    }

    /*
     * Encrypts the given range and stores the computed tag in the state.
     */
    protected byte[] encrypt(byte[] plain, int offset, int length) throws Exception 
    {
      if(offset+length > plain.length)
        throw new Exception("Offset and length combination goes beyond bounds of array.");

      byte[] plain2 = new byte[length];
      byte[] encryptedBlock = new byte[length];
      System.arraycopy(plain, offset, plain2, 0, length);
      encryptedBlock = encryptBlock(plain2);


      // Tag bytes are tagLength / 8, so 96 gives 12 bytes and 128 gives 16.
      byte[] tag = new byte[this.tagLength / 8];
      Gcm.finish(this.state, tag);
      // Stored on the state so that getTag returns the tag of the last encrypt call.
      this.state.tag = tag;
      return encryptedBlock;
	  }

	  @Override
	  public byte[] transform(byte[] src, int srcPos, int sz) throws Exception
	  {
      return this.encrypt(src, srcPos, sz);
	  }

    public byte[] getTag()
    {
      return this.state.tag;
    }

    public void setTag(byte[] tag)
    {
      // the tag is computed during encryption
    }
  }
}
