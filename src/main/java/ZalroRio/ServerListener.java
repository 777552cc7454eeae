/*
 * Runs a server socket on a background thread and hands accepted sockets to the subclass.
 * setListening(true) creates, configures and binds the socket, possibly walking a port list, then
 * starts a thread running listenLoop and waits until that thread sets listening. stopServer clears
 * listening and closes the socket so a blocked accept ends. listening, serverSocket and
 * serverThread are shared between caller and listener thread, mostly under lock.
 */
package ZalroRio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class ServerListener extends ServerBase {
	public Thread serverThread = null;

	private ServerSocket serverSocket = null;
	protected boolean reuseAddress = true;
	protected int backlog = 0;
	protected boolean listening = false;
	protected boolean useDefaultHost = false;
	protected boolean allowAnyHost = false;
  
  /**
   * Holds a comma-separated list of ports or from-to ranges read by nextPortInRange; boundPort is
   * the last port taken from it, -1 meaning none.
   */
  private String bindHost = "";
  private int boundPort = -1;

	ServerListener(Object parent, Object lock) {
		super(parent, lock);
	}

	ServerListener(Object lock) {
		this(null, lock);
	}

	/**
	 * BindExclusively is the inverse of reuseAddress, both when read and when written.
	 */
	@Override
	protected String getOption(ConfigItem item) {
		if (item.isNamed("BindExclusively")) {
			if (item.isGet()) {
				return "" + !isReuseAddress();
			}

			setReuseAddress(!item.getBooleanValue());
			return "";
		}
		return super.getOption(item);
	}

	@Override
	public void setLocalPort(int port) throws DecodeException {
		synchronized (lock) {
			if (listening) {
				throw new DecodeException(106, "Cannot change LocalPort when Listening is true.");
			} else {
				super.setLocalPort(port);
			}
		}
	}

	@Override
	public void setLocalHost(String localHost) throws DecodeException {
		synchronized (lock) {
			if (listening) {
				throw new DecodeException(107, "Cannot change LocalHost when Listening is true.");
			} else {
				host = localHost;
				bindAddress.set(StringUtils.normalize(localHost));
			}
		}
	}

	/**
	 * While listening, reports the port actually bound, which can differ from the setting when 0
	 * or a port list was used.
	 */
	@Override
	public int getLocalPort() {
		synchronized (lock) {
			return listening ? SocketUtils.getLocalPort(serverSocket) : super.getLocalPort();
		}
	}

	@Override
	public String getLocalHost() {
		synchronized (lock) {
			if (listening) {
				return SocketUtils.getHostAddress(serverSocket);
			}
			if (host != null && host.length() > 0) {
				return host;
			}
			return useDefaultHost ? getDefaultHost() : "";
		}
	}

	protected String getDefaultHost() {
		return SocketUtils.getHostAddress();
	}

	/**
	 * Zero or below is stored as 0, making setListening bind without a backlog argument.
	 */
	public void setBacklog(int value) throws DecodeException {
		backlog = value > 0 ? value : 0;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setReuseAddress(boolean value) throws DecodeException {
		reuseAddress = value;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

  public String getBindHost() {
    return bindHost;
  }
  
  /**
   * Resetting boundPort makes the next listen start from the first entry again.
   */
  public void setBindHost(String bindHost) {
    boundPort = -1;
    this.bindHost = (bindHost != null) ? bindHost : "";
  }
  
	public boolean isListening() {
		return listening;
	}

	public void setListening(boolean value) throws DecodeException {
		if (value) {
			if (listening) {
				stopListening();
			}

			prepare();

			if (secure && getCertificateMode() == 1 && getCertificate() == null) {
				throw new DecodeException(282, "A valid certificate is required before the server can be activated.");
			}

			String host = getLocalHost();
			int port = getLocalPort();

			Exception lastException = null;

			try {
				serverSocket = new ServerSocket();
			} catch (Exception ex) {
				serverSocket = null;
				lastException = ex;
			}
			// Runs only when the first creation failed, no host is set and allowAnyHost is true.
			try {
				if (serverSocket == null && (host == null || host.length() == 0) && allowAnyHost) {
					serverSocket = new ServerSocket();
				}
			} catch (Exception ex) {
				serverSocket = null;
				lastException = ex;
			}
			if (serverSocket == null) {
				String message = "Could not create server socket";
				if (lastException != null) {
					message += ": " + DecodeException.messageOf(lastException);
				} else {
					message += ".";
				}

				throw new DecodeException(0, message);
			}
			try {
				serverSocket.setReuseAddress(reuseAddress);
				serverSocket.setSoTimeout(0);
			} catch (Exception ex) {
				serverSocket = null;
				String message = "Could not configure server socket: " + DecodeException.messageOf(ex);
				throw new DecodeException(0, message);
			}

      // With a port list, the last bound port is reused if known, else the first listed port; the
      // configured local port is ignored.
      if (bindHost != null && bindHost.length() > 0) {
        if (boundPort == -1) boundPort = nextPortInRange(bindHost, boundPort);
        port = boundPort;
      }
      
      // On a bind failure with a port list, the next candidate is tried and the error logged; the
      // error is thrown only when the list is exhausted or no list is set.
      while (true) {
				Exception currentException = null;
				try {
					InetSocketAddress address = host == null || host.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
					if (backlog > 0) {
						serverSocket.bind(address, backlog);
					} else {
						serverSocket.bind(address);
					}
          boundPort = port;
          break;
				} catch (Exception ex) {
					int error = DecodeException.errorCode(ex);
					String message = "Could not bind server socket: " + DecodeException.messageOf(ex);
          
          if (bindHost != null && bindHost.length() != 0) {
            boundPort = nextPortInRange(bindHost, boundPort);
  
            if (boundPort != -1) {
              port = boundPort;
              logEvent(error, message);
              continue;
            }
          }
          serverSocket = null;
					throw new DecodeException(error, message);
				}
			}
			try {
				serverThread = new Thread() {
					@Override
					public void run() {
						listenLoop();
					}
				};
				serverThread.start();
				// listenLoop sets listening as its first step, so this wait ends once the thread
				// runs.
				while (!listening) {
					waitEvent();
				}
			} catch (DecodeException ex) {
				stopListening();
				throw ex;
			}
		} else if (listening) {
			stopListening();
		}
	}
  
  /**
   * Per entry, returns its start if above current, else current + 1 if current is below its end.
   * With "5000-5002,6000": -1 gives 5000, 5000 gives 5001, 5002 gives 6000, 6000 gives -1.
   */
  private static int nextPortInRange(String PortRanges, int current) {
    String[] portRangeArray = StringUtils.split(PortRanges, ",", true);
    
    for (int i = 0; i < portRangeArray.length; i++) {
      if (portRangeArray[i].length() == 0) continue;
      String[] range = StringUtils.split(portRangeArray[i], "-", true);
      try {
        if (range.length > 0) {
          int bp = Integer.parseInt(range[0]);
          if (bp > current) return bp;
        }
        if (range.length > 1 && current < Integer.parseInt(range[1])) return current + 1;
      } catch (Exception ex) {
        // Skip ranges that cannot be parsed
      }
    }
    
    return -1;
  }
  
	protected void stopListening() {
		stopServer(true);
	}

	/**
	 * Closing the socket makes a blocked accept throw, so listenLoop sees listening is false and
	 * exits; with wait set, this waits until the thread clears serverThread.
	 */
	protected void stopServer(boolean wait) {
		synchronized (lock) {
			if (!listening && serverThread == null) {
				return;
			}
			listening = false;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException ex) {
				}
			}
			SocketUtils.wakeAll(lock);
			if (wait) {
				while (serverThread != null) {
					waitEvent();
				}
			}
		}
	}

	/**
	 * An accepted socket is closed when no slot is free, when handleConnection returns false or
	 * when it throws. IOExceptions, including the one caused by stopServer closing the socket, are
	 * ignored and listening is checked again.
	 */
	protected void listenLoop() {
		listening = true;
		while (listening) {
			synchronized (lock) {
				if (!listening)
					break;
			}
			try {
				Socket socket = serverSocket.accept();
				synchronized (lock) {
					if (!hasFreeConnectionSlot()) {
						logEvent(0, "Out of connection slots.");
						try {
							socket.close();
						} catch (Exception ex) {
						}
					} else {
						boolean success;
						try {
							success = handleConnection(socket);
						} catch (Exception ex) {
							try {
								socket.close();
							} catch (Exception ex2) {
							}
							logEvent(0, "Listening error: " + DecodeException.messageOf(ex));
							handleError(ex);
							continue;
						}
						if (!success) {
							try {
								socket.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			} catch (SocketTimeoutException ex) {
			} catch (IOException ex) {
			} catch (Exception ex) {
				logEvent(0, DecodeException.messageOf(ex));
			}
		}
		synchronized (lock) {
			serverSocket = null;
			SocketUtils.wakeAll(lock);
		}
		serverThread = null;
	}

	protected abstract boolean hasFreeConnectionSlot();

	protected abstract boolean handleConnection(Socket socket);
}
