/*
 * Builds a key from a blob: it skips two leading fields, reads five byte fields as the prime,
 * subprime, base, public and private values, then applies the password.
 */
package ZalroRio;

import java.math.BigInteger;

class EncryptedPrivateKey extends KeyBase {
   public EncryptedPrivateKey(byte[] inKey, String password) {
      BlobReader reader = new BlobReader(inKey);

      try {
         reader.skip();
         reader.skip();
         // Signum 1 reads each byte field as a non-negative number.
         this.prime = new BigInteger(1, reader.readBytes());
         this.subprime = new BigInteger(1, reader.readBytes());
         this.base = new BigInteger(1, reader.readBytes());
         this.publicValue = new BigInteger(1, reader.readBytes());
         this.privateValue = new BigInteger(1, reader.readBytes());
      } catch (Exception e) {
         // Any decoding failure surfaces as error 280.
         throw new CryptoException(280, "Error decoding key: password was incorrect.");
      }

      this.applyPassword(password);
   }
}
