/*
 * Declares five callbacks that report header, status code, text, byte data and line events.
 */
package ZalroRio;

/**
 * Callback interface to report events.
 */

public interface DataCallback {
	void handleHeader(String message);

	void onCode(int status, String result);

	void handleText(String line);

	void writeData(byte[] output);

	void handleLine(String entry);
	
}
