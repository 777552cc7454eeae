package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed script whose rsb: tags each have their tag object. It runs in a context
 * (ScriptExecutor.run, ScriptReader.apply), and as an operation (ItemReference) it runs with
 * the caller's input and pushes its rows to the caller.
 */
public class CompiledScript implements ItemReference {
  private final String name;
  private final List<ScriptNode> roots;
  private final ScriptInfo info;

  /** Compiles the parsed elements (ScriptReader.parse) of the script called name. */
  public CompiledScript(String name, List<ScriptNode> roots) throws CacheException {
    this.name = name == null ? "" : name;
    this.roots = roots;
    ScriptInfo found = null;
    for (ScriptNode root : roots) {
      compile(root, false);
      if (found == null) {
        found = ScriptInfo.of(root);
      }
    }
    this.info = found;
  }

  public String getName() {
    return name;
  }

  /** The methods and properties the script declares, or null when it has no rsb:info. */
  public ScriptInfo getInfo() {
    return info;
  }

  private static void compile(ScriptNode node, boolean inInfo) throws CacheException {
    if (!inInfo && node.getPrefix().equalsIgnoreCase("rsb")) {
      Visitor tag = ScriptRegistry.createTag(node.getLocalName(), node);
      if (tag == null) {
        throw new ScriptException(node.getName(), "Unknown tag " + node.getName() + ".", node);
      }
      node.handler = tag;
    }
    boolean childrenInInfo = inInfo || node.handler instanceof InfoTag;
    List<ScriptNode> children = new ArrayList<>(node.getChildren());
    for (ScriptNode child : children) {
      compile(child, childrenInInfo);
      if (node.handler instanceof ChildTagListener) {
        ((ChildTagListener) node.handler).addChildTag(child);
      }
    }
    for (ScriptNode child : node.getChildren()) {
      if (child.handler instanceof ElseTag) {
        throw new ScriptException("rsb:else", "rsb:else must be placed inside a conditional tag.", child);
      }
    }
  }

  /** Runs the script in the context. An error that is not the engine's own is reported as one. */
  public void run(RssContext context) throws CacheException {
    context.callStack.push(name);
    try {
      for (ScriptNode root : roots) {
        if (root.handler != null) {
          ((Visitor) root.handler).visit(context);
        }
      }
    } catch (ScriptBreak stop) {
      // rsb:info answered @info, or a condition with action="break" stopped the script
    } catch (CacheException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new CacheException(name, ex + (context.getPosition() > 0
          ? " (line " + context.getPosition() + ")" : ""), ex);
    } finally {
      context.callStack.pop();
    }
  }

  public String describe() {
    for (ScriptNode root : roots) {
      ScriptNode infoNode = ScriptInfo.findInfo(root);
      if (infoNode != null) {
        StringBuilder sb = new StringBuilder();
        toXml(infoNode, sb);
        return sb.toString();
      }
    }
    return "<rsb:info/>";
  }

  private static void toXml(ScriptNode node, StringBuilder sb) {
    sb.append('<').append(node.getName());
    for (NodeAttribute a : node.attributes) {
      sb.append(' ').append(a.getName()).append("=\"")
          .append(StringUtils.escapeXml(a.getValue())).append('"');
    }
    if (node.getChildren().isEmpty()) {
      sb.append("/>");
      return;
    }
    sb.append('>');
    for (ScriptNode child : node.getChildren()) {
      toXml(child, sb);
    }
    sb.append("</").append(node.getName()).append('>');
  }

  /** As an operation: runs with the caller's input; each row it pushes becomes the caller's output row, pushed. */
  public void execute(ConnectionContext caller) throws CacheException {
    Record callerInput = caller.getInputItem();
    RowData input = new RowData();
    if (callerInput instanceof RowWrapper) {
      input = ((RowWrapper) callerInput).getRow();
    } else {
      new RowWrapper(input).copyFrom(callerInput);
    }
    ResultStore toCaller = (context, row) -> {
      caller.getOutputItem().copyFrom(new RowWrapper(row));
      caller.pushItem();
    };
    RssContext parent = caller instanceof RssCallHelper ? ((RssCallHelper) caller).getContext() : null;
    RssContext context = parent == null
        ? new RssContext(null, input, null, toCaller)
        : new RssContext(parent, input, null, null, toCaller);
    run(context);
  }
}
