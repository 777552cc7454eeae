package ZalroRio;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.async.ByteArrayFeeder;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads JSON text and reports it to a JsonEventListener as start/value/end events, keeping the
 * token and index stacks the listener reads (see JsonEventListener). The tokens come from
 * Jackson's non-blocking parser, so in streaming mode the text can be fed in pieces, each
 * parse(String) call going on where the last stopped; otherwise each call is one whole document.
 */
public class JsonStreamParser {
  private static final JsonFactory FACTORY = new JsonFactory();

  private final JsonEventListener listener;
  private final Object owner;
  private final List<String> tokenStack = new ArrayList<String>();
  private final List<Integer> indexStack = new ArrayList<Integer>();
  /** The number of items begun so far in each open array (parallel to the stacks). */
  private final List<Integer> itemCounts = new ArrayList<Integer>();

  private JsonParser parser;
  private boolean streaming = false;
  private boolean trackLengths = false;
  private boolean trackOffsets = false;
  private char pendingHighSurrogate = 0;
  private long charsRead = 0;

  public JsonStreamParser(JsonEventListener listener, Object owner) {
    this.listener = listener;
    this.owner = owner;
  }

  /** With lengths tracked, a parse error tells how many characters had been read. */
  public void setTrackLengths(boolean trackLengths) {
    this.trackLengths = trackLengths;
  }

  /** With offsets tracked, a parse error tells the line and column where it was found. */
  public void setTrackOffsets(boolean trackOffsets) {
    this.trackOffsets = trackOffsets;
  }

  /** In streaming mode a document may span several parse calls. */
  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  public Object getOwner() {
    return owner;
  }

  /** "json" for the document, then "{", "[" and the key names down to the current token. */
  public List<String> getTokenStack() {
    return tokenStack;
  }

  /** Beside each token: for "[" the index of the current item (from 0), else 0. */
  public List<Integer> getIndexStack() {
    return indexStack;
  }

  /** Parses the text (or, when streaming, the next piece of it) and reports its events. */
  public void parse(String text) throws SqlException {
    if (text == null) {
      return;
    }
    try {
      if (parser == null) {
        parser = FACTORY.createNonBlockingByteArrayParser();
      }
      StringBuilder chunk = new StringBuilder(text.length() + 1);
      if (pendingHighSurrogate != 0) {
        chunk.append(pendingHighSurrogate);
        pendingHighSurrogate = 0;
      }
      chunk.append(text);
      if (streaming && chunk.length() > 0 && Character.isHighSurrogate(chunk.charAt(chunk.length() - 1))) {
        pendingHighSurrogate = chunk.charAt(chunk.length() - 1);
        chunk.setLength(chunk.length() - 1);
      }
      charsRead += chunk.length();
      byte[] bytes = chunk.toString().getBytes(StandardCharsets.UTF_8);
      ByteArrayFeeder feeder = (ByteArrayFeeder) parser.getNonBlockingInputFeeder();
      feeder.feedInput(bytes, 0, bytes.length);
      if (!streaming) {
        feeder.endOfInput();
      }
      JsonToken token;
      while ((token = parser.nextToken()) != null && token != JsonToken.NOT_AVAILABLE) {
        onToken(token);
      }
      if (!streaming) {
        if (!tokenStack.isEmpty()) {
          throw new SqlException("JsonStreamParser", "Invalid JSON: the text ended inside "
              + (tokenStack.size() > 1 ? "\"" + tokenStack.get(tokenStack.size() - 1) + "\"" : "the document") + ".");
        }
        reset();
      }
    } catch (IOException ex) {
      String where = "";
      if (trackOffsets && parser != null) {
        where = " at line " + parser.currentLocation().getLineNr() + ", column " + parser.currentLocation().getColumnNr();
      }
      if (trackLengths) {
        where += " after " + charsRead + " characters";
      }
      String message = ex instanceof com.fasterxml.jackson.core.JsonProcessingException
          ? ((com.fasterxml.jackson.core.JsonProcessingException) ex).getOriginalMessage() : ex.getMessage();
      reset();
      throw new SqlException("JsonStreamParser", "Invalid JSON" + where + ": " + message);
    }
  }

  private void reset() {
    parser = null;
    tokenStack.clear();
    indexStack.clear();
    itemCounts.clear();
    pendingHighSurrogate = 0;
    charsRead = 0;
  }

  private void onToken(JsonToken token) throws IOException {
    if (tokenStack.isEmpty()) {
      push("json");
      listener.handleStart("json");
    }
    switch (token) {
      case START_OBJECT:
        beginItem();
        push("{");
        listener.handleStart("{");
        break;
      case START_ARRAY:
        beginItem();
        push("[");
        listener.handleStart("[");
        break;
      case END_OBJECT:
        listener.handleEnd("}");
        pop();
        endValue();
        break;
      case END_ARRAY:
        listener.handleEnd("]");
        pop();
        endValue();
        break;
      case FIELD_NAME:
        push(parser.currentName());
        listener.handleStart(parser.currentName());
        break;
      default:
        String raw = rawValue(token);
        if (top().equals("[")) {
          beginItem();
          listener.handleValue(raw);
          listener.handleEnd("");
        } else {
          listener.handleValue(raw);
          endValue();
        }
        break;
    }
  }

  /** The JSON text of a scalar: strings quoted and escaped, numbers as written. */
  private String rawValue(JsonToken token) throws IOException {
    switch (token) {
      case VALUE_STRING:
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(parser.getText())) + "\"";
      case VALUE_NULL:
        return "null";
      case VALUE_TRUE:
        return "true";
      case VALUE_FALSE:
        return "false";
      default:
        return parser.getText();
    }
  }

  /** A value ended: end the key it belonged to, or the document when it was the root. */
  private void endValue() {
    if (tokenStack.isEmpty()) {
      return;
    }
    String top = top();
    if (tokenStack.size() == 1) {
      listener.handleEnd("json");
      pop();
    } else if (!top.equals("[") && !top.equals("{")) {
      listener.handleEnd(top);
      pop();
    }
  }

  /** A value begins; inside an array it is the next item. */
  private void beginItem() {
    int last = tokenStack.size() - 1;
    if (tokenStack.get(last).equals("[")) {
      int count = itemCounts.get(last);
      itemCounts.set(last, count + 1);
      indexStack.set(last, count);
    }
  }

  private String top() {
    return tokenStack.get(tokenStack.size() - 1);
  }

  private void push(String token) {
    tokenStack.add(token);
    indexStack.add(0);
    itemCounts.add(0);
  }

  private void pop() {
    int last = tokenStack.size() - 1;
    tokenStack.remove(last);
    indexStack.remove(last);
    itemCounts.remove(last);
  }
}
