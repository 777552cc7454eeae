package ZalroRio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Reads a script (.rsd/.rsb) into a CompiledScript (document). Scripts are XML written loosely
 * (unquoted attribute values, undeclared prefixes such as xs: and other:), so they are parsed
 * with jsoup's lenient XML parser.
 */
public class ScriptReader {
  /** When set, load reads the file dir/fileName where it exists instead of the text given. */
  public boolean checkFile = true;
  public CompiledScript document;
  private String path;

  public ScriptReader(String path) {
    this.path = path;
  }

  /** Reads and compiles the file this reader was made for. */
  public void read() throws CacheException {
    document = new CompiledScript(path, parse(readFile(path, null)));
  }

  /**
   * Compiles the script text of dir/fileName (the file's own text when checkFile is set and it
   * exists; read in encoding, UTF-8 when null). With a callback, runs it with the callback.
   */
  public void load(String dir, String fileName, String text, String encoding,
      ScriptCallback callback) throws CacheException {
    path = StringUtils.combinePath(dir, fileName);
    if (checkFile && path != null && new File(path).isFile()) {
      text = readFile(path, encoding);
    }
    if (text == null) {
      throw new CacheException("script", "The script [" + path + "] has no text.");
    }
    document = new CompiledScript(path, parse(text));
    if (callback != null) {
      apply(callback);
    }
  }

  /** Runs the loaded script in the callback's context. */
  public void apply(ScriptCallback callback) throws CacheException {
    if (document == null) {
      throw new CacheException("script", "No script is loaded.");
    }
    callback.run(document);
  }

  private static String readFile(String path, String encoding) throws CacheException {
    if (path == null || !new File(path).isFile()) {
      throw new CacheException("script", "The script file [" + path + "] was not found.");
    }
    try {
      Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
      return new String(Files.readAllBytes(new File(path).toPath()), charset);
    } catch (IOException | IllegalArgumentException ex) {
      throw new CacheException("script", "Cannot read the script [" + path + "]: " + ex.getMessage());
    }
  }

  /** The top-level elements of the script text, as ScriptNodes. */
  static List<ScriptNode> parse(String text) {
    Document doc = Jsoup.parse(text, "", Parser.xmlParser().setTrackPosition(true));
    List<ScriptNode> roots = new ArrayList<>();
    for (Element element : doc.children()) {
      roots.add(toNode(element));
    }
    return roots;
  }

  private static ScriptNode toNode(Element element) {
    ScriptNode node = new ScriptNode(element.tagName(), element.sourceRange().start().lineNumber());
    for (Attribute attribute : element.attributes()) {
      node.attributes.add(new NodeAttribute(attribute.getKey(), attribute.getValue()));
    }
    for (Element child : element.children()) {
      node.addChild(toNode(child));
    }
    return node;
  }
}
