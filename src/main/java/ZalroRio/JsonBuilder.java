package ZalroRio;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds a JSON document from path/value pairs. A path is a list of steps "/a/b[1]/Row[2]/c":
 * "name" is an object member, "name[n]" item n (from 0) of the array member "name", and "Row" or
 * "Row[n]" item n of the array the step before made. A value that is JSON text for a scalar
 * (a quoted string, a number, true, false, null) goes in as that scalar; any other text goes in
 * as a string. Null values are left out unless held.
 */
public class JsonBuilder {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final ObjectNode root = JsonNodeFactory.instance.objectNode();
  private boolean formatted = false;
  private boolean holdNullValues = false;
  private boolean preserveWhitespace = true;

  public void setFormatted(boolean formatted) {
    this.formatted = formatted;
  }

  public void setHoldNullValues(boolean holdNullValues) {
    this.holdNullValues = holdNullValues;
  }

  /** When false, string values are trimmed. */
  public void setPreserveWhitespace(boolean preserveWhitespace) {
    this.preserveWhitespace = preserveWhitespace;
  }

  public void add(String path, String value) {
    JsonNode scalar = toScalar(value);
    if (scalar.isNull() && !holdNullValues) {
      return;
    }
    String[] steps = path.replaceFirst("^/", "").split("/");
    JsonNode node = root;
    for (int i = 0; i < steps.length; i++) {
      String step = steps[i];
      String name = step;
      int index = -1;
      int bracket = step.indexOf('[');
      if (bracket >= 0 && step.endsWith("]")) {
        name = step.substring(0, bracket);
        index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
      }
      boolean last = i == steps.length - 1;
      if (name.equals("Row") && node.isArray()) {
        node = item((ArrayNode) node, Math.max(index, 0), last ? scalar : childFor(steps, i));
      } else {
        if (!node.isObject()) {
          throw new CacheException("JsonBuilder", "The path " + path + " puts a member into a value that is not an object.");
        }
        ObjectNode object = (ObjectNode) node;
        if (index >= 0) {
          JsonNode array = object.get(name);
          if (array == null || !array.isArray()) {
            array = object.putArray(name);
          }
          node = item((ArrayNode) array, index, last ? scalar : childFor(steps, i));
        } else if (last) {
          object.set(name, scalar);
        } else {
          JsonNode child = object.get(name);
          if (child == null || !child.isContainerNode()) {
            child = childFor(steps, i);
            object.set(name, child);
          }
          node = child;
        }
      }
    }
  }

  /**
   * Adds a value of a JsonValueType at the path; a path under /json (the document, as
   * RestApiClient writes it) starts at the root. ARRAY and AGGREGATE values are JSON text whose
   * items and members go in under the path; with isNull the value is null.
   */
  public void add(String path, String value, int type, boolean isNull) {
    String at = path.replaceFirst("^/json(?=/|$)", "");
    if (isNull || value == null) {
      add(at, null);
    } else if (type == JsonValueType.STRING) {
      add(at, JsonNodeFactory.instance.textNode(value).toString());
    } else if (type == JsonValueType.BOOLEAN) {
      add(at, String.valueOf(StringUtils.toBoolean(value, false)));
    } else if (type == JsonValueType.ARRAY || type == JsonValueType.AGGREGATE) {
      try {
        addTree(at, MAPPER.readTree(value));
      } catch (java.io.IOException notJson) {
        add(at, JsonNodeFactory.instance.textNode(value).toString());
      }
    } else {
      add(at, value);
    }
  }

  private void addTree(String path, JsonNode node) {
    if (node.isArray()) {
      for (int i = 0; i < node.size(); i++) {
        addTree(path.endsWith("]") ? path + "/Row[" + i + "]" : path + "[" + i + "]", node.get(i));
      }
    } else if (node.isObject()) {
      node.fieldNames().forEachRemaining(name -> addTree(path + "/" + name, node.get(name)));
    } else {
      add(path, node.toString());
    }
  }

  /** The container the step after i needs: an array for a "Row" step, else an object. */
  private static JsonNode childFor(String[] steps, int i) {
    return steps[i + 1].equals("Row") || steps[i + 1].startsWith("Row[") ? JsonNodeFactory.instance.arrayNode() : JsonNodeFactory.instance.objectNode();
  }

  private static JsonNode item(ArrayNode array, int index, JsonNode fresh) {
    while (array.size() <= index) {
      array.add(fresh.isContainerNode() ? fresh.deepCopy() : JsonNodeFactory.instance.nullNode());
    }
    if (!fresh.isContainerNode() || !array.get(index).isContainerNode()) {
      array.set(index, fresh);
    }
    return array.get(index);
  }

  private JsonNode toScalar(String value) {
    if (value == null) {
      return JsonNodeFactory.instance.nullNode();
    }
    String text = value.trim();
    try {
      JsonNode parsed = MAPPER.readerFor(JsonNode.class).with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(text);
      if (parsed != null && parsed.isValueNode()) {
        if (parsed.isTextual() && !preserveWhitespace) {
          return JsonNodeFactory.instance.textNode(parsed.asText().trim());
        }
        return parsed;
      }
    } catch (Exception notJson) {
      // plain text
    }
    return JsonNodeFactory.instance.textNode(preserveWhitespace ? value : text);
  }

  @Override
  public String toString() {
    try {
      return formatted ? MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(root)
          : MAPPER.writeValueAsString(root);
    } catch (Exception ex) {
      throw new CacheException("JsonBuilder", ex.getMessage());
    }
  }
}
