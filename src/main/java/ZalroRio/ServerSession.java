package ZalroRio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One client connection speaking the MySQL client/server protocol: the initial handshake
 * (protocol 10), mysql_native_password login checked against the settings' accounts, and the
 * command phase (COM_QUIT, COM_INIT_DB, COM_QUERY, COM_FIELD_LIST, COM_PING) answered with
 * OK, ERR and text result-set packets (with EOF packets; CLIENT_DEPRECATE_EOF is not offered).
 *
 * The statements themselves go to the subclass: executeSql (COM_QUERY) and listFields
 * (COM_FIELD_LIST) return what a command handler returns (OkResult, SqlErrorCode,
 * FieldListResult, or a result set the subclass writes with writeResultSet), or throw
 * SqlException. COM_INIT_DB and USE select one of the settings' databases here.
 */
abstract class ServerSession implements Runnable {
  static final int COM_QUIT = 0x01;
  static final int COM_INIT_DB = 0x02;
  static final int COM_QUERY = 0x03;
  static final int COM_FIELD_LIST = 0x04;
  static final int COM_PING = 0x0E;

  static final int CLIENT_LONG_PASSWORD = 0x1;
  static final int CLIENT_FOUND_ROWS = 0x2;
  static final int CLIENT_LONG_FLAG = 0x4;
  static final int CLIENT_CONNECT_WITH_DB = 0x8;
  static final int CLIENT_PROTOCOL_41 = 0x200;
  static final int CLIENT_TRANSACTIONS = 0x2000;
  static final int CLIENT_SECURE_CONNECTION = 0x8000;
  static final int CLIENT_PLUGIN_AUTH = 0x80000;
  static final int CLIENT_CONNECT_ATTRS = 0x100000;
  static final int CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA = 0x200000;

  static final int SERVER_CAPABILITIES = CLIENT_LONG_PASSWORD | CLIENT_FOUND_ROWS
      | CLIENT_LONG_FLAG | CLIENT_CONNECT_WITH_DB | CLIENT_PROTOCOL_41 | CLIENT_TRANSACTIONS
      | CLIENT_SECURE_CONNECTION | CLIENT_PLUGIN_AUTH | CLIENT_CONNECT_ATTRS
      | CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA;

  static final int SERVER_STATUS_AUTOCOMMIT = 0x0002;
  static final String AUTH_PLUGIN = "mysql_native_password";
  static final int MAX_PAYLOAD = 0xFFFFFF;

  private static final Pattern USE_STATEMENT =
      Pattern.compile("\\s*USE\\s+`?([^`\\s;]+)`?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
  private static final SecureRandom RANDOM = new SecureRandom();

  protected final MySqlRemotingServer server;
  protected final Socket socket;
  protected final int connectionId;
  protected PropertyBag propertyBag;
  /** The client's collation id from the handshake (33 = utf8_general_ci). */
  protected int charset = ColumnMeta.UTF8_CHARSET;
  protected Charset encoding = StandardCharsets.UTF_8;

  private InputStream in;
  private OutputStream out;
  private int sequence;
  private final byte[] scramble = new byte[20];
  private boolean isOpened;

  ServerSession(MySqlRemotingServer server, Socket socket, int connectionId) {
    this.server = server;
    this.socket = socket;
    this.connectionId = connectionId;
  }

  public int getConnectionId() {
    return connectionId;
  }

  /** After login: the session's state is in propertyBag. */
  protected abstract void opened();

  /** COM_QUERY: runs the statement and returns its result. */
  protected abstract Object executeSql(String sql);

  /** COM_FIELD_LIST: the columns of a table. */
  protected abstract Object listFields(String table, String wildcard);

  /** The connection has ended: release what the session holds. */
  protected abstract void closed();

  @Override
  public void run() {
    try {
      in = new BufferedInputStream(socket.getInputStream());
      out = new BufferedOutputStream(socket.getOutputStream());
      if (login()) {
        commandLoop();
      }
    } catch (IOException ex) {
      log("Connection ended: " + ErrorCodeException.messageOf(ex));
    } finally {
      if (isOpened) {
        closed();
      }
      try {
        socket.close();
      } catch (IOException ex) {
        // already closed
      }
    }
  }

  // ---- connection phase

  private boolean login() throws IOException {
    for (int i = 0; i < scramble.length; i++) {
      scramble[i] = (byte) (33 + RANDOM.nextInt(94));
    }
    sequence = 0;
    writePacket(handshakePacket());
    out.flush();

    MySqlPacket response = readPacket();
    if (response == null) {
      return false;
    }
    long caps = response.readInt4();
    if ((caps & CLIENT_PROTOCOL_41) == 0) {
      writeError(SqlErrorCode.HANDSHAKE_FAILED.withMessage("Bad handshake"));
      return false;
    }
    response.readInt4(); // max packet size
    int clientCharset = response.readInt1();
    response.skip(23);
    String user = response.readNulString(StandardCharsets.UTF_8);
    byte[] auth;
    if ((caps & CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA) != 0) {
      auth = response.readLenencBytes();
    } else if ((caps & CLIENT_SECURE_CONNECTION) != 0) {
      auth = response.readBytes(response.readInt1());
    } else {
      auth = response.readNulString(StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
    }
    String database = null;
    if ((caps & CLIENT_CONNECT_WITH_DB) != 0 && response.hasMore()) {
      database = response.readNulString(StandardCharsets.UTF_8);
    }
    String plugin = AUTH_PLUGIN;
    if ((caps & CLIENT_PLUGIN_AUTH) != 0 && response.hasMore()) {
      plugin = response.readNulString(StandardCharsets.UTF_8);
    }
    if (!AUTH_PLUGIN.equals(plugin)) {
      // ask the client to answer the scramble with mysql_native_password
      writePacket(new MySqlPacket().int1(0xFE).nulString(AUTH_PLUGIN, StandardCharsets.US_ASCII)
          .bytes(scramble).int1(0).toByteArray());
      out.flush();
      MySqlPacket switched = readPacket();
      if (switched == null) {
        return false;
      }
      auth = switched.readBytes(switched.remaining());
    }

    String host = socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
    String password = server.getSettings().getPassword(user);
    if (password == null || !checkPassword(password, scramble, auth)) {
      log("Access denied for user '" + user + "'.");
      writeError(SqlErrorCode.ACCESS_DENIED.withMessage("Access denied for user '" + user + "'@'"
          + host + "' (using password: " + (auth.length > 0 ? "YES" : "NO") + ")"));
      return false;
    }

    CharacterSet cs = CharacterSet.forId(clientCharset);
    if (cs != null) {
      charset = clientCharset;
      encoding = Charset.forName(cs.getJavaCharset());
    }
    propertyBag = new PropertyBag(server.getSettings().getDatabaseNames(), "" + connectionId,
        connectionId, new UserPrincipal(user, host), server.getGlobalVariables());
    if (cs != null) {
      SystemVariables vars = propertyBag.getSessionVariables();
      vars.setValue(SystemVariables.CHARSET_CLIENT, cs.getName());
      vars.setValue("character_set_connection", cs.getName());
      vars.setValue(SystemVariables.CHARSET_RESULTS, cs.getName());
      vars.setValue(SystemVariables.COLLATION_CONNECTION, cs.getCollationName());
    }
    isOpened = true;
    opened();
    log("User '" + user + "' logged in from " + host + ".");

    if (database != null && database.length() > 0) {
      Object selected = selectDatabase(database);
      if (!(selected instanceof OkResult)) {
        writeResult(selected);
        return false;
      }
    }
    writeOk(0, 0, 0, "");
    return true;
  }

  private byte[] handshakePacket() {
    Charset ascii = StandardCharsets.US_ASCII;
    String version = server.getGlobalVariables().getValue(SystemVariables.VERSION);
    return new MySqlPacket()
        .int1(10)
        .nulString(version, ascii)
        .int4(connectionId)
        .bytes(java.util.Arrays.copyOfRange(scramble, 0, 8))
        .int1(0)
        .int2(SERVER_CAPABILITIES & 0xFFFF)
        .int1(ColumnMeta.UTF8_CHARSET)
        .int2(SERVER_STATUS_AUTOCOMMIT)
        .int2(SERVER_CAPABILITIES >>> 16)
        .int1(scramble.length + 1)
        .zeros(10)
        .bytes(java.util.Arrays.copyOfRange(scramble, 8, 20))
        .int1(0)
        .nulString(AUTH_PLUGIN, ascii)
        .toByteArray();
  }

  /**
   * mysql_native_password: the client sends SHA1(password) XOR SHA1(scramble + SHA1(SHA1(password)));
   * an empty password is answered with an empty response.
   */
  static boolean checkPassword(String password, byte[] scramble, byte[] response) {
    if (password.isEmpty()) {
      return response.length == 0;
    }
    return MessageDigest.isEqual(scramblePassword(password, scramble), response);
  }

  static byte[] scramblePassword(String password, byte[] scramble) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
      byte[] stage2 = sha1.digest(stage1);
      sha1.update(scramble);
      byte[] token = sha1.digest(stage2);
      for (int i = 0; i < token.length; i++) {
        token[i] ^= stage1[i];
      }
      return token;
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  // ---- command phase

  private void commandLoop() throws IOException {
    while (true) {
      MySqlPacket packet = readPacket();
      if (packet == null || !packet.hasMore()) {
        return;
      }
      int command = packet.readInt1();
      if (command == COM_QUIT) {
        return;
      }
      try {
        switch (command) {
          case COM_INIT_DB:
            writeResult(selectDatabase(packet.readEofString(encoding).trim()));
            break;
          case COM_QUERY:
            writeResult(query(packet.readEofString(encoding)));
            break;
          case COM_FIELD_LIST:
            String table = packet.readNulString(encoding);
            writeResult(listFields(table, packet.readEofString(encoding)));
            break;
          case COM_PING:
            writeOk(0, 0, 0, "");
            break;
          default:
            writeError(SqlErrorCode.UNKNOWN_COMMAND.withMessage("Unknown command " + command + "."));
        }
      } catch (SqlException ex) {
        writeError(errorOf(ex));
      } catch (RuntimeException ex) {
        log("Command failed: " + ErrorCodeException.messageOf(ex));
        writeError(new SqlErrorCode(1105, "HY000", ErrorCodeException.messageOf(ex)));
      }
      out.flush();
    }
  }

  private Object query(String sql) {
    Matcher use = USE_STATEMENT.matcher(sql);
    if (use.matches()) {
      return selectDatabase(use.group(1));
    }
    return executeSql(sql);
  }

  /** COM_INIT_DB and USE: selects one of the databases the settings offer. */
  protected Object selectDatabase(String name) {
    ServerSettings.Database db = server.getSettings().lookupDatabase(name);
    if (db == null) {
      return new SqlErrorCode(1049, "42000", "Unknown database '" + name + "'");
    }
    propertyBag.setCatalog(db.getName());
    propertyBag.setDatabase(db.getPhysicalName());
    propertyBag.setSchema(db.getName());
    return new OkResult();
  }

  /** The ERR packet for a handler's exception: its own MySQL code, or 1064 / 1105. */
  static SqlErrorCode errorOf(SqlException ex) {
    String message = ErrorCodeException.messageOf(ex);
    int code = ex.getErrorCode();
    if (code >= 1000) {
      return new SqlErrorCode(code, "HY000", message);
    }
    if (code == 4) {
      return SqlErrorCode.SYNTAX_ERROR.withMessage(message);
    }
    return new SqlErrorCode(1105, "HY000", message);
  }

  // ---- answers

  /** Writes the packets of a handler's result. */
  protected void writeResult(Object result) throws IOException {
    if (result == null) {
      writeOk(0, 0, 0, "");
    } else if (result instanceof OkResult) {
      OkResult ok = (OkResult) result;
      if (ok.getLastInsertId() > 0) {
        propertyBag.getSessionState().put("last_insert_id", "" + ok.getLastInsertId());
      }
      writeOk(ok.getAffectedRows(), ok.getLastInsertId(), ok.getWarnings(), ok.getInfo());
    } else if (result instanceof SqlErrorCode) {
      writeError((SqlErrorCode) result);
    } else if (result instanceof FieldListResult) {
      for (ColumnMeta column : ((FieldListResult) result).getColumns()) {
        // COM_FIELD_LIST column definitions end with the column's default value (NULL here)
        writePacket(new MySqlPacket().bytes(columnDefinition(propertyBag.getCatalog(), column))
            .int1(MySqlPacket.NULL_VALUE).toByteArray());
      }
      writeEof();
    } else {
      throw new IllegalStateException("Unexpected result " + result.getClass().getName() + ".");
    }
  }

  /** A text result set: the column count, the column definitions, EOF, the rows, EOF. */
  protected void writeResultSet(String schema, ColumnMeta[] columns, Iterator<String[]> rows)
      throws IOException {
    if (columns.length == 0) {
      writeOk(0, 0, 0, "");
      return;
    }
    writePacket(new MySqlPacket().lenencInt(columns.length).toByteArray());
    for (ColumnMeta column : columns) {
      writePacket(columnDefinition(schema, column));
    }
    writeEof();
    while (rows.hasNext()) {
      writePacket(textRow(rows.next(), encoding));
    }
    writeEof();
  }

  byte[] columnDefinition(String schema, ColumnMeta column) {
    int columnCharset = column.getCharset() == ColumnMeta.BINARY_CHARSET ? ColumnMeta.BINARY_CHARSET : charset;
    return new MySqlPacket()
        .lenencString("def", encoding)
        .lenencString(schema == null ? "" : schema, encoding)
        .lenencString(column.getTable(), encoding)
        .lenencString(column.getOriginalTable(), encoding)
        .lenencString(column.getName(), encoding)
        .lenencString(column.getOriginalName(), encoding)
        .lenencInt(0x0C)
        .int2(columnCharset)
        .int4(column.getLength())
        .int1(column.getType())
        .int2(column.getFlags())
        .int1(column.getDecimals())
        .zeros(2)
        .toByteArray();
  }

  /** A row of the text protocol: each value a length-encoded string, NULL as 0xFB. */
  static byte[] textRow(String[] values, Charset encoding) {
    MySqlPacket row = new MySqlPacket();
    for (String value : values) {
      row.lenencString(value, encoding);
    }
    return row.toByteArray();
  }

  protected void writeOk(long affectedRows, long lastInsertId, int warnings, String info)
      throws IOException {
    writePacket(new MySqlPacket().int1(0x00).lenencInt(affectedRows).lenencInt(lastInsertId)
        .int2(SERVER_STATUS_AUTOCOMMIT).int2(warnings).eofString(info, encoding).toByteArray());
    out.flush();
  }

  protected void writeError(SqlErrorCode error) throws IOException {
    String state = error.getSqlState() == null || error.getSqlState().length() != 5
        ? "HY000" : error.getSqlState();
    writePacket(new MySqlPacket().int1(0xFF).int2(error.getErrorCode()).int1('#')
        .eofString(state, StandardCharsets.US_ASCII)
        .eofString(error.getMessage() == null ? "" : error.getMessage(), encoding).toByteArray());
    out.flush();
  }

  private void writeEof() throws IOException {
    writePacket(new MySqlPacket().int1(0xFE).int2(0).int2(SERVER_STATUS_AUTOCOMMIT).toByteArray());
  }

  // ---- packets

  /** Writes a payload as one packet, or as several when it reaches 16 MB - 1. */
  protected void writePacket(byte[] payload) throws IOException {
    int offset = 0;
    while (true) {
      int length = Math.min(MAX_PAYLOAD, payload.length - offset);
      out.write(length & 0xFF);
      out.write((length >>> 8) & 0xFF);
      out.write((length >>> 16) & 0xFF);
      out.write(sequence++ & 0xFF);
      out.write(payload, offset, length);
      offset += length;
      if (length < MAX_PAYLOAD) {
        return;
      }
    }
  }

  /** Reads a packet (joining a payload split over several); null at the end of the stream. */
  private MySqlPacket readPacket() throws IOException {
    java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
    while (true) {
      byte[] header = new byte[4];
      int read = readFully(header);
      if (read == 0 && payload.size() == 0) {
        return null;
      }
      if (read < 4) {
        throw new EOFException("Truncated packet header.");
      }
      int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
      sequence = (header[3] & 0xFF) + 1;
      byte[] body = new byte[length];
      if (readFully(body) < length) {
        throw new EOFException("Truncated packet.");
      }
      payload.write(body, 0, length);
      if (length < MAX_PAYLOAD) {
        return MySqlPacket.wrap(payload.toByteArray());
      }
    }
  }

  private int readFully(byte[] buffer) throws IOException {
    int total = 0;
    while (total < buffer.length) {
      int n = in.read(buffer, total, buffer.length - total);
      if (n < 0) {
        break;
      }
      total += n;
    }
    return total;
  }

  protected void log(String message) {
    ConnectionLogger.log("" + connectionId, message, 1, ConnectionLogger.defaultDirectory,
        ConnectionLogger.defaultFileName, -1, null);
  }
}
