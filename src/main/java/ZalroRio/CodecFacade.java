package ZalroRio;

import java.io.InputStream;

/* Convenience facade that turns the checked CodecException into CodecRuntimeException */
public class CodecFacade implements CodecHandler {

	/**
	 * Created in the constructor and never replaced; every method except flushBuffer uses it
	 * without a null check.
	 */
	private CodecCore encoder = null; // internal codec core
	/**
	 * May stay null; notifyListener then drops status reports.
	 */
	private CodecObserver listener = null; // reference to external observer

	public CodecFacade() {
		this(null);
	}

	// additional ctor containing (optional) observer argument
	public CodecFacade(CodecObserver theObserver) {
		// assign actual listener
		this.listener = theObserver;
		// initialize encoder with default values
		try {
			// The core receives this facade for both arguments; the listener above is already set
			// when that happens.
			this.encoder = new CodecCore(this, this);
			// The initializing flag is true only while the defaults below are assigned. A
			// CodecException from any of them skips the remaining defaults, and the flag is still
			// cleared afterwards because the catch swallows the exception.
			this.encoder.initializing = true;
			this.encoder.setStrict(false);
			this.encoder.setText("");
			this.encoder.setBytes(new byte[0]);
			this.encoder.setContentString("");
			this.encoder.setContentFlag(false);
			this.encoder.setAlternateFlag(false);
		} catch (CodecException e) {
			// purposely ignore
		}
		this.encoder.initializing = false;
	}

	// ability to set (or redefine) Observer
	public void setListener(CodecObserver theObserver) {
		// Passing null detaches the observer, and later status reports are dropped.
		this.listener = theObserver;
	}

	/**
	 * Returns Content Of Type String
	 */
	public String getText() {
		return this.encoder.getText();
	}

	/**
	 * Assigns Content As String
	 */
	public void setText(String content) {
		// Every setter here follows this pattern: only CodecException is wrapped into
		// CodecRuntimeException, and other runtime exceptions pass through unchanged.
		try {
			this.encoder.setText(content);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns Content Of Type byte array
	 */
	public byte[] getBytes() {
		// No copy is made here, unlike in setBytes.
		return this.encoder.getBytes();
	}

	/**
	 * Assigns Content using a copy of the byte array
	 */
	public void setBytes(byte[] theBundle) {
		try {
			// The array is cloned, so later changes to the caller's array do not reach the stored
			// content; null is passed on as null.
			this.encoder.setBytes((theBundle != null ? theBundle.clone() : null));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns Content using byte array. Extract the sub part
	 */
	public void setBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.setBytes(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns Content using String internal delegating to byte array
	 */
	public void setTextAsBytes(String theText) {
		try {
			// getBytes() without an argument uses the platform default charset, so the stored
			// bytes can differ between machines for non-ASCII text. A null text throws
			// NullPointerException here, not CodecRuntimeException.
			this.encoder.setBytes(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Removes the BytePayload
	 */
	public void clearBytes() {
		try {
			// Stores a null payload, unlike resetBytes, which stores an empty one. The entry
			// accessors call methods on getPayload() directly and do no null check of their own.
			this.encoder.setPayload((BytePayload) null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Replaces the BytePayload with an empty one
	 */
	public void resetBytes() {
		try {
			this.encoder.setPayload(new BytePayload());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setBytesTriple(byte[] thePrimaryBundle, byte[] theSecondaryBundle, byte[] theTertiaryBundle) {
		try {
			// Builds a new payload from clones of the three arrays and replaces the current one;
			// the old payload object is not reused.
			this.encoder.setPayload(new BytePayload((thePrimaryBundle != null ? thePrimaryBundle.clone() : null), (theSecondaryBundle != null ? theSecondaryBundle.clone() : null), (theTertiaryBundle != null ? theTertiaryBundle.clone() : null)));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setBytesQuad(byte[] thePrimaryBundle, byte[] theSecondaryBundle, byte[] theTertiaryBundle, byte[] theQuaternaryBundle) {
		try {
			this.encoder.setPayload(new BytePayload((thePrimaryBundle != null ? thePrimaryBundle.clone() : null), (theSecondaryBundle != null ? theSecondaryBundle.clone() : null), (theTertiaryBundle != null ? theTertiaryBundle.clone() : null), (theQuaternaryBundle != null ? theQuaternaryBundle.clone() : null)));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns 1st Complementary Entry as byte array
	 */
	public byte[] getPrimaryBytes() {
		// Returns what the payload holds; no copy is made here, unlike the setters, which clone
		// their input.
		return this.encoder.getPayload().getPrimary();
	}

	/**
	 * Assigns 1st Complementary Entry using byte array
	 */
	public void setPrimaryBytes(byte[] theBundle) {
		try {
			// Changes the entry inside the current payload object in place; the clone keeps the
			// caller from holding a reference into it.
			this.encoder.getPayload().setPrimary(theBundle != null ? theBundle.clone() : null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 1st Complementary Entry using byte array. Extract sub part
	 */
	public void setPrimaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getPayload().setPrimary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 1st Complementary Entry using the bytes of a string
	 */
	public void setPrimaryText(String theText) {
		try {
			// Same platform default charset and null rule as setTextAsBytes.
			this.encoder.getPayload().setPrimary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns 2nd Complementary Entry as byte array
	 */
	public byte[] getSecondaryBytes() {
		return this.encoder.getPayload().getSecondary();
	}

	/**
	 * Assigns 2nd Complementary Entry using byte array
	 */
	public void setSecondaryBytes(byte[] theBundle) {
		try {
			this.encoder.getPayload().setSecondary(theBundle != null ? theBundle.clone() : null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 2nd Complementary Entry using byte array. Extract sub part
	 */
	public void setSecondaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getPayload().setSecondary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 2nd Complementary Entry using the bytes of a string
	 */
	public void setSecondaryText(String theText) {
		try {
			this.encoder.getPayload().setSecondary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns 3rd Complementary Entry as byte array
	 */
	public byte[] getTertiaryBytes() {
		return this.encoder.getPayload().getTertiary();
	}

	/**
	 * Assigns 3rd Complementary Entry using byte array
	 */
	public void setTertiaryBytes(byte[] theBundle) {
		try {
			this.encoder.getPayload().setTertiary(theBundle != null ? theBundle.clone() : null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 3rd Complementary Entry using byte array. Extract sub part / range
	 */
	public void setTertiaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getPayload().setTertiary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns the payload's string value
	 */
	public String getPrimaryString() {
		return this.encoder.getPayload().getPrimaryString();
	}

	/**
	 * Assigns the payload's string value
	 */
	public void setSecondaryString(String theContent) {
		try {
			// This sets the secondary string, the one getSecondaryString returns; getPrimaryString
			// reads a separate value.
			this.encoder.getPayload().setSecondaryString(theContent);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns 4th Complementary Entry as byte array
	 */
	public byte[] getQuaternaryBytes() {
		return this.encoder.getPayload().getQuaternary();
	}

	/**
	 * Assigns 4th Complementary Entry using byte array
	 */
	public void setQuaternaryBytes(byte[] theBundle) {
		try {
			this.encoder.getPayload().setQuaternary((theBundle != null ? theBundle.clone() : null));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 4th Complementary Entry using byte array. Extract sub part
	 */
	public void setQuaternaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getPayload().setQuaternary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns the payload's other string value
	 */
	public void setPrimaryString(String theDescription) {
		try {
			this.encoder.getPayload().setPrimaryString(theDescription);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 3rd Complementary Entry using the bytes of a string
	 */
	public void setTertiaryText(String theText) {
		try {
			this.encoder.getPayload().setTertiary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns the payload's other string value
	 */
	public String getSecondaryString() {
		return this.encoder.getPayload().getSecondaryString();
	}

	/**
	 * Assigns 4th Complementary Entry using the bytes of a string
	 */
	public void setQuaternaryText(String theText) {
		try {
			this.encoder.getPayload().setQuaternary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Get content field as string
	 */
	public String getContentString() {
		return this.encoder.getContentString();
	}

	/**
	 * Set content field from string
	 */
	public void setContentString(String content) {
		try {
			this.encoder.setContentString(content);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Get content field as byte array
	 */
	public byte[] getContentBytes() {
		return this.encoder.getContentBytes();
	}

	/**
	 * Check content flag setting
	 */
	public boolean isContentFlag() {
		return this.encoder.isContentFlag();
	}

	/**
	 * Set content flag
	 */
	public void setContentFlag(boolean flag) {
		try {
			this.encoder.setContentFlag(flag);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Removes the alternate BytePayload
	 */
	public void clearAlternate() {
		try {
			// Same null-versus-empty rule as clearBytes, applied to the alternate payload.
			this.encoder.setAlternatePayload((BytePayload) null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Replaces the alternate BytePayload with an empty one
	 */
	public void resetAlternate() {
		try {
			this.encoder.setAlternatePayload(new BytePayload());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setAlternateTriple(byte[] thePrimaryBundle, byte[] theSecondaryBundle, byte[] theTertiaryBundle) {
		try {
			// Counterpart of setBytesTriple for the alternate payload; the main payload is left
			// untouched.
			this.encoder.setAlternatePayload(new BytePayload((thePrimaryBundle != null ? thePrimaryBundle.clone() : null), (theSecondaryBundle != null ? theSecondaryBundle.clone() : null), (theTertiaryBundle != null ? theTertiaryBundle.clone() : null)));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setAlternateQuad(byte[] thePrimaryBundle, byte[] theSecondaryBundle, byte[] theTertiaryBundle, byte[] theQuaternaryBundle) {
		try {
			this.encoder.setAlternatePayload(new BytePayload((thePrimaryBundle != null ? thePrimaryBundle.clone() : null), (theSecondaryBundle != null ? theSecondaryBundle.clone() : null), (theTertiaryBundle != null ? theTertiaryBundle.clone() : null), (theQuaternaryBundle != null ? theQuaternaryBundle.clone() : null)));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Alternate byte array, i.e. 1st Complementary Entry
	 */
	public byte[] getAlternatePrimaryBytes() {
		return this.encoder.getAlternatePayload().getPrimary();
	}

	/**
	 * Assigns 1st Complementary Entry of the alternate payload
	 */
	public void setAlternatePrimaryBytes(byte[] theBundle) {
		try {
			this.encoder.getAlternatePayload().setPrimary(theBundle != null ? theBundle.clone() : null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 1st Complementary Entry of the alternate payload. Extract sub part
	 */
	public void setAlternatePrimaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getAlternatePayload().setPrimary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 1st Complementary Entry of the alternate payload using the bytes of a string
	 */
	public void setAlternatePrimaryText(String theText) {
		try {
			this.encoder.getAlternatePayload().setPrimary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Alternate byte array, i.e. 2nd Complementary Entry
	 */
	public byte[] getAlternateSecondaryBytes() {
		return this.encoder.getAlternatePayload().getSecondary();
	}

	/**
	 * Assigns 2nd Complementary Entry of the alternate payload
	 */
	public void setAlternateSecondaryBytes(byte[] theBundle) {
		try {
			this.encoder.getAlternatePayload().setSecondary(theBundle != null ? theBundle.clone() : null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 2nd Complementary Entry of the alternate payload. Extract sub part
	 */
	public void setAlternateSecondaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getAlternatePayload().setSecondary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Assigns 2nd Complementary Entry of the alternate payload using the bytes of a string
	 */
	public void setAlternateSecondaryText(String theText) {
		try {
			this.encoder.getAlternatePayload().setSecondary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns the alternate payload's string value
	 */
	public String getAlternatePrimaryString() {
		return this.encoder.getAlternatePayload().getPrimaryString();
	}

	/**
	 * Assigns the alternate payload's string value
	 */
	public void setAlternateSecondaryString(String theContent) {
		try {
			this.encoder.getAlternatePayload().setSecondaryString(theContent);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Returns the alternate payload's other string value
	 */
	public String getAlternateSecondaryString() {
		return this.encoder.getAlternatePayload().getSecondaryString();
	}

	/**
	 * Assigns the alternate payload's other string value
	 */
	public void setAlternatePrimaryString(String theDescription) {
		try {
			this.encoder.getAlternatePayload().setPrimaryString(theDescription);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public byte[] getAlternateTertiaryBytes() {
		return this.encoder.getAlternatePayload().getTertiary();
	}

	public void setAlternateTertiaryBytes(byte[] theBundle) {
		try {
			this.encoder.getAlternatePayload().setTertiary(theBundle != null ? theBundle.clone() : null);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setAlternateTertiaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getAlternatePayload().setTertiary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setAlternateTertiaryText(String theText) {
		try {
			this.encoder.getAlternatePayload().setTertiary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public byte[] getAlternateQuaternaryBytes() {
		return this.encoder.getAlternatePayload().getQuaternary();
	}

	public void setAlternateQuaternaryBytes(byte[] theBundle) {
		try {
			this.encoder.getAlternatePayload().setQuaternary((theBundle != null ? theBundle.clone() : null));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setAlternateQuaternaryBytesRange(byte[] theBundle, int nStart, int nCount) {
		try {
			this.encoder.getAlternatePayload().setQuaternary(ByteArrays.copyRange(theBundle, nStart, nCount));
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void setAlternateQuaternaryText(String theText) {
		try {
			this.encoder.getAlternatePayload().setQuaternary(theText.getBytes());
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Check alternate flag setting
	 */
	public boolean isAlternateFlag() {
		return this.encoder.isAlternateFlag();
	}

	/**
	 * Set alternate flag
	 */
	public void setAlternateFlag(boolean enabled) {
		try {
			this.encoder.setAlternateFlag(enabled);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public String convertText(String theMessage) {
		try {
			return this.encoder.convertText(theMessage);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void beginEncode() {
		try {
			this.encoder.beginEncode();
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void endEncode() {
		try {
			this.encoder.endEncode();
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void beginDecode() {
		try {
			this.encoder.beginDecode();
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void endDecode() {
		try {
			this.encoder.endDecode();
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Passes the stream to the encoder
	 */
	public void readFromStream(InputStream theStream) {
		try {
			// The facade itself does not close the stream.
			this.encoder.read(theStream);
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	public void flushBuffer() {
		try {
			if (this.encoder != null) {
				this.encoder.flush();
			}
		} catch (CodecException e) {
			throw new CodecRuntimeException(e);
		}
	}

	/**
	 * Forwards the status to the observer, if one is set
	 */
	public void notifyListener(int statusCode, String message) {
		// Without an observer the status is dropped; nothing is kept for a listener set later.
		if (this.listener != null) {
			this.listener.onStatus(statusCode, message);
		}

	}

}
