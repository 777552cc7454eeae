package ZalroRio;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Socket helpers of the listener. */
class SocketUtils {

  /** The port the socket is bound to, or -1 when it is not bound. */
  static int getLocalPort(ServerSocket socket) {
    return socket == null ? -1 : socket.getLocalPort();
  }

  /** The address the socket is bound to ("" when it is not bound). */
  static String getHostAddress(ServerSocket socket) {
    if (socket == null || socket.getInetAddress() == null) {
      return "";
    }
    return socket.getInetAddress().getHostAddress();
  }

  /** The address of this machine. */
  static String getHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (Exception ex) {
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }

  /** Wakes every thread waiting on the lock. */
  static void wakeAll(Object lock) {
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
