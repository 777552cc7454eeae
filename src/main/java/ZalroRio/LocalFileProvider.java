package ZalroRio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

/**
 * A file provider that creates temporary files and opens files at an offset.
 */
public class LocalFileProvider implements FileProvider
{
	static int counter = 0;

	public void prepareSocket(Socket socket, int value) throws SocketException
	{

	}

	public void releaseSocket(Socket socket, int value) throws SocketException
	{

	}

	/**
	 * @see ZalroRio.FileProvider#createTempFile()
	 */
	public File createTempFile() throws StorageException
	{
		// Only a free name is returned; the file itself is not created here.
		int threadId = Thread.currentThread().hashCode();
		File f = new File("ipw" +  threadId + "0" + ".tmp");
		// Index 0 is tried first, then 1 to 9999; when all of them exist, error 285 is raised.
		int fileIndex = 1;

		while (f.exists())
		{
			if (fileIndex == 10000) {
				throw new StorageException(285, "Could not create temporary file.");
			}

			f = new File("ipw" +  threadId + "" + fileIndex + ".tmp");
			fileIndex++;
		}

		return f;
	}

	/**
	 * @see ZalroRio.FileProvider#createTempFileIn(String)
	 */
	public File createTempFileIn(String directory) throws StorageException
	{
		int threadId = Thread.currentThread().hashCode();
		// A null, empty or missing directory gives "", placing the file relative to the working
		// directory.
		String parent = resolveDirectory(directory);
		File f = new File(parent + "ipw" +  threadId + "0" + ".tmp");
		int fileIndex = 1;

		while (f.exists())
		{
			if (fileIndex == 10000) {
				throw new StorageException(285, "Could not create temporary file.");
			}

			f = new File(parent + "ipw" +  threadId + "" + fileIndex + ".tmp");
			fileIndex++;
		}

		return f;
	}

	/**
	 * Returns the directory with a trailing slash if it exists, otherwise an
	 * empty string.
	 */
	private String resolveDirectory(String dir) throws StorageException
	{
		// A trailing slash lets the file name be appended directly.
		if ((dir != null) && (dir.length() > 0))
		{
			if (!dir.endsWith("/"))
			{
				dir += "/";
			}
			File f = new File(dir);
			if (f.exists())
			{
				return dir;
			}
		}

		return "";
	}

	public File[] getFiles()
	{
        // Always an empty array.
        return new File[0];
    }

	/* (non-Javadoc)
	 * @see ZalroRio.FileProvider#openFileAt(String,long)
	 */
	public RandomAccessFile openFileAt(String filename, long offset) throws IOException
	{
		File f = new File(filename);
		RandomAccessFile ret = null;

		// if offset is 0, just open the new file
		if (offset == 0)
		{
			// if file exists, remove it before opening
			if (f.exists())
			{
				f.delete();
			}
			ret = new RandomAccessFile(filename, "rw");
		}
		// or else offset > 0
		else
		{
			// if file exists, copy it until required offset
			// and continue writing from that offset on
			if (f.exists())
			{
				// The existing file is moved aside under a name ending in the shared counter, and
				// its first offset bytes are copied back.
				File x1 = new File(filename + counter++);
				f.renameTo(x1);

				FileInputStream old = new FileInputStream(x1);
				FileOutputStream neu = new FileOutputStream(filename);

				byte[] buffer = new byte[4096];
				int temp;
				long total = 0;

				while ((temp = old.read(buffer)) != -1)
				{
					// The last chunk is cut to end exactly at offset; with offset 5000 and
					// 4096-byte reads, the second read writes 904 bytes.
					boolean done = total + temp >= offset;
					neu.write(buffer, 0, (int) (done ? offset - total : temp));
					if (done)
					{
						break;
					}
					total += temp;
				}
				neu.close();
				old.close();
				x1.delete();
			}
			// If the old file was shorter than offset, or absent, the seek lands past its end.
			ret = new RandomAccessFile(filename, "rw");
			ret.seek(offset);
		}

		return ret;
	}

}
