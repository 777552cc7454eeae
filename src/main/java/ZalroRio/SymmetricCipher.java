package ZalroRio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <code>SymmetricCipher</code> class provides support for performing symmetric key
 * encryption and decryption operations using various cipher modes and paddings.
 */
public class SymmetricCipher implements CipherTransform {
	/**
	 * These codes are the int values handed to the engine and mapped to names in getModeName and
	 * getPaddingName. Renumbering them changes what stored values mean.
	 */
	public static final int MODE_CBC = 0;
	public static final int MODE_ECB = 1;
	public static final int MODE_OFB = 2;
	public static final int MODE_CFB = 3;
	public static final int MODE_CTS = 4;
	public static final int MODE_8OFB = 5;
	public static final int PADDING_PKCS7 = 0;
	public static final int PADDING_ZEROS = 1;
	public static final int PADDING_NONE = 2;
	public static final int PADDING_ANSIX923 = 3;
	public static final int PADDING_ISO10126 = 4;
	private CipherEngine engine = null;
	private CryptoListener listener = null;
	

	public SymmetricCipher() {
		this(null);
	}
	
	public SymmetricCipher(CryptoListener listener) {
		this.listener = listener;
		
		try {
			// Defaults are applied while initializing is set. The flag is cleared after the try,
			// so it is reset even when a setter throws CodecException. Defaults are CBC, PKCS7
			// padding, empty key, IV, salt and password, with auto-finish, final block and legacy
			// off.
			engine = new CipherEngine(this, this);
			engine.initializing = true;
			
			engine.setAutoFinish(false);
			engine.setMode(MODE_CBC);
			engine.setPassword("");
			engine.setKey(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setSalt(new byte[0]);
			engine.setKeyString("");
			engine.setSaltString("");
			engine.setFinalBlock(false);
			engine.setPadding(PADDING_PKCS7);
			engine.setLegacy(false);
		} catch(CodecException ex) {
			// nothing
		}
		
		engine.initializing = false;
	}
	
	/**
	 * Sets an implementing class for Listener in order to handle events.
	 * @param listener
	 */
	public void setListener(CryptoListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns the mode for the current cipher.
	 * Possible values:
	 * <ul>
	 * <li><b>MODE_CBC</b>  Cipher block chaining (default).
	 * <li><b>MODE_ECB</b>  Electronic codebook.
	 * <li><b>MODE_OFB</b>  Output feedback.
	 * <li><b>MODE_CFB</b>  Cipher feedback.
	 * <li><b>MODE_CTS</b>  Cipher text stealing.
	 * <li><b>MODE_8OFB</b> 8-bit output feedback.
	 * </ul>
	 */
	public int getMode() {
		return engine.getMode();
	}
	
	/**
	 * Gets algorithm mode for cipher operations.
	 */
	public String getModeName() {
		// Here and in every setter, the checked CodecException is wrapped in
		// CodecRuntimeException, so callers see no checked exceptions. A mode outside 0 to 5
		// throws.
		try {
			int value = getMode();
			
			switch(value) {
			case MODE_CBC:
				return "CBC";
			case MODE_ECB:
				return "ECB";
			case MODE_OFB:
				return "OFB";
			case MODE_CFB:
				return "CFB";
			case MODE_CTS:
				return "CTS";
			case MODE_8OFB:
				return "8OFB";
			default:
				throw new CodecException("The Enum value '" + value + "' is invalid.");
			}
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * No range check here; the engine decides whether the value is accepted.
	 */
	public void setMode(int value) {
		try {
			engine.setMode(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Sets algorithm mode for cipher operations.
	 */
	public void setModeName(String value) {
		// Names match case-insensitively. Null and unknown names throw CodecRuntimeException.
		try {
			if (value == null) {
				throw new CodecException("The Enum string value can't be null.");
			}
			
			if (value.equalsIgnoreCase("CBC")) {
				this.setMode(MODE_CBC);
			} else if (value.equalsIgnoreCase("ECB")) {
				this.setMode(MODE_ECB);
			} else if (value.equalsIgnoreCase("OFB")) {
				this.setMode(MODE_OFB);
			} else if (value.equalsIgnoreCase("CFB")) {
				this.setMode(MODE_CFB);
			} else if (value.equalsIgnoreCase("CTS")) {
				this.setMode(MODE_CTS);
			} else if (value.equalsIgnoreCase("8OFB")) {
				this.setMode(MODE_8OFB);
			} else {
				throw new CodecException("The Enum string value '" + value + "' is invalid.");
			}
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns the key as a string.
	 */
	public String getKeyString() {
		return engine.getKeyString();
	}
	
	/**
	 * Sets the password.
	 */
	public void setPassword(String value) {
		try {
			engine.setPassword(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Gets the raw key.
	 */
	public byte[] getKey() {
		return engine.getKey();
	}
	
	/**
	 * Sets the raw key; a copy of the given array is stored.
	 */
	public void setKey(byte[] value) {
		try {
			// The array is cloned, so later changes to the caller's array do not alter the stored
			// key. Null is passed on as null.
			engine.setKey(value != null ? (byte[])value.clone() : null);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Sets the key from a range of the given buffer.
	 */
	public void setKeyRange(byte[] buffer, int offset, int count) {
		try {
			// Only the count bytes starting at offset are taken from buffer.
			engine.setKey(ByteArrays.copyRange(buffer, offset, count));
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * String.getBytes() uses the platform default charset, so the same text can give different key
	 * bytes on different platforms. A null value throws NullPointerException, unlike setKey, which
	 * passes null on.
	 */
	public void setKeyText(String value) {
		try {
			engine.setKey(value.getBytes());
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns the IV for the current cipher.
	 */
	public byte[] getIv() {
		return engine.getIv();
	}
	
	/**
	 * Sets IV for the current cipher.
	 */
	public void setIv(byte[] value) {
		try {
			// Cloned like the key, so the caller keeps ownership of the given array.
			engine.setIv(value != null ? (byte[])value.clone() : null);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Sets the IV from a range of the given buffer.
	 */
	public void setIvRange(byte[] buffer, int offset, int count) {
		try {
			engine.setIv(ByteArrays.copyRange(buffer, offset, count));
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Same charset and null behaviour as setKeyText.
	 */
	public void setIvText(String value) {
		try {
			engine.setIv(value.getBytes());
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns the binary salt.
	 */
	public byte[] getSalt() {
		return engine.getSalt();
	}
	
	/**
	 * Sets the binary salt.
	 */
	public void setSalt(byte[] value) {
		try {
			// Cloned like the key and IV; null is passed on as null.
			engine.setSalt(value != null ? (byte[])value.clone() : null);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	public void setSaltRange(byte[] buffer, int offset, int count) {
		try {
			engine.setSalt(ByteArrays.copyRange(buffer, offset, count));
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	public void setSaltText(String value) {
		try {
			engine.setSalt(value.getBytes());
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Sets the key as a string.
	 */
	public void setKeyString(String value) {
		try {
			engine.setKeyString(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns the encoding name.
	 */
	public String getEncodingName() {
		return engine.getEncodingName();
	}
	
	/**
	 * Sets the salt as a string.
	 */
	public void setSaltString(String value) {
		try {
			engine.setSaltString(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns the IV as a string.
	 */
	public String getIvString() {
		return engine.getIvString();
	}
	
	/**
	 * Returns the authentication tag.
	 */
	public byte[] getTag() {
		return engine.getTag();
	}
	
	/**
	 * Encrypts or decrypts the given string.
	 */
	public String transform(String value) {
		try {
			return engine.transform(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Indicates whether this object is processing the final block of text.
	 */
	public boolean isFinalBlock() {
		return engine.isFinalBlock();
	}
	
	public void setFinalBlock(boolean value) {
		try {
			engine.setFinalBlock(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns the padding scheme for the current cipher.
	 * <p>
	 * Possible values:
	 * <ul>
	 * <li><b>PADDING_PKCS7</b>  The padded bytes will have a value equal to the number of bytes that will be padded (default).
	 * <li><b>PADDING_ZEROS</b>  The padded bytes will be zeros.
	 * <li><b>PADDING_NONE</b>   No padding is used.
	 * <li><b>PADDING_ANSIX923</b>   The padded bytes will have zeros, except the last byte, which will be equal to the number of padded bytes.
	 * <li><b>PADDING_ISO10126</b>  ISO 10126 padding.
	 * </ul>
	 */
	public int getPadding() {
		return engine.getPadding();
	}
	
	/**
	 * Returns the name of the padding scheme for the current cipher.
	 */
	public String getPaddingName() {
		// As in getModeName, a padding code outside 0 to 4 throws CodecRuntimeException.
		try {
			int value = getPadding();
			
			switch(value) {
			case PADDING_PKCS7:
				return "PKCS7";
			case PADDING_ZEROS:
				return "ZEROS";
			case PADDING_NONE:
				return "NONE";
			case PADDING_ANSIX923:
				return "ANSIX923";
			case PADDING_ISO10126:
				return "ISO10126";
			default:
				throw new CodecException("The Enum value '" + value + "' is invalid.");
			}
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	public void setPadding(int value) {
		try {
			engine.setPadding(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Names match case-insensitively. Null and unknown names throw CodecRuntimeException.
	 */
	public void setPaddingName(String value) {
		try {
			if (value == null) {
				throw new CodecException("The Enum string value can't be null.");
			}
			
			if (value.equalsIgnoreCase("PKCS7")) {
				this.setPadding(PADDING_PKCS7);
			} else if (value.equalsIgnoreCase("ZEROS")) {
				this.setPadding(PADDING_ZEROS);
			} else if (value.equalsIgnoreCase("NONE")) {
				this.setPadding(PADDING_NONE);
			} else if (value.equalsIgnoreCase("ANSIX923")) {
				this.setPadding(PADDING_ANSIX923);
			} else if (value.equalsIgnoreCase("ISO10126")) {
				this.setPadding(PADDING_ISO10126);
			} else {
				throw new CodecException("The Enum string value '" + value + "' is invalid.");
			}
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Returns whether legacy mode is enabled.
	 */
	public boolean isLegacy() {
		return engine.isLegacy();
	}
	
	public void setLegacy(boolean value) {
		try {
			engine.setLegacy(value);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Encrypts the given buffer.
	 * 
	 * @param buffer The buffer being encrypted.
	 * @param includeIv Flag passed on to the engine.
	 */
	public byte[] encrypt(byte[] buffer, boolean includeIv) {
		try {
			return engine.encrypt(buffer, includeIv);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Finishes the current operation.
	 */
	public void finish() {
		try {
			engine.finish();
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Decrypts the given buffer.
	 * 
	 * @param buffer A binary buffer being decrypted.
	 * @param includeIv Flag passed on to the engine.
	 */
	public byte[] decrypt(byte[] buffer, boolean includeIv) {
		try {
			return engine.decrypt(buffer, includeIv);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Resets the cipher.
	 */
	public void reset() {
		try {
			engine.reset();
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Begins the encryption and/or decryption process using the properties specified.
	 */
	public void start() {
		try {
			engine.start();
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Sets the stream used when reading input.
	 */
	public void setInput(InputStream stream) {
		try {
			engine.setInput(stream);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Sets the stream used when writing output.
	 */
	public void setOutput(OutputStream stream) {
		try {
			engine.setOutput(stream);
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Closes the underlying engine, if any.
	 */
	public void close() {
		try {
			if (engine != null) {
				engine.close();
			}
		} catch(CodecException ex) {
			throw new CodecRuntimeException(ex);
		}
	}
	
	/**
	 * Events are dropped when no listener is set. The listener can be replaced at any time through
	 * setListener.
	 */
	public void fireMessage(int id, String message) {
		if (listener != null) {
			listener.onMessage(id, message);
		}
	}
	
	public void fireProgress(long total, int percent) {
		if (listener != null) {
			listener.onProgress(total, percent);
		}
	}

}
