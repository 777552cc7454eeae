package ZalroRio;

/**
 * Subclasses transform buffer in place in advance(). feedback carries the chaining state between
 * blocks and between calls.
 */
abstract class ChainedBlockCipher extends BlockCipherBase {
  
  protected ChainedBlockCipher(byte[] key, int mode, int paddingMode, int blockSize, int feedbackSize)
  {
     super(key, mode, paddingMode, blockSize, feedbackSize);
  }
  
  @Override
  protected void encryptBlocks(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
		// Length must be a whole number of blocks. transform enforces this except in modes 3 and
		// 4.
		while(length > 0) {
		  System.arraycopy(src, offset, buffer, 0, blockSize);
			offset += blockSize;
			
			// Then transform.
			advance();

			System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
			dstOffset += blockSize;

			length -= blockSize;
		}
	}

	@Override
	protected void decryptBlocks(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
		while(length > 0) {
			System.arraycopy(src, offset, buffer, 0, blockSize);
			
			// Then transform,
			advance();

			// and finally XOR.
			for (int x = 0; x < blockSize; x++) {
				// feedback still holds the previous ciphertext block, or the IV for the first
				// block, so this XOR must run before feedback is overwritten below.
				buffer[x] = (byte) ((byte) (buffer[x] ^ feedback[x])); 
				
				// Keep the copy of the ciphertext.
				feedback[x] = (byte) src[offset++];
			}
			System.arraycopy(buffer, 0, dst, dstOffset, blockSize);

			dstOffset += blockSize;
			length -= blockSize;
		}
	}

	@Override
	protected void encryptCfb(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
	   // Copy the feedback as it will be used as an IV.
	   System.arraycopy(feedback, 0, buffer, 0, blockSize);
    
	   // Math.min lets the final block be partial, and only that many transformed bytes are used.
	   while (length > 0) {
      // Transform the feedback.
      advance();


      // XOR with the plaintext to get the ciphertext.
      for (int x = 0, j = Math.min(length, blockSize); x < j; x++, offset++, length--) {
        dst[dstOffset++] = (byte) (buffer[x] ^ src[offset]);
      }
     
	   }

     // Set the feedback for next round.
     System.arraycopy(buffer, 0, feedback, 0, blockSize);
	}

	@Override
	protected void decryptCfb(byte[] src, int offset, int length, byte[] dst, int dstOffset) throws Exception {
	   // Copy the feedback as it will be used as an IV.
	   System.arraycopy(feedback, 0, buffer, 0, blockSize);
    
	   while (length > 0) {
        // Transform the feedback.
        advance();
        
	      for (int x = 0, j = Math.min(length, blockSize); x < j; x++, length--) {
          byte b = (byte) (buffer[x] ^ src[offset]);
          // The ciphertext byte replaces the used byte, so the next advance() transforms
          // ciphertext.
          buffer[x] = src[offset++];

          // XOR with the ciphertext to get the plaintext.
          dst[dstOffset++] = b;
	      }
	   }

     // Set the feedback for next round.
     System.arraycopy(buffer, 0, feedback, 0, blockSize);
	}
  
  protected abstract void advance() throws Exception;
  
  @Override
  public byte[] transform(byte[] abInput, int iOffset, int iLength) throws Exception {
     if (iOffset + iLength > abInput.length) {
       throw new Exception("Offset and length combination goes beyond bounds of array.");
     } else if (mode != 4 && mode != 3 && (iLength % blockSize) != 0) {
       // Modes 3 and 4 accept any length. All other modes need whole blocks.
       throw new Exception("Length must be a multiple of InputBlockSize.");
     }

     byte[] dst = new byte[iLength];

     processBlocks(abInput, iOffset, iLength, dst, 0);
     
     // Strip off any padding.
     if (mode != 4 && mode != 3) {
       int paddingLength = 0;
      
       switch (paddingMode) {
         // Example: a 16-byte result ending in 0x04 is cut to 12 bytes. A negative last byte
         // leaves the result unstripped.
         case 2:
           // The last byte holds the padding length.
           paddingLength = dst[dst.length-1];

           break;
         // An all-zero result is stripped to an empty array, and plaintext ending in zero bytes
         // loses those bytes too.
         case 3:
           // Count the trailing zero bytes.
           for (int x = 1; x <= dst.length && dst[dst.length - x] == 0; x++, paddingLength++);

           break;
         default:
           break;
       }

       // If there are more padding bytes after this transform, the chances are the key was
       // wrong and we just got a bunch of garbage. Throw an exception if this seems to be
       // the case.
       if (paddingLength > dst.length) {
         throw new PaddingException("Invalid padding. This may be an indication that " +
            "the key is incorrect.");
       }
      
       // Padding modes other than 2 and 3 leave the result as decrypted.
       if (paddingLength > 0) {
         byte[] result = new byte[dst.length - paddingLength];
         System.arraycopy(dst, 0, result, 0, result.length);
         dst = result;
       }
     }
    
     return dst;
  }
}
