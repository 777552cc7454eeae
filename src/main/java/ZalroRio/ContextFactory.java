package ZalroRio;

/**
 * Makes a context of its own for code that parses data outside a script (XmlParser, JsonBase
 * over an aggregate): the parser fills the context's output item with each row it reads.
 */
public class ContextFactory {
  public ConnectionContext create() {
    return new ScriptExecutor(null, null, null).getContext();
  }
}
