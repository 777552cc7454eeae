package ZalroRio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

/**
 * Where a component gets its files and sockets prepared: temporary files, files opened at an
 * offset (to resume a transfer), and hooks around socket use. LocalFileProvider is the
 * local-disk implementation.
 */
public interface FileProvider {
  void prepareSocket(Socket socket, int value) throws SocketException;

  void releaseSocket(Socket socket, int value) throws SocketException;

  File createTempFile() throws StorageException;

  File createTempFileIn(String directory) throws StorageException;

  File[] getFiles();

  RandomAccessFile openFileAt(String filename, long offset) throws IOException;
}
