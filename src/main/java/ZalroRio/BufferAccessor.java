/*
 * Abstract positioned write of a byte range, and a read into a buffer that returns a long.
 */
package ZalroRio;

abstract class BufferAccessor {

	public abstract void write(long pos, byte[] buffer, int offset, int length);

	public abstract long read(byte[] buffer, int bufferOffset, int length);

}
