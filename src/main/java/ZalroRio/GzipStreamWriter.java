package ZalroRio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * This class implements a stream filter for writing compressed data in the GZIP
 * file format by wrapping a standard ZIP compression stream writer.
 *
 */

class GzipStreamWriter extends CompressedOutputStream {

	/**
	 * The two gzip identification bytes that open every member header.
	 */
	private static byte[] GZIP_HEADER = new byte[] { 0x1f, (byte) 0x8b, };
	
	long bytesWritten;

	long timestamp = 0;

	/**
	 * Set a timestamp.
	 * 
	 * @param timestampMillis
	 *            the timestamp in milliseconds, or 0 to indicate current time
	 */
	void setTimestampMillis(long timestampMillis) {
		// Stored in whole seconds, as the header's time field needs. Values under 1000 ms become
		// 0, which means "use the current time".
		timestamp = timestampMillis / 1000;
	}

	/** Holds the gzip file comment. */
	private String comment = "";

	/**
	 * Set a comment for this stream. The comment is written to the GZIP header
	 * if one is written to the physical stream.
	 * 
	 * @param comment
	 *            the comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return this.comment;
	}

	/** The file name. */
	private String fileName = "";

	/**
	 * Set the file name for this stream. The file name is written to the GZIP
	 * header if one is written to the physical stream.
	 * 
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * CRC-32 of uncompressed data.
	 */
	private java.util.zip.CRC32 crc = new java.util.zip.CRC32();

	/**
	 * Constructs a new <code>GzipStreamWriter</code> object from a target
	 * <code>OutputStream</code> and compression options.
	 * 
	 * @param target
	 *            The object to which to write compressed data
	 * @param entryName
	 *            Not used
	 * @param options
	 *            Specific name and compression options
	 */
	GzipStreamWriter(final OutputStream target, final String entryName, final CompressionOptions options) {
		super();

		this.output = new StreamSink(target, options);
		this.deflater = new BlockEncoder(this.output);
		this.headerWritten = false;
		this.bytesWritten = 0;
	}

	/**
	 * Constructs a new <code>GzipStreamWriter</code> object from a target
	 * <code>OutputStream</code>.
	 * 
	 * @param target
	 *            The object to which to write compressed data
	 */
	public GzipStreamWriter(final OutputStream target) {
		this(target, "", null);
	}

	@Override
	protected void writeHeader() throws IOException {
		// The header fields must stay in this order: ID, method, flags, time, extra flags, OS,
		// then the optional name and comment.
		output.writeBytes(GZIP_HEADER, 0, 2);

		// write compression method
		output.writeByte(8);

		// write flags
		int flags = 0;
		// 0x10 announces a comment and 8 a file name. Each bit must match whether that field is
		// actually written below.
		if (comment.length() > 0)
			flags |= 0x10;
		if (fileName.length() > 0)
			flags |= 8;
		output.writeByte(flags);

		// write timestamp
		if (timestamp == 0)
			setTimestampMillis(new Date().getTime());
		// The time is read when the header is written, not when the stream is built. The cast
		// keeps the low 32 bits.
		writeInt((int) (timestamp & ~0L));

		// write extra flags
		output.writeByte(0);

		// write OS
		output.writeByte(255);

		// write file name if present
		if (fileName.length() > 0) {
			// The name precedes the comment and each ends with a zero byte, as the flag order
			// requires.
			byte[] fileNameBytes = ByteArrays.toBytes(fileName);
			output.writeBytes(fileNameBytes, 0, fileNameBytes.length);
			output.writeByte(0);
		}

		// write comment if present
		if (comment.length() > 0) {
			byte[] commentBytes = ByteArrays.toBytes(comment);
			output.writeBytes(commentBytes, 0, commentBytes.length);
			output.writeByte(0);
		}

	}

	@Override
	public void write(byte[] data, int start, int length) throws IOException {
		super.write(data, start, length);
		// The CRC and the byte count cover the uncompressed input, which is what the trailer
		// reports.
		this.crc.update(data, start, length);
		bytesWritten += length;
	}

	@Override
	protected void writeTrailer() throws IOException {
		// CRC-32 then the input size modulo 2^32. For example, a 5 GiB input records 1 GiB.
		writeInt((int) (crc.getValue() & ~0L));
		writeInt((int) (bytesWritten & ~0L));
	}
}
