/*
 * Pairs a numeric error code with a SQL state and a message, and offers shared instances for
 * common failures that callers specialise through withMessage.
 */
package ZalroRio;

class SqlErrorCode {
    /**
     * A plain int rather than an instance; AbstractCommandHandler passes it as the SqlException
     * code when the property bag is null.
     */
    public static final int UNKNOWN_ERROR = -1;

    public static SqlErrorCode OUT_OF_MEMORY = new SqlErrorCode(1037, "HY001", "");
    public static SqlErrorCode HANDSHAKE_FAILED = new SqlErrorCode(1043, "08S01", "");
    public static SqlErrorCode SYNTAX_ERROR = new SqlErrorCode(1064, "42000", "");
    public static SqlErrorCode COMMAND_NOT_ALLOWED = new SqlErrorCode(1148, "42000", "");
    public static SqlErrorCode UNKNOWN_COMMAND = new SqlErrorCode(1047, "08S01", "");
    public static SqlErrorCode STORED_PROCEDURE_ERROR = new SqlErrorCode(1314, "0A000", "");
    public static SqlErrorCode ACCESS_DENIED = new SqlErrorCode(1045, "28000", "");
    public static SqlErrorCode CLIENT_ERROR = new SqlErrorCode(2001, "42000", "");

    private int errorCode;
    private String sqlState;
    private String message;

    public SqlErrorCode(int errorCode, String sqlState, String message) {
        this.errorCode = errorCode;
        this.sqlState = sqlState;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }
    public String getSqlState() { return sqlState; }
    public String getMessage() { return message; }

    /**
     * Returns a copy so the shared static instances keep their empty message; e.g.
     * SYNTAX_ERROR.withMessage(m) keeps 1064 and 42000.
     */
    public SqlErrorCode withMessage(String message) {
        return new SqlErrorCode(errorCode, sqlState, message);
    }

    /**
     * Returns the exception's own message text unchanged, which may be null.
     */
    public static String messageOf(Exception e) {
        return e.getMessage();
    }
}
