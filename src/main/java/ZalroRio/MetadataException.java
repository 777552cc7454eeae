package ZalroRio;

/** A failure of the TDS (SQL Server) side: a rowset, a result stream or a server cursor. */
public class MetadataException extends ErrorCodeException {
  public MetadataException(int code, String message) {
    super(code, message);
  }
}
