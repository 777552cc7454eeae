/*
 * Adapts an OutputStream so that written bytes go through a BlockEncoder, which feeds a StreamSink
 * wrapping the target stream. Every write, flush and close first emits the header once through
 * writeHeaderOnce. Subclasses that override writeHeader and writeTrailer therefore get the header
 * before any encoded data, and the trailer after encoder.finish on close. The closed flag rejects
 * writes and flushes after close, and a second close does nothing.
 */
package ZalroRio;

import java.io.IOException;
import java.io.OutputStream;

class EncodingOutputStream extends OutputStream
{
	protected BlockEncoder encoder = null;
	protected OutputSink sink = null;

	protected boolean headerWritten = false;
	boolean closed = true;

	/**
	 * Leaves sink and encoder null; of the methods here, only setFlushOnWrite checks for that.
	 */
	public EncodingOutputStream()
	{
		sink = null;
		encoder = null;
		closed = false;

		// Nothing to do since there is no input/output stream.
	}

	public EncodingOutputStream(OutputStream output)
	{
		sink = new StreamSink(output, null);
		encoder = new BlockEncoder(sink);
		headerWritten = false;
		closed = false;
	}

	void setFlushOnWrite(boolean flushOnWrite)
	{
		if (sink != null)
		{
			sink.setFlushOnWrite(flushOnWrite);
		}
	}

	void writeByte(int b)
	{
		encoder.encodeByte(b);
	}

	protected void writeHeader () throws IOException {}
	protected void writeTrailer() throws IOException {}

	@Override
	public void write(int b)
	 throws IOException
	{
		byte[] bytes = new byte[1];
		bytes[0] = (byte) b;

		write(bytes, 0, 1);
	}

   @Override
   public void write(byte[] b)
		 throws IOException
	{
		write(b, 0, b.length);
	}

   @Override
   public void write(byte[] b, int off, int len)
		 throws IOException
	{
		 if(closed)
		 {
			 throw new IOException("Output stream was already closed.");
		 }

		 // Example: with a 10-byte array, off 8 and len 3 fail because 11 > 10.
		 if(off < 0 || off+len > b.length)
		 {
				throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
		 }

		 writeHeaderOnce();

		 encoder.encode(b, off, len);
	}

	private void writeHeaderOnce() throws IOException
	{
		if(!headerWritten)
		{
			writeHeader();
			headerWritten = true;
		}
	}

   @Override
   public void close()
		 throws IOException
	{
		if(closed)
			return;

		writeHeaderOnce();

		// Pending encoded data must be finished before the trailer is written, and the sink
		// flushed before it is closed, or output could be cut short.
		encoder.finish();
		writeTrailer();

		sink.flush();
		sink.close();

		closed = true;
	}

   @Override
   public void flush()
		 throws IOException
	{
		if(closed)
			throw new IOException("Output stream was already closed.");

		writeHeaderOnce();
		encoder.flush();
		sink.flush();
	}
}
