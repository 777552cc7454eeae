/*
 * Interface for emitting items: messages with codes, status and error codes, name/value pairs,
 * flag arrays, schema entries, indexed values and raw frames with id, type and flags; the two
 * message methods keep the on- prefix while the rest use write-.
 */
package ZalroRio;

public interface FrameWriter
{
	void onStatusMessage(
				int code, String message);
	void writeIndexed(
				String name, int value, String id);
	void onWarningMessage(
				int code, String message);
	void writeStatus(
				int code);
	void writeErrorMessage(
				int code, String message);
	void writePair(
				String name, String value);
	void writeFlags(
				String name, boolean[] value);
	void writeEntry(
				String name, String schemaFlags, String schemaCaption, String schemaName, String schemaCharset, boolean isReadOnly);
	void writeIndexedName(
				String name, int value, String textName);
	void writeCode(
				int value);
	void writeFrame(
				int id, long type, int flags, byte[] source);
}
