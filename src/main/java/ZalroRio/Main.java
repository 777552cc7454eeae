package ZalroRio;

/**
 * Starts the MySQL remoting server: java ZalroRio.Main [settings file]. Without a file the
 * settings shipped with the program (server.properties) are used.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    ServerSettings settings = args.length > 0 ? ServerSettings.load(args[0]) : ServerSettings.loadDefault();
    MySqlRemotingServer server = start(settings);
    System.out.println(ProductConstants.productName + " " + ProductConstants.version
        + " listening on " + server.getLocalHost() + ":" + server.getLocalPort());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> server.setListening(false)));
  }

  /** Opens the listener; each connection gets a CommandSession over one ConnectorRegistry. */
  static MySqlRemotingServer start(ServerSettings settings) {
    if (!settings.getLogDirectory().isEmpty()) {
      ConnectionLogger.defaultDirectory = settings.getLogDirectory();
      ConnectionLogger.defaultFileName = "mysql-remoting.log";
      ConnectionLogger.defaultMaxLevel = 1;
    }
    ConnectorRegistry registry = new ConnectorRegistry(settings);
    MySqlRemotingServer server = new MySqlRemotingServer(settings,
        (srv, socket, id) -> new CommandSession(srv, socket, id, registry));
    server.setListening(true);
    return server;
  }
}
