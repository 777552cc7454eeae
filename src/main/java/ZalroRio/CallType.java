package ZalroRio;

/**
 * The reason a script is run: connecting, disconnecting, reading its info block, an operation
 * (stored procedure), reading table data, or reading table metadata.
 */
public enum CallType {
  CALL_CONNECT,
  CALL_DISCONNECT,
  CALL_INFO,
  CALL_OPERATION,
  CALL_TABLE_DATA,
  CALL_TABLE_META
}
