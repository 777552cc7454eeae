package ZalroRio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The packet side of a TDS (SQL Server) session: it writes the session's responses to the
 * client's stream as TDS packets, and holds what the response writers (DataStreamProcessor,
 * ServerCursor) ask the session for: its TDS version (getAddress), its collation, its
 * connections by catalog name, and the rows still to send when the client could not take them all.
 *
 * send(type, bytes, status) adds the bytes to the message being sent. Packets go out as soon as
 * they are full (the packet size, 4096 by default, with the 8-byte header: type, status, length
 * big-endian, SPID, packet id, window); with status bit 1 (end of message) the rest goes as the
 * message's last packet, with the EOM status. The other status bits are the writers' own.
 *
 * A window (bytes per turn, 0 for none) stands for the client's flow control: once the bytes
 * sent in a turn reach it, the channel is blocked and the writers stop; resume() starts the next
 * turn and sends the rows that were left (PendingRows).
 */
class PacketChannel {
  static final int EOM = 0x01;

  private final OutputStream out;
  private long version = PacketUtil.TDS_7_4;
  private int packetSize = 4096;
  private int spid;
  private int packetId = 1;
  private final PacketBuffer message = new PacketBuffer();
  private ColumnSource columnSource = ColumnSource.DEFAULT;
  private final Map<String, MetadataConnection> connections = new TreeMap<String, MetadataConnection>(String.CASE_INSENSITIVE_ORDER);
  private String currentCatalog;
  private PendingRows pendingRows;
  private int window;
  private long sentInTurn;

  PacketChannel(OutputStream out) {
    this.out = out;
  }

  /** The session's TDS version (LOGIN7's), which the packet encoders take as their long argument. */
  long getAddress() {
    return version;
  }

  void setVersion(long version) {
    this.version = version;
  }

  void setPacketSize(int packetSize) {
    this.packetSize = packetSize;
  }

  void setSpid(int spid) {
    this.spid = spid;
  }

  /** The collation the session's text columns are described with (SQL_Latin1_General_CP1_CI_AS unless set). */
  ColumnSource getColumnSource() {
    return columnSource;
  }

  void setColumnSource(ColumnSource columnSource) {
    this.columnSource = columnSource;
  }

  /** Adds a connection under its catalog name; the first one added is the current catalog. */
  void addConnection(String catalog, MetadataConnection connection) {
    connections.put(catalog, connection);
    if (currentCatalog == null) {
      currentCatalog = catalog;
    }
  }

  /** The connection of the catalog; the current catalog's when none is named. */
  MetadataConnection getConnection(String catalog) {
    MetadataConnection connection = connections.get(StringUtils.isNullOrEmpty(catalog) ? currentCatalog : catalog);
    if (connection == null) {
      throw new MetadataException(16, MessageFormatter.format("The database [{0}] does not exist.", catalog == null ? "" : catalog));
    }
    return connection;
  }

  /** The bytes the client may take per turn (0: no limit). */
  void setWindow(int window) {
    this.window = window;
  }

  boolean isBlocked() {
    return window > 0 && sentInTurn >= window;
  }

  PendingRows getPendingRows() {
    return pendingRows;
  }

  void setPendingRows(PendingRows pendingRows) {
    this.pendingRows = pendingRows;
  }

  /** The client has taken what was sent: a new turn begins and the rows that were left go out. */
  void resume() {
    sentInTurn = 0;
    if (pendingRows != null) {
      pendingRows.resume(this);
    }
  }

  /** Adds the bytes to the message of the packet type; status bit 1 ends the message. */
  void send(short type, byte[] bytes, int status) {
    message.writeBytes(bytes);
    sentInTurn += bytes.length;
    try {
      int payload = packetSize - 8;
      int offset = 0;
      while (message.length - offset > payload) {
        writePacket(type, 0, offset, payload);
        offset += payload;
      }
      if ((status & EOM) != 0) {
        writePacket(type, EOM, offset, message.length - offset);
        offset = message.length;
      }
      byte[] rest = java.util.Arrays.copyOfRange(message.data, offset, message.length);
      message.reset();
      message.writeBytes(rest);
      out.flush();
    } catch (IOException e) {
      throw new MetadataException(16, ExceptionText.describe(e));
    }
  }

  /** Sends like send and tells whether the channel is now blocked. */
  boolean sendChecked(short type, byte[] bytes, int status) {
    send(type, bytes, status);
    return isBlocked();
  }

  private void writePacket(int type, int status, int offset, int count) throws IOException {
    int length = count + 8;
    out.write(new byte[] {(byte) type, (byte) status, (byte) (length >> 8), (byte) length,
        (byte) (spid >> 8), (byte) spid, (byte) packetId, 0});
    out.write(message.data, offset, count);
    packetId = (packetId + 1) & 0xFF;
  }
}
