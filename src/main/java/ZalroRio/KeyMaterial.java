/*
 * Derives an encryption key, a MAC key and a two-byte IV from a password and salt, and remembers
 * the password, salt and key size used. The three-argument deriveKeys returns early when all three
 * match the last call; the two-argument form first picks a salt, reusing the cached one when
 * allowed, and then delegates.
 */
package ZalroRio;

class KeyMaterial {

  byte[] encKey = null;
  byte[] macKey = null;
  byte[] iv = null;
  int keyLength = 0;
  byte[] cachedSalt = new byte[0];
  byte[] cachedPassword = new byte[0];
  boolean reuseCache = false;

  public KeyMaterial() {
  }

  public void setReuseCache(boolean reuseCache) {
    this.reuseCache = reuseCache;
  }

  public byte[] getEncKey() {
    return this.encKey;
  }

  public byte[] getMacKey() {
    return this.macKey;
  }

  public byte[] getIv() {
    return this.iv;
  }

  public byte[] getCachedSalt() {
    return this.cachedSalt;
  }
 
  public void deriveKeys(byte[] password, byte[] salt, CryptoParams cryptFlags) throws CryptoException {
    // If we have a cached password, then reuse that key information.
    if (ByteArrays.areEqual(password, cachedPassword) &&
        ByteArrays.areEqual(salt, cachedSalt) && keyLength == cryptFlags.getKeySize()) {
      // The keys from the previous derivation stay in place.
      return;
    }
    
    // Derive 2 keys + a 2-byte iv.
    KeyDerivation pbkdf = new KeyDerivation(password, salt, 1000);
    int keySize = cryptFlags.getKeySize();
    // For a key size of 16 this asks for 34 bytes. Bytes 0–15 become encKey, bytes 16–31 become
    // macKey and bytes 32–33 become the IV.
    byte[] bytes = pbkdf.deriveBytes(2 + 2 * keySize);

    encKey = new byte[keySize];
    macKey = new byte[keySize];
    iv = new byte[2];

    System.arraycopy(bytes, 0, encKey, 0, keySize);
    System.arraycopy(bytes, keySize, macKey, 0, keySize);
    System.arraycopy(bytes, keySize * 2, iv, 0, 2);

    // These values are recorded only after a full derivation, so the next call with equal inputs
    // can take the early return.
    cachedPassword = password;
    cachedSalt = salt;
    keyLength = cryptFlags.getKeySize();
  }

  public void deriveKeys(byte[] password, CryptoParams cryptFlags) throws Exception {
    byte[] salt = null ;
    // The cached salt starts empty, so the first call gets a random salt unless the salt size is
    // 0.
    if (reuseCache && cachedSalt.length == cryptFlags.getSaltSize()) {
      salt = cachedSalt;
    }
    else {
      salt = RandomBytes.generate(cryptFlags.getSaltSize());
    }
    
    deriveKeys(password, salt, cryptFlags);
  }
}
