/*
 * Holds shared line-ending byte constants, process-wide security API flags and per-instance
 * provider state: charset settings, a required synchronization object and recorded exceptions. The
 * constructor needs a non-null lock before charset setup. setLastException keeps the first error
 * until it is cleared. throwPendingExceptions rethrows and clears the stored errors.
 * handleConfigProperty reads or sets named configuration values, and getProperty goes through it.
 */
package ZalroRio;

import java.io.File;
import java.util.Locale;

public class ProviderBase {
  /**
   * Shared empty byte array.
   */
  public static final byte[] EMPTY_BYTES = new byte[0];

  public static final char[] EMPTY_CHARS = new char[0];

  /**
   * This and the next three arrays are filled in the static block: CR is 13, LF is 10, and CRLF
   * and double CRLF are those pairs.
   */
  public static final byte[] CR_BYTE = new byte[1];

  public static final byte[] LF_BYTE = new byte[1];

  public static final byte[] CRLF_BYTES = new byte[2];

  public static final byte[] DOUBLE_CRLF_BYTES = new byte[4];
  
  /**
   * Falls back to "\r\n" when the system property is absent.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");

  public static final byte[] LINE_SEPARATOR_BYTES = StringUtils.toBytes(LINE_SEPARATOR);

  public static final String FILE_SEPARATOR = File.separator;
  
  /**
   * Static, so a change through any instance affects all of them; the static block clears it on a
   * Dalvik VM.
   */
  public static boolean usePlatformSecurityApi = true;
  public static boolean useFipsCompliantApi = false;
  
  public boolean closedFlag = false;

  protected CharsetConfig properties = new CharsetConfig(false);
  
  protected ProviderException lastException = null;

  protected ProviderException pendingException = null;

  protected boolean closed = false;

  protected Object syncLock = null;
  
  public static void setUsePlatformSecurityApi(boolean value) {
    // Only enabling is checked. On Dalvik it throws code 702 before the flag is assigned, so the
    // old value stays.
    if (value) {
      String errdesc = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
      String vmname = System.getProperty("java.vm.name");
      if (vmname != null
          && vmname.equalsIgnoreCase("Dalvik")) {
        throw new ProviderException(702, errdesc);
      }
    }
    usePlatformSecurityApi = value;
  }

  static {
    // Static initialization for byte arrays.
    CR_BYTE[0] = 13;
    LF_BYTE[0] = 10;
    CRLF_BYTES[0] = 13;
    CRLF_BYTES[1] = 10;
    DOUBLE_CRLF_BYTES[0] = 13;
    DOUBLE_CRLF_BYTES[1] = 10;
    DOUBLE_CRLF_BYTES[2] = 13;
    DOUBLE_CRLF_BYTES[3] = 10;
    
    String vm = System.getProperty("java.vm.name");
    if (vm != null && vm.equalsIgnoreCase("Dalvik")) {
      usePlatformSecurityApi = false;
    }
    
    useFipsCompliantApi = false;
  }

  /**
   * The lock is set first, so a null key throws before any charset setup.
   */
  protected ProviderBase(Object key) {
    setSyncLock(key);
    setCharsetMode(getDefaultCharsetMode());
  }
  
  public void close() {
    try {
      // Passes true on the first close and false on later ones, because closed is set only
      // afterwards. The finally block marks the object closed even if setClosed throws.
      setClosed(!closed);
    } finally {
      closed = true;
    }
  }

  /**
   * Sets the Closed property.
   */
  public void setClosed(boolean value) {
  }
  
  public Object getSyncLock() {
    return syncLock;
  }
  
  public void setSyncLock(Object newKey) {
    if (newKey == null) {
      throw new ProviderException(202, "Synchronization object cannot be null.");
    }
    this.syncLock = newKey;
  }

  protected int getDefaultCharsetMode() {
    Locale locale = Locale.getDefault();
    // Locale.equals is an exact match: ja_JP and plain ja give mode 1, while en_US or any other
    // variant gives 0.
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      return 1;
    }
    else {
      return 0;
    }
  }

  public void setStrict(boolean value) throws ProviderException {
  }

  public boolean isAsync() {
    return false;
  }
  
  public void setCharsetMode(int value) {
    properties.setMode(value);
  }
  
  public int getCharsetMode() {
    return properties.getMode();
  }
  
  public void setCharset(String value) {
    properties.setCharset(value);
  }
  
  public String getCharset() {
    return properties.getCharset();
  }
  
  /**
   * The first error wins. A later non-null exception is ignored while one is stored, null clears
   * it, and other exception types are wrapped in a ProviderException.
   */
  public void setLastException(Exception ex) {
    synchronized (syncLock) {
      if (ex == null) {
        lastException = null;
      }
      else if (lastException == null) {
        lastException = 
            (ex instanceof ProviderException) 
            ? (ProviderException) ex
            : new ProviderException(ex);
      }
    }
  }

  protected ProviderException getLastException() {
    return lastException;
  }

  protected void throwPendingExceptions() throws ProviderException {
    synchronized (syncLock) {
      if (lastException != null) {
        try {
          // The finally block clears the field, so each stored error is thrown once. lastException
          // takes priority, and a pendingException waits for the next call.
          throw lastException;
        }
        finally {
          lastException = null;
        }
      }
      else if (pendingException != null) {
        try {
          throw pendingException;
        }
        finally {
          pendingException = null;
        }
      }
    }
  }
  
  /**
   * For each known name, a query returns the current value as text. Otherwise the value is applied
   * and "" is returned; unknown names throw code 202.
   */
  protected String handleConfigProperty(ConfigProperty data) throws ProviderException {
    if (data.is("UsePlatformSecurityAPI")) {
      // Get this from the static variable.
      if (data.isQuery()) {
        return usePlatformSecurityApi + "";
      }
      setUsePlatformSecurityApi(data.getBooleanValue());
    }
    else if (data.is("UseManagedSecurityAPI")) {
      // Get this from the static variable.
      if (data.isQuery()) {
        // UseManagedSecurityAPI is the inverse view of the same flag, both when queried and when
        // set.
        return !usePlatformSecurityApi + "";
      }
      setUsePlatformSecurityApi(!data.getBooleanValue());
    }
    else if (data.is("UseFIPSCompliantAPI")) {
      // Get this from the static variable.
      if (data.isQuery()) {
        return useFipsCompliantApi + "";
      }
      useFipsCompliantApi = data.getBooleanValue();
      CryptoProviders.setFipsMode(useFipsCompliantApi);
    }
    else if (data.is("CryptoProvider")) {
      if (data.isQuery()) {
        return CryptoProviders.getProvider().getProviderName();
      }
      CryptoProviders.setProvider(data.getValue());
    }
    else if (data.is("charset") || data.is("encoding")) {
      if (data.isQuery()) {
        return getCharset();
      }
      setCharset(data.getStringValue());
    }
    else if (data.is("charsetmode")) {
      if (data.isQuery()) {
        return getCharsetMode() + "";
      }
      setCharsetMode(data.getIntValue());
    }
    else {
      throw new ProviderException(202, "Unknown config property name \"" + data.getName() + "\".");
    }
    return "";
  }
  
  /**
   * This virtual operation returns a string containing the value of the property
   * specified. If an unknown property is given, an exception is raised.
   * 
   * 
   * @param key The property to find.
   *  
   * @return The value of the property specified.
   */
  public String getProperty(String key) throws ProviderException {
    return handleConfigProperty(
        new ConfigProperty(key));
  }
  
  /**
   * This event is fired when the class encounters errors during subsequent client operation.
   *   
   * @param errorCode An integer indicating the error code for the error that occurred.
   * @param description Text describing the condition.
   */
  public void onError(int errorCode, String description) {
  }

  /**
   * This method fires the OnError event.  
   *  
   * @param ex The Exception that caused the error.
   */
  public void reportError(ProviderException ex) {
    if (ex != null) {
      onError(ex.getCode(), ex.getMessage());
    }
    else {
      // A null exception is reported as success: code 0 with "OK".
      onError(0, "OK");
    }
  }
  
  /**
   * Reads an optional sign and then the leading digits, ignoring the rest, and returns 0 on any
   * failure. For "-42abc" the sign moves pos to 1 and the digits end at 3. The slice starts one
   * position back to keep the '-', giving -42.
   */
  public int parseIntSafe(String str) {
    if (str == null || str.length() == 0) {
      return 0;
    }
    int pos = 0;
    int direction = 0;
    if ('-' == str.charAt(0)) {
      direction = -1;
      pos += 1;
    }
    else if ('+' == str.charAt(0)) {
      direction = 1;
      pos += 1;
    }
    else {
      direction = 1;
    }
    int end = pos;
    while (end < str.length()) {
      char ch = str.charAt(end);
      if (ch < '0' || ch > '9') {
        break;
      }
      end += 1;
    }
    try {
      return Integer.parseInt(
          StringUtils.substring(str, direction == -1 ? pos - 1 : pos, end));
    }
    catch (Exception ex) {
      // Reached when no digits follow the sign (for example "abc" or "+") or the digits overflow
      // an int.
      return 0;
    }
  }

}
