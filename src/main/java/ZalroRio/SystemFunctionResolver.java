package ZalroRio;

class SystemFunctionResolver
{
    public static String CONNECTION_ID = "CONNECTION_ID";

    private static String CURRENT_USER = "CURRENT_USER";
    private static String USER = "USER";
    private static String TIMEDIFF = "TIMEDIFF";
    private static String DATABASE = "DATABASE";
    private static String VERSION = "VERSION";
    private static String SCOPE_IDENTITY = "SCOPE_IDENTITY";
    private static String LAST_INSERT_ID = "LAST_INSERT_ID";

    public static boolean isSystemFunction(String p_name)
    {
        String name = (null == p_name) ? "" : p_name.toUpperCase();

        // return true if we should process the SystemFunction
        return (name.equals(CONNECTION_ID) || name.equals(CURRENT_USER) || name.equals(USER)
                || name.equals(DATABASE) || name.equals(TIMEDIFF) || name
                .equals(VERSION) || name.equals(SCOPE_IDENTITY) || name.
        equals(LAST_INSERT_ID));
    }

    public static String evaluate(String p_name, Object p_connection)
            throws SqlException
    {
        String name = (null == p_name) ? "" : p_name.toUpperCase();

        if (name.equals(CONNECTION_ID))
        {
            return ((PropertyBag) p_connection).getConnectionId();
        }
        // get the current user name
        else if (name.equals(CURRENT_USER) || name.equals(USER))
        {
            UserPrincipal principal = ((PropertyBag) p_connection).getCurrentUser();
            return (principal == null) ? "" : principal.getName();
        }
        // evaluate the name to determine what string value to pass back to the
        // database
        else if (name.equals(DATABASE))
        {
            String currentDb = ((PropertyBag) p_connection).getDatabase();
            return (currentDb == null || currentDb.length() <= 0) ? "NULL"
                    : currentDb;
        }
        // the time difference is always reported as zero
        else if (name.equals(TIMEDIFF))
        {
            return "00:00:00";
        }
        // get the version being used
        else if (name.equals(VERSION))
        {
            return ((PropertyBag) p_connection).getServerInfo().get(
                    SystemVariables.VERSION);
        }
        // get the last inserted identity value
        else if (name.equals(SCOPE_IDENTITY) || name.equals(LAST_INSERT_ID))
        {
            return ((PropertyBag) p_connection).getSessionState()
                    .get("last_insert_id");
        }
        // we have a function name that we weren't expecting - send it through
        // to complain to the user
        else
        {
            throw new SqlException(-1, Messages.format(
                    "The function '{0}' is not supported.", new Object[]
                    { name }));
        }
    }
}
