package ZalroRio;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MySQL remoting server's listener: accepts client connections on the settings' host and
 * port and runs a ServerSession for each on its own thread, up to the settings' number of
 * connections.
 */
class MySqlRemotingServer extends ServerListener {

  /** Creates the session that serves an accepted connection. */
  interface SessionFactory {
    ServerSession create(MySqlRemotingServer server, Socket socket, int connectionId);
  }

  private final ServerSettings settings;
  private final SessionFactory sessionFactory;
  private final SystemVariables globalVariables = SystemVariables.createGlobal();
  private final List<ServerSession> sessions = new ArrayList<>();
  private final AtomicInteger nextConnectionId = new AtomicInteger(1);

  MySqlRemotingServer(ServerSettings settings, SessionFactory sessionFactory) {
    super(new Object());
    this.settings = settings;
    this.sessionFactory = sessionFactory;
    setLocalHost(settings.getHost());
    setLocalPort(settings.getPort());
  }

  public ServerSettings getSettings() {
    return settings;
  }

  public SystemVariables getGlobalVariables() {
    return globalVariables;
  }

  /** The sessions now connected. */
  public int getSessionCount() {
    synchronized (lock) {
      return sessions.size();
    }
  }

  @Override
  protected boolean hasFreeConnectionSlot() {
    return sessions.size() < settings.getMaxConnections();
  }

  /** Runs under the listener's lock: starts the session's thread and returns at once. */
  @Override
  protected boolean handleConnection(Socket socket) {
    ServerSession session = sessionFactory.create(this, socket, nextConnectionId.getAndIncrement());
    sessions.add(session);
    Thread thread = new Thread(() -> {
      try {
        session.run();
      } finally {
        synchronized (lock) {
          sessions.remove(session);
        }
      }
    }, "mysql-session-" + session.getConnectionId());
    thread.setDaemon(true);
    thread.start();
    return true;
  }
}
