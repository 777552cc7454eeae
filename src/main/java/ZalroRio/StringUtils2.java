package ZalroRio;

import java.text.NumberFormat;
import java.util.Base64;
import java.util.Hashtable;

class StringUtils2 {
	public static final String UTF8_CHARSET = "utf-8";
	private static Hashtable entityMap = null;
	

	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		
		return (str.length() <= 0);
	}
	
	public static byte[] getBytes(String str, String charset) throws CacheException {
		if (str == null) {
			return null;
		}
		
		try {
			return str.getBytes(charset);
		} catch(Exception ex) {
			throw new CacheException("getBytes", SqlErrorCode.messageOf(ex));
		}
	}
	
	public static String decodeBytes(byte[] array, String charset) throws CacheException {
		if (array == null) {
			return null;
		}
		
		return decodeBytesRange(array, 0, array.length, charset);
	}
	
	public static String decodeBytesRange(byte[] array, int offset, int length, String charset) throws CacheException {
		if (array == null) {
			return null;
		}
		
		try {
			return new String(array, offset, length, charset);
		} catch(Exception ex) {
			throw new CacheException("getString", SqlErrorCode.messageOf(ex));
		}
	}
	
	/**
	 * Takes string and returns a string encoded in utf8 and base64 for interoperatability.
	 * @param s The string to normalize.
	 * @return Returns the resulting string.
	 * @throws CacheException on error.
	 */
	public static String normalizeUtf8(String s) throws CacheException {
		byte[] array = StringUtils2.getBytes(s, UTF8_CHARSET);
		String output = StringUtils2.encodeBase64(array);
		
		return output;
	}
	
	public static String encodeBase64(byte[] array) {
		if (array == null || array.length <= 0) {
			return "";
		}
		
		return Base64.getEncoder().encodeToString(array);
	}
	
	public static int getIntValue(String value, int defaultValue) throws CacheException {
		if (StringUtils2.isEmpty(value)) {
			return defaultValue;
		}
		
		int result = 0;
		
		try {
			result = NumberFormat.getInstance().parse(value).intValue();
		} catch(Exception ex) {
			throw new CacheException("getValueAsInt", "Error parsing int value [" + value + "].");
		}
		
		return result;
	}
	
	public static boolean getBooleanValue(String value, boolean defaultValue) throws CacheException {
		if (StringUtils2.isEmpty(value)) {
			return defaultValue;
		}
		
		String text = value.trim().toLowerCase();
		boolean result = false;
		
		if (text.equals("1") || text.equals("y") || text.equals("yes") || text.equals("true")) {
			result = true;
		} else if (text.equals("0") || text.equals("n") || text.equals("no") || text.equals("false")) {
			result = false;
		} else {
			throw new CacheException("getValueAsBool", "Error parsing boolean value [" + text + "].");
		}
		
		return result;
	}
	
	public static String defaultIfEmpty(String s, String defaultString) {
		return StringUtils2.isEmpty(s) ? defaultString : s;
	}
	
	public static ValueParser parseOrDefault(String s, ValueParser defaultParser) {
		try {
			return ValueParser.parse(s);
		} catch(Exception ex) {
			return defaultParser;
		}
	}
	
	public static String escapeXml(String text) {
		if (entityMap == null) {
			entityMap = new Hashtable();
			entityMap.put("39", "&apos;");
			entityMap.put("34", "&quot;");
			entityMap.put("38", "&amp;");
			entityMap.put("60", "&lt;");
			entityMap.put("62", "&gt;");
		}
		
		StringBuffer buffer = new StringBuffer();
		
		for (int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			
			if (entityMap.containsKey("" + (int)ch)) {
				buffer.append(entityMap.get("" + (int)ch));
			} else {
				buffer.append(ch);
			}
		}
		
		return buffer.toString();
	}
}
