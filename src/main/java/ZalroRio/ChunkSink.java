/*
 * Callback interface that receives byte chunks labelled with a table, column and row name, plus
 * either a kind and a range or a flag.
 */
package ZalroRio;

public interface ChunkSink {

	void acceptChunk(byte[] cell, String table, String column, String row, int kind, int offset, int length);

	void acceptFlaggedChunk(byte[] data, String table, String column, String row, boolean flag);
}
