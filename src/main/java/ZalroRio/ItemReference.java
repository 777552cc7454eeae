package ZalroRio;

/**
 * An operation that a script reaches with rsb:call (or that Java code runs through
 * ConnectionContext.execute): it describes itself with an rsb:info block and runs against the
 * context it is given, reading its inputs there and pushing its output rows there.
 */
public interface ItemReference {
  /** The rsb:info block that documents the operation's inputs and outputs. */
  String describe();

  void execute(ConnectionContext context) throws CacheException;
}
