package ZalroRio;

/** A statement's answer when it returns no rows: the MySQL OK packet's content. */
class OkResult {
  private final long affectedRows;
  private final long lastInsertId;
  private final int warnings;
  private final String info;

  OkResult() {
    this(0, 0, 0, "");
  }

  OkResult(int affectedRows, int lastInsertId, int warnings, String info) {
    this.affectedRows = affectedRows;
    this.lastInsertId = lastInsertId;
    this.warnings = warnings;
    this.info = info == null ? "" : info;
  }

  public long getAffectedRows() {
    return affectedRows;
  }

  public long getLastInsertId() {
    return lastInsertId;
  }

  public int getWarnings() {
    return warnings;
  }

  public String getInfo() {
    return info;
  }
}
