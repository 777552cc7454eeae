/*
 * Receives the parts of a packet as it is written: type, header, entries, bytes, status, counts,
 * payload, length and tail, plus flush.
 */
package ZalroRio;

public interface PacketSink 
{
	void writeType(int value);
	void writeHeader(int packetType, String channelId);
	void writeEntry(String name, int headerFlags, String data);
    void writeBytes(byte[] data);
    void writeStatus(int queryId, String message);
    void writeCount(int rowCount);    
    void writeFlag(int hasData);
	void writeMessage(int columnCount, String errorMessage);
	void flush();
	void writePayload(byte[] data);
	void writeLength(int totalLength);
	void writeTail(int value);
}
