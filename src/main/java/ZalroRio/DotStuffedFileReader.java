/*
 * Reads a file through RandomAccessFile and doubles any dot that begins a line, where byte 10 ends
 * a line. The read override keeps unread bytes in its own buffer, and atLineStart carries the line
 * state from one call to the next.
 */
package ZalroRio;

/**
 * Class for buffered reading strings from a file. Performs appropriate
 * dotstuffing when reading. i.e. single dot at the start of the line becomes
 * two dots
 *
 */
class DotStuffedFileReader extends java.io.RandomAccessFile {

	private static final byte DOT = 0x2E;
	private static final byte NEWLINE = 10;

	private byte[] buffer = new byte[0];
	private int bufferPos = 0;
	private int bufferLength = 0;
	private boolean atLineStart = true;

	DotStuffedFileReader(String fileName) throws java.io.IOException {
		super(fileName, "r");
	}

	@Override
	public int read(byte[] returnBuffer, int offset, int requestedBytes) throws java.io.IOException {
		// When the buffer holds fewer bytes than requested, the leftovers move to the front of a
		// new buffer of the requested size and the file fills the rest; end of file returns -1
		// only once the buffer is empty.
		if (requestedBytes > bufferLength) {
			byte[] oldBuffer = buffer;
			buffer = new byte[requestedBytes];
			System.arraycopy(oldBuffer, bufferPos, buffer, 0, bufferLength);

			int readBytes = super.read(buffer, bufferLength, requestedBytes - bufferLength);
			if (readBytes == -1) {
				if (bufferLength == 0)
					return -1;
			} else
				bufferLength += readBytes;

			bufferPos = 0;
		}

		int size = 0;
		int limit = bufferPos + bufferLength;

		while (size < requestedBytes && bufferPos < limit) {
			// A leading dot is written once without advancing bufferPos, so the next pass writes
			// the same dot again as an ordinary byte: .x becomes ..x.
			if (buffer[bufferPos] == DOT && atLineStart) {
				returnBuffer[offset + size++] = DOT;
				atLineStart = false;
			} else {
				atLineStart = buffer[bufferPos] == NEWLINE;
				returnBuffer[offset + size++] = buffer[bufferPos++];
			}
		}

		// Bytes left over when doubled dots fill the output early stay in the buffer for the next
		// call.
		bufferLength = limit - bufferPos;
		return size;
	}

}
