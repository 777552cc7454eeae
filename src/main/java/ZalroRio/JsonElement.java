package ZalroRio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON document read from text with a cursor on one value. "/" is the root value (named
 * "json"); each "/[n]" step moves to the n-th child (from 1): an object's n-th member, named
 * after its key, or an array's n-th item, named after the array. The value of a string, number,
 * boolean or null is its text; an object or array has the value "". Used by HttpConnector's
 * test replay to compare the request sent with the one expected.
 */
public class JsonElement {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonNode root;
  private JsonNode current;
  private String name = "json";
  private String xpath = "/";

  public void setInputText(String json) {
    try {
      root = MAPPER.readTree(json);
    } catch (Exception ex) {
      throw new HttpRequestException("The JSON could not be parsed: " + ErrorCodeException.messageOf(ex));
    }
    if (root == null || root.isMissingNode()) {
      throw new HttpRequestException("The JSON text is empty.");
    }
    current = root;
    name = "json";
    xpath = "/";
  }

  public void setXPath(String path) {
    if (root == null) {
      throw new HttpRequestException("No JSON was given.");
    }
    JsonNode node = root;
    String nodeName = "json";
    for (String step : path.split("/")) {
      if (step.isEmpty()) {
        continue;
      }
      if (!step.startsWith("[") || !step.endsWith("]")) {
        throw new HttpRequestException("Unsupported path step " + step + " in " + path + ".");
      }
      int n = Integer.parseInt(step.substring(1, step.length() - 1));
      if (n < 1 || n > node.size() || !node.isContainerNode()) {
        throw new HttpRequestException("The path " + path + " does not exist.");
      }
      if (node.isObject()) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        Map.Entry<String, JsonNode> entry = null;
        for (int i = 0; i < n; i++) {
          entry = fields.next();
        }
        nodeName = entry.getKey();
        node = entry.getValue();
      } else {
        node = node.get(n - 1);
      }
    }
    current = node;
    name = nodeName;
    xpath = path;
  }

  public String getXPath() {
    return xpath;
  }

  public String getElementName() {
    return name;
  }

  public int getChildCount() {
    return current.isContainerNode() ? current.size() : 0;
  }

  public String getValue() {
    return current.isContainerNode() ? "" : current.asText();
  }
}
