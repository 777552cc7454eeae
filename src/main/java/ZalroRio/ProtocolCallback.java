/*
 * Declares the callbacks through which a caller is told about errors, warnings, events and
 * messages, property values, records and record items, entries, data blocks and chunks, flags,
 * status, limits and notifications. Log calls carry a numeric log type; addRecord hands over one
 * record as a token plus many string parts, and writeChunk gives a chunk's offset and received
 * byte count along with a resume token.
 */
package ZalroRio;

/**
 * Callback interface to report events.
 */

public interface ProtocolCallback {

	void logError(int logType, String message);

	void logWarning(int logType, String message);

	void logEvent(String eventID, int logType, String message);

	void logMessage(int logType, String message);

	void setProperty(String propertyURI, String value);

	void addProperty(String propertyURI, String value);

	void addRecord(int recordToken, String recordXml, String recordText, String recordId, String recordKey,
			String lastModified, String metaItem, String metaData, String recordValue, String outLine);

	public void sendEntry(String transactionId, String password1, String password2, String collectionItems,
			String localFile, boolean overwrite);

	public void writeBlock(byte[] text, String collectionId, String transactionId, String operation, boolean[] deleted);

	public void readFlags(String collectionItems, boolean[] namespaceAware);

	public void setStatus(int status);

	void onNotify(String message);

	void handleItem(String recordId, int code, String recordStatus);

	void setLimit(int Amount);

	public void writeChunk(int resumeToken, long offset, int bytesReceived, byte[] recordData);

}
