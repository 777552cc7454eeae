package ZalroRio;

/**
 * The rows of a result a DataStreamProcessor could not finish sending because the channel was
 * blocked: the rowset (positioned after the last row sent) and how many rows went out. When the
 * channel resumes, the processor writes the rest; complete ends the result with its DONE, whose
 * count is all the rows sent.
 */
class PendingRows {
  private final DataStreamProcessor processor;
  private final Rowset rowset;
  /** Rows sent in the turns before the current one. */
  private int sent;
  /** Rows sent in the current turn. */
  private int count;

  PendingRows(DataStreamProcessor processor, Rowset rowset, int count) {
    this.processor = processor;
    this.rowset = rowset;
    this.count = count;
  }

  /** The rows sent in the current turn, when the channel blocks again. */
  void setCount(int count) {
    this.count = count;
  }

  /** Sends the rows that are left, counting them as they go. */
  void resume(PacketChannel channel) {
    sent += count;
    count = 0;
    Rowset counted = new Rowset() {
      @Override
      public ConnectionInfo getConnectionInfo() {
        return rowset.getConnectionInfo();
      }

      @Override
      public ColumnMeta[] getColumns() {
        return rowset.getColumns();
      }

      @Override
      public boolean next() {
        if (rowset.next()) {
          count++;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(int column) {
        return rowset.getValue(column);
      }
    };
    processor.writeRows(channel, counted, new PacketBuffer(), true);
  }

  /** The last row is out: ends the result (a SELECT's) with DONE and the count of all its rows. */
  void complete(PacketChannel channel) {
    PacketBuffer buffer = new PacketBuffer();
    PacketUtil.writeHeader(buffer, channel.getAddress(), (short) 0x10, (short) 0xC1, sent + count);
    channel.send((short) 4, buffer.contents(), 3);
  }
}
