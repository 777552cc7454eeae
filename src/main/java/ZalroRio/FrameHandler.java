/*
 * Interface for receiving decoded items through one callback per kind: status, warning and error
 * messages with codes, bare status codes, text, names, table records, plain, flagged and delimited
 * pairs, binary payloads with per-field flags, indexed values and raw frames with type, id and
 * flags.
 */
package ZalroRio;

public interface FrameHandler
{
	void onStatusMessage(
				int code, String text);
	void onWarningMessage(
				int code, String text);
	void onStatus(
				int code);
	void onText(
				String text);
	void onRecord(
				String rsbTableName, String rsbSql, String rsbSchema, String rsbTrailer);
	void onErrorMessage(
				int code, String text);
	void onPair(
				String name, String value);
	void onFlaggedPair(
				String name, String value, boolean last);
	void onEntry(
				String name, String value, String delimiterstring, String delimiterstring2, String subdelimiterstring, boolean last);
	void onBinary(
				byte[] data, String type, String charset, String filename, boolean[] fields);
	void onName(
				String text);
	void onCode(
				int code);
	void onIndexed(
				String name, int index, String value);
	void onFrame(
				int type, long id, int flags, byte[] data);
}
