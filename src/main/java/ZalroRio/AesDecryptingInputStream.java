/*
 * Decrypts a stream laid out as a salt, a 2-byte password verifier, ciphertext and a 10-byte
 * authentication footer. The constructor reads the salt and verifier, derives the keys and rejects
 * a wrong password before any data is read. Both read methods go through fill. fill pulls
 * ciphertext into a 16000-byte buffer, passes it to the HMAC and then runs the cipher over it. On
 * the last chunk, fill reads the footer and compares it with the HMAC digest. bytesRead counts
 * positions in the whole stream, header included, so it can be compared with totalSize to find
 * where the ciphertext ends.
 */
package ZalroRio;

import java.io.IOException;
import java.io.InputStream;

public class AesDecryptingInputStream extends InputStream {
   byte[] header = null;
   byte[] passwordVerifier = new byte[2];
   byte[] derivedKey = null;
   byte[] authKey = null;
   InputStream source;
   AesCtrCipher cipher = null;
   AesKeyParams keyParams = null;
   /**
    * Unread plaintext lies between bufferPos and bufferEnd; new ciphertext is appended at
    * bufferEnd, and both indexes go back to 0 only once bufferPos reaches the end of the array.
    */
   byte[] buffer = new byte[16000];
   int bufferPos = 0;
   int bufferEnd = 0;
   boolean eof = false;
   /**
    * Size of the whole encrypted stream, including the salt, the verifier and the footer.
    */
   long totalSize = 0L;
   long bytesRead = 0L;
   static final int AUTH_CODE_LENGTH = 10;
   byte[] footer = null;
   Hmac hmac = null;

   public AesDecryptingInputStream(InputStream source, byte[] password, int keySize, long fileSize, KeyMaterial keyMaterial) throws IOException, ErrorCodeException {
      this.source = source;

      try {
         this.footer = new byte[10];
         this.keyParams = new AesKeyParams(keySize);
         this.header = new byte[this.keyParams.getSaltSize()];
         source.read(this.header, 0, this.keyParams.getSaltSize());
         source.read(this.passwordVerifier, 0, 2);
         // Keys come from the password and the salt just read, so the salt must be read before
         // this call.
         keyMaterial.deriveKeys(password, this.header, this.keyParams);
         this.derivedKey = keyMaterial.getEncKey();
         this.authKey = keyMaterial.getMacKey();
         // The two bytes that keyMaterial returns from getIv must equal the stored verifier,
         // otherwise error 105 is raised before any ciphertext is touched.
         if (!ByteArrays.areEqual(keyMaterial.getIv(), this.passwordVerifier)) {
            throw new ErrorCodeException(105, "The password is missing or incorrect.");
         }

         this.cipher = new AesCtrCipher(this.derivedKey);
         this.hmac = new Hmac(this.authKey);
         this.hmac.reset();
      } catch (KeyDerivationException e) {
         throw new ErrorCodeException(199, "Error creating keys.");
      }

      this.totalSize = fileSize;
      // Starts past the salt and the 2 verifier bytes, so that bytesRead and totalSize measure the
      // same stream.
      this.bytesRead = (long)this.header.length + 2L;
   }

   private int roundUp(int numToRoundUp, int modulus) {
      // Rounds up to a multiple of modulus, for example roundUp(20, 16) = 35 / 16 * 16 = 32.
      return (numToRoundUp + (modulus - 1)) / modulus * modulus;
   }

   /**
    * Returns how many of the requested bytes are now available (at most count), or -1 once
    * everything has been handed out; new data is decrypted before it becomes visible.
    */
   private int fill(int count) throws IOException {
      // The buffer is reset only when it has been fully consumed; otherwise leftover bytes stay in
      // place and new data goes after them.
      if (this.bufferPos == this.buffer.length) {
         this.bufferPos = 0;
         this.bufferEnd = 0;
      }

      int bufInit = this.bufferEnd;
      int bytesAvail = this.bufferEnd - this.bufferPos;
      // Enough data is already buffered, so nothing is read, and the HMAC and the cipher are left
      // untouched.
      if (bytesAvail >= count) {
         return count;
      } else if (this.eof) {
         if (bytesAvail > 0) {
            return bytesAvail;
         } else {
            return -1;
         }
      } else {
         int toRead = 0;
         boolean lastChunk = false;
         int bytesInRead;
         if (this.bufferEnd < this.buffer.length) {
            // The default read is 1024 bytes; a larger request is rounded up to whole cipher
            // blocks, for example count 2001 with nothing buffered reads roundUp(2001, 16) = 2016.
            toRead = 1024;
            if (count > toRead + bytesAvail) {
               toRead = this.roundUp(count - bytesAvail, this.cipher.getBlockSize());
            }

            if (toRead > this.buffer.length - this.bufferEnd) {
               toRead = this.buffer.length - this.bufferEnd;
            }

            // stop before the 10-byte authentication footer
            if (this.bytesRead + (long)bytesAvail + 10L + (long)toRead >= this.totalSize) {
               // For example, with totalSize 1000, bytesRead 18 and nothing buffered, toRead =
               // 1000 - 0 - 10 - 18 = 972, which leaves exactly the footer unread.
               toRead = (int)(this.totalSize - (long)bytesAvail - 10L - this.bytesRead);
               lastChunk = true;
            }

            // The source may return fewer bytes than asked for, so the read repeats until the
            // whole chunk has arrived.
            while(toRead > 0) {
               bytesInRead = this.source.read(this.buffer, this.bufferEnd, toRead);
               if (bytesInRead == -1) {
                  throw new IOException("Unexpected EOF; AES footer not found.");
               }

               toRead -= bytesInRead;
               this.bufferEnd += bytesInRead;
            }
         }

         bytesInRead = this.bufferEnd - bufInit;
         if (lastChunk) {
            this.eof = true;
            // The final chunk can end partway through a block, so its length is rounded up to the
            // block size for the cipher call, for example 972 becomes 976.
            bytesInRead = this.roundUp(bytesInRead, this.cipher.getBlockSize());

            // The footer follows directly after the last ciphertext byte and is read one byte at a
            // time into footer.
            for(int i = 0; i < 10; ++i) {
               int footerByte = this.source.read();
               if (footerByte == -1) {
                  throw new IOException("Unexpected end of AES data: could not read footer.");
               }

               this.footer[i] = (byte)footerByte;
            }
         }

         try {
            // The HMAC is updated with the newly read region before cipher.process runs over it.
            this.hmac.update(this.buffer, bufInit, this.bufferEnd - bufInit, this.buffer, bufInit);
            if (lastChunk) {
               // The HMAC is finished with empty input, and only the first footer.length bytes of
               // its digest are compared with the footer.
               this.hmac.doFinal(ProviderBase.EMPTY_BYTES, 0, 0);
               byte[] hmacBytes = DigestUtil.digestOf(this.hmac);

               for(int i = 0; i < this.footer.length; ++i) {
                  if (this.footer[i] != hmacBytes[i]) {
                     throw new IOException("Authentication code mismatch in AES block.");
                  }
               }
            }
         } catch (Exception e) {
            // Every failure here, including a footer mismatch, reaches the caller as an
            // IOException carrying the message from messageOf.
            throw new IOException(ErrorCodeException.messageOf(e));
         }

         this.cipher.process(this.buffer, bufInit, bytesInRead);
         // Returns the smaller of count and what is now buffered, so callers can get fewer bytes
         // than they asked for.
         int totAvail = this.bufferEnd - this.bufferPos;
         return totAvail >= count ? count : totAvail;
      }
   }

   public int read() throws IOException {
      if (this.fill(1) == -1) {
         return -1;
      } else if (this.bytesRead + 10L == this.totalSize) {
         return -1;
      } else {
         this.bytesRead += 1L;
         return this.buffer[this.bufferPos++] & 0xFF;
      }
   }

   public int read(byte[] byteBuf, int offset, int count) throws IOException {
      if (count == 0) {
         return 0;
      } else {
         // A request of more than the buffer holds is answered with a shorter count; callers must
         // loop.
         int numBytesRead = this.fill(count);
         if (numBytesRead == -1) {
            return -1;
         } else {
            System.arraycopy(this.buffer, this.bufferPos, byteBuf, offset, numBytesRead);
            this.bufferPos += numBytesRead;
            this.bytesRead += (long)numBytesRead;
            return numBytesRead;
         }
      }
   }
}
