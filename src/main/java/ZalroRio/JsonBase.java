package ZalroRio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for processing JSON parser events into items.  It tracks
 * the current path, maps paths to column names, and builds the records
 * for the repeating elements that are found.
 */
public class JsonBase implements JsonEventListener {

    /** Value for JSONEncoding */
    public static String TYPE_XML = "xml";

    /** Value for JSONEncoding */
    public static String TYPE_JSON = "json";

    /** Value for JSONPushMode */
    public static String PUSH_EACH_ENTRY = "pusheachentry";

    /** Value for JSONPushMode */
    public static String PUSH_AS_DELIMITED = "pushasdelimited";

    /** Value for JSONPushMode */
    public static String PUSH_WITH_INDEX = "pushwithindex";

    /** JSON push mode */
    private static int PUSH_NONE = 0;

    /** JSON push mode */
    private static int PUSH_DELIMITED = 1;

    /** JSON push mode */
    private static int PUSH_INDEXED = 2;

    /** The character encoding to use to read the input. */
    protected String encoding = "utf-8";

    /** Push mode for values inside of arrays */
    private int pushMode = PUSH_NONE;

    /** Key names to column names */
    protected Hashtable mappings;

    /** Key names to attribute names */
    protected Hashtable attributeNames = new Hashtable();

    /** Column names to values collected outside of repeating elements */
    protected Hashtable<String,Vector<String>> arrayValues = new Hashtable<String,Vector<String>>();

    /** Root paths of the repeating elements */
    protected Hashtable<String,String> includePaths = new Hashtable<String,String>();

    /** Paths of nested repeating elements */
    protected Hashtable<String,String> excludePaths = new Hashtable<String,String>();

    /** Wildcard root paths (ending in /*) */
    protected Hashtable<String,String> wildcardPaths = new Hashtable<String,String>();

    /** Paths to column names whose values are accumulated */
    Hashtable fieldNames = new Hashtable();

    /** The delimiter for duplicate fields, or arrays */
    private String delimiter = ",";

    /** Hashtable of path->name for tables */
    private Hashtable rowNames = new Hashtable();

    /** The format of the table contents */
    private String format = TYPE_JSON;

    /** If true, keep the whitespace of the table value */
    private boolean preserveWhitespace = true;

    /** If true, we are in document mode */
    private boolean documentMode = false;

    /** If true (the default), unmapped values in a repeating element
     * get keys built from their path. */
    public boolean useIndexKeys = true;

    /** If true (the default), array indices are tracked in the paths. */
    protected boolean collapseArrays = true;

    /** Used to separate path segments in key names */
    private char indexSeparator = '_';

    /** The namespace prefix added to column names that have no prefix yet. */
    protected String namespacePrefix = null;

    /** If true, then leading array indices are removed from key names. */
    private boolean stripBrackets = false;

    /** If true, then emit a structure field with no value for
     * empty objects in arrays. */
    private boolean emitEmptyObjects = false;

    /** If true, then pad missing values of a key in arrays of objects. */
    private boolean emitEmptyParents = false;

    /** If true, record the key names of the arrays that are seen */
    private boolean recordAttributes = false;

    /** If true, emit the json:repeatElementOrder column */
    private boolean emitRepeatOrder = true;

    /** If true, emit the json:repeatElementName column */
    private boolean emitRepeatName = false;

    /** If >= 0, the depth within a repeating element at which values
     * are kept as tables. */
    private int keyDepth = -1;

    /** Maximum array depth to process */
    private int arrayDepthLimit = -1;

    /** Flag for whether to group fields from multiple items together
     * for mapping of those fields to columns in the same record. */
    private boolean groupRows = true;

    /** The maximum number of records to read before emitting. */
    private int batchSize = -1;

    /** These are the records which are being constructed */
    protected ArrayList<Record> items = new ArrayList<Record>();

    /** These are pending items from nested repeat elems. */
    protected ArrayList<Record> pendingItems = new ArrayList<Record>();

    /** The current item being processed */
    protected Record rootItem;

    /** The nested item being processed */
    protected Record nestedItem;

    /** Accumulator for values parsed (as they may be multi-part). */
    protected StringBuffer valueBuffer = new StringBuffer();

    /** If true, then the value is null (rather than an empty string). */
    protected boolean valueIsNull = true;

    /** The current path. */
    protected StringBuilder currentPath = new StringBuilder(1024);

    /** The full path to the current token instance. */
    protected StringBuilder fullPath = new StringBuilder(1024);

    /** The indexed path to the current token instance. */
    protected StringBuilder indexedPath = new StringBuilder(1024);

    /** Positions that each path starts at. */
    protected Vector<Integer> pathLengths = new Vector<Integer>();

    /** The full lengths at each start (parallels pathLenghts). */
    protected Vector<Integer> fullPathLengths = new Vector<Integer>();

    /** The indexed lengths at each start (parallels pathLenghts). */
    protected Vector<Integer> indexedPathLengths = new Vector<Integer>();

    /** The path that represents the current repeating element.  If
     * set, it is the active path that is the parent of the repeating
     * node instances. */
    protected String repeatPath;

    /** The path that represents the current nested element.  If
     * set, it is the active path that is the parent of the repeating
     * node instances. */
    protected String nestedRepeatPath;

    /** The path pattern that matches the current wildcard repeat. */
    protected String wildcardMatch;

    /** If true, then the current element name is a repeating element. */
    protected boolean inRepeat = false;

    /** If true, then the current element name is a nested element. */
    protected boolean inNested = false;

    /** Hashtable of values that have to be saved until the end of a repeating
     * element. */
    Hashtable<String,StringBuilder> pendingValues = new Hashtable<String,StringBuilder>();

    /** Hashtable of values that have to be saved until the end of a repeating
     * element. */
    Hashtable<String,StringBuilder> pendingRepeatValues = new Hashtable<String,StringBuilder>();

    /** Hashtable of values that have to be saved until the end of a nested
     * repeating element. */
    Hashtable<String,StringBuilder> pendingNestedValues = new Hashtable<String,StringBuilder>();

    /** If true, then there is a table/map value we're building. */
    private boolean inTable = false;

    /** The depth level at which this table started. */
    private int tableStartLevel = 0;

    /** The XML builder for table values. */
    private XmlBuilder xmlBuilder;

    /** The JSON builder for table values. */
    private JsonBuilder jsonBuilder;

    /** The previous name used for mapping. */
    private String previousName = "~";

    /** The previous token used. */
    private String previousToken = "~";

    /** The previous depth used. */
    private int previousDepth = -1;

    /** The previous array index used. */
    private int previousIndex = -1;

    /** The smallest array index that is added to the current path. */
    private int minDepth = 1;

    /** The hashtable of attribute tokens accessed. */
    private Hashtable<String,Boolean> attributeFlags = new Hashtable<String,Boolean>();

    /** The nesting depth inside the current repeating element. */
    private int repeatCount = -1;

    /** The name of the current repeating element. */
    private String repeatName = "";

    /** The array depth saved for limiting purposes. */
    private int arrayLevel = -1;

    /** The context used to create items. */
    protected ConnectionContext context;

    // Fields that have to be reinitialized between uses
    JsonStreamParser parser;

    /** The callback that records are released to. */
    protected JsonCallback callback;

    /** Errors are kept until the next call that can throw them. */
    protected Exception error;

    /** Used to append the array index from the parent. */
    StringBuilder indexSuffix = new StringBuilder();

    /** Used to build up the paths for tables/maps. */
    StringBuilder tablePath = new StringBuilder();

    ///////////////////// Parsing model objects /////////////////////

    /**
     * Simple constructor that takes a context to use for creating items.
     * @throws  SqlException
     */
    public JsonBase(ConnectionContext context) throws SqlException {
        if ((context == null)) {
            throw new SqlException("JsonBase",
                "The context must be specified for JsonBase to create items.");
        }
        // setDocumentMode writes through to both records, so they are created before any mode is
        // set.
        this.context = context;
        rootItem = context.createItem();
        nestedItem = context.createItem();
        if (isDocumentMode()) {
            setDocumentMode(true);
        }
    }

    /**
     * Parse the given string, performing no mapping and setting the
     * root element to "/json".
     * @param json The JSON string to parse.
     * @throws SqlException
     */
    public void parseJson(String json) throws SqlException {
        parseWithMappings(json, null, "/json", true);
    }

    /**
     * Parse the given string, performing no mapping beyond the root
     * element specification.
     * @param json The JSON string to parse.
     * @param rootElemSpec The root element specification (e.g. /store/book).
     * @throws SqlException
     */
    public void parseWithPath(String json, String rootElemSpec) throws SqlException {
        parseWithMappings(json, null, rootElemSpec, true);
    }

    /**
     * Parse the contents of the provided JSON string
     * performing the provided mappings.
     */
    public void parseWithMappings(String json, Hashtable keyMap,
            String rootElemSpec, boolean useIndexKeys) throws SqlException {
        ArrayList list = new ArrayList();
        list.add(rootElemSpec);
        parseWithPaths(json, keyMap, list, useIndexKeys);
    }

    /**
     * Parse the contents of the provided JSON string
     * performing the provided mappings.
     */
    public void parseWithPaths(String json, Hashtable keyMap,
            ArrayList<String> rootElemSpecs, boolean useIndexKeys) throws SqlException {
        setupPaths(keyMap, rootElemSpecs, useIndexKeys);
        feedText(json);
        finishParsing();
    }

    /**
     * Method to set things up to parse from a stream.  An empty root
     * path uses the default of /json; the map is optional.
     * @param keyMap The map of path to name.
     * @param rootElemSpec The root element to use.
     * @param useIndexKeys If true, then build keys from the paths of
     *  unmapped values in repeating elements.
     * @throws SqlException
     */
    public void setupWithRoot(Hashtable keyMap, String rootElemSpec,
            boolean useIndexKeys) throws SqlException {
        ArrayList list = new ArrayList();
        // An empty spec leaves the list empty, so setupPaths falls back to /json.
        if (rootElemSpec.length() > 0) {
            list.add(rootElemSpec);
        }
        setupPaths(keyMap, list, useIndexKeys);
    }

    /**
     * Method to set things up to parse from a stream.  An empty list of
     * root paths uses the default of /json; the map is optional.
     * @param keyMap The map of path to name.
     * @param rootElemSpecs The list of root element paths.
     * @param useIndexKeys If true, then build keys from the paths of
     *  unmapped values in repeating elements.
     * @throws SqlException
     */
    public void setupPaths(Hashtable keyMap, ArrayList<String> rootElemSpecs,
            boolean useIndexKeys) throws SqlException {
        // Mappings are:
        //    path expression ==> context field name

        // Our parser, which reports its events to this object
        parser = new JsonStreamParser(this, this);
        parser.setTrackLengths(false);
        parser.setTrackOffsets(false);

        // Do this as a flag that can be changed after map processing
        this.useIndexKeys = useIndexKeys;

        // Mappings keep a trailing [0] (metaFlag true). A key like /json/a[0] can then match the
        // first element through handleEnd's lookup, which appends "[n]" to the path.
        mappings = normalizeKeyMap(keyMap, true);

        // The /json default applies only to an empty list. A list of only wildcard specs leaves
        // includePaths empty. wildcardPaths is added to and never cleared, so wildcards build up
        // across calls.
        if (rootElemSpecs.size() == 0) {
            includePaths.put("/json", "/json");
        } else {
            Hashtable includeMap = new Hashtable();
            for (String rootElemSpec : rootElemSpecs) {
                String spec = normalizePath(rootElemSpec);
                if (spec.endsWith("/*")) {
                    wildcardPaths.put(spec, spec);
                } else {
                    includeMap.put(spec, spec);
                }
            } // end of iterating the provided list

            // If we have entries, then this replaces the auto-/json
            includePaths = includeMap;
        }

        parser.setStreaming(true);
    }

    /**
     * Feed JSON text to the parser.
     * @param jsonText The next chunk to push for parsing
     * @throws SqlException
     */
    public void feedText(String jsonText) throws SqlException {
        // An error recorded while an earlier chunk was parsed is thrown before more text goes to
        // the parser.
        checkError();
        parser.parse(jsonText);
    }

    /**
     * Call when done feeding.  Grabs any outstanding item that is
     * pending.
     * @throws SqlException
     */
    public void finishParsing() throws SqlException {
        checkError();

        // The record still open when the input ends is kept only if it has content. The last batch
        // is then flushed, even when batching is off.
        if (ItemFactory.hasContent(rootItem, documentMode)) {
            items.add(rootItem);
        }
        flushBatch();
    }

    /**
     * Method to specify if document mode should be used for constructing
     * items.
     * @param documentMode If true, then items are in document mode.
     */
    public void setDocumentMode(boolean documentMode) {
        this.rootItem.setDocumentMode(documentMode);
        this.nestedItem.setDocumentMode(documentMode);
        this.documentMode = documentMode;
    }

    /**
     * Method to check if document mode is in use.
     * @return If true, then items are in document mode.
     */
    public boolean isDocumentMode() {
        return documentMode;
    }

    /**
     * Flag to indicate whether to group fields from multiple items (based
     * on the provided mapping) together.
     * @param groupRows If true, then group.
     */
    public void setGroupRows(boolean groupRows) {
        this.groupRows = groupRows;
    }

    /**
     * If set true, the default, then array indices are tracked in the
     * current paths.
     * @param collapseArrays If true, then track the array indices.
     */
    public void setCollapseArrays(boolean collapseArrays) {
        this.collapseArrays = collapseArrays;
    }

    /**
     * If this is set, then all column names without an existing prefix
     * will use the prefix specified.
     * @param prefix The prefix to use.
     */
    public void setNamespacePrefix(String prefix) {
        this.namespacePrefix = prefix;
    }

    /**
     * Setting to indicate how elements in arrays are pushed.
     * @param mode One of pushEachEntry, pushAsDelimited, or pushWithIndex.
     */
    public void setPushMode(String mode) {
        // The comparison ignores case. Any value other than the delimited or indexed mode means
        // each entry is pushed on its own.
        if (mode.toLowerCase().equals(PUSH_AS_DELIMITED)) {
            pushMode = PUSH_DELIMITED;
        } else if (mode.toLowerCase().equals(PUSH_WITH_INDEX)) {
            pushMode = PUSH_INDEXED;
        } else { // PUSH_EACH_ENTRY, or default lead to not pushing them
            pushMode = PUSH_NONE;
        }
    }

    /**
     * Set the max depth for pushing arrays, and beyond this depth,
     * nested arrays will not be pushed.  If set -1 (the default),
     * then there is no limit.
     * @param arrayDepthLimit The level below which arrays are pushed.
     */
    public void setArrayDepthLimit(int arrayDepthLimit) {
        this.arrayDepthLimit = arrayDepthLimit;
    }

    /**
     * Add a path of a nested repeating element.
     * @param excludePath The path /element/child, starting at the root.
     */
    public void addExcludePath(String excludePath) {
        String spec = normalizePath(excludePath);
        excludePaths.put(spec, spec);
    }

    /**
     * Set the current list of nested repeating element paths from a
     * given list of paths, starting at the root.
     * @param excludePaths The array list of paths.
     */
    public void setExcludePaths(ArrayList<String> excludePaths) {
        Hashtable excludeMap = new Hashtable();
        for (String excludePath : excludePaths) {
            String spec = normalizePath(excludePath);
            excludeMap.put(spec, spec);
        }

        this.excludePaths = excludeMap;
    }

    /**
     * Method to supply a map of attribute names.
     * @param attributeNames A Hashtable of full paths to field names.
     */
    public void setAttributeNames(Hashtable attributeNames) {
        this.attributeNames = normalizeKeys(attributeNames);
    }

    /**
     * Method to take a path expression and prepare it for use in our
     * model.
     */
    public String normalizePath(String keyPath) {
        return normalizePathWithFlag(keyPath, false);
    }

    /**
     * Method to alter how the path is normalized.  If metaFlag is set,
     * a trailing [0] is kept.
     * @return The normalized path.
     */
    public String normalizePathWithFlag(String keyPath, boolean metaFlag) {
        String spec;
        // An empty path returns "" without the /json prefix.
        if (keyPath.length() <= 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            StringBuilder index = new StringBuilder();
            boolean inArray = false;

            // Step 1: Turn backslashes and dots into slashes, and
            //         handle the array indices
            for (int i = 0; i < keyPath.length(); i++) {
                if (keyPath.charAt(i) == '[') {
                    inArray = true;
                    index.setLength(0);
                } else if (keyPath.charAt(i) == ']') {
                    inArray = false;
                    // Other contents lose their brackets and are spliced in with no separator,
                    // e.g. a[b] becomes ab. A numeric index like [3] or the wildcard [i] keeps its
                    // brackets.
                    if (StringUtils.isInteger(index.toString())
                            || (index.toString().toLowerCase().equals("i"))) {
                        // Numeric and [i] indices keep their brackets
                        sb.append("[").append(index.toString()).append("]");
                    } else {
                        sb.append(index.toString());
                    }
                    index.setLength(0);
                } else if (inArray) {
                    index.append(keyPath.charAt(i));
                } else if (keyPath.charAt(i) == '\\' || keyPath.charAt(i) == '.') {
                    sb.append("/");
                } else {
                    // Add only one slash
                    if ((keyPath.charAt(i) == '/') && (i > 0)
                            && (keyPath.charAt(i - 1) == '/')) {
                        // noop--keep only one slash if // in path
                    } else {
                        sb.append(keyPath.charAt(i));
                    }
                }
            }

            // Step 2: normalize the start and the end of the path
            spec = sb.toString();

            // If the path has no slash, add one
            if (! spec.startsWith("/")) {
                spec = "/" + spec;
            }

            // Add the prefix if missing
            if (! spec.toLowerCase().startsWith("/json")) {
                spec = "/json" + spec;
            }

            // Remove the slash from the end of the path
            if (spec.endsWith("/")) {
                spec = spec.substring(0, spec.length() - 1);
            }

            // Drop [0] indices, except at the end with metaFlag
            // and next to other array indices
            int ix = 0;
            // spec always starts with /json here, so "[0]" can never sit at position 0 and iy > 0
            // just means found. Example: /json/store/book[0]/title becomes /json/store/book/title,
            // while /json/a[0][1] keeps its [0] because another index follows.
            int iy = spec.indexOf("[0]");
            sb.setLength(0);
            while (iy > 0) {
                // Append the prefix
                sb.append(spec.substring(ix, iy));

                // Keep the index for arrays of arrays
                if ((metaFlag && spec.length() == iy + 3)
                        || ((iy + 4 < spec.length()) && ((spec.charAt(iy + 3) == '[')
                        || (spec.charAt(iy + 4) == '[')))
                        || ((iy >= 2) && ((spec.charAt(iy - 1) == ']')
                        || (spec.charAt(iy - 2) == ']')))) {
                    sb.append("[0]");
                }

                // Advance the pointers
                ix = iy + 3;
                iy = spec.indexOf("[0]", ix);
                if (iy < 0) {
                    sb.append(spec.substring(ix));
                }
            }
            // sb is empty only when no [0] was found, because any pass appends at least the /json
            // prefix.
            if (sb.length() > 0) {
                // We had some changes
                spec = sb.toString();
            }

            // STEP 3: Separate consecutive indices before the last segment
            sb.setLength(0);
            int slash = spec.lastIndexOf('/');
            // Consecutive indices before the last slash are split, e.g. /json/a[1][2]/b becomes
            // /json/a[1]/[2]/b. Indices inside the last segment stay together.
            sb.append(spec.substring(0, slash).replace("][", "]/["));
            sb.append(spec.substring(slash));
            spec = sb.toString();
        }

        return spec;
    }

    /**
     * Method to normalize a given list of keys.
     * @param keyMap The original Hashtable to normalize.
     * @return The normalized Hashtable.
     */
    public Hashtable normalizeKeys(Hashtable keyMap) {
        return normalizeKeyMap(keyMap, false);
    }

    /**
     * Internal method to normalize the keys of a given map.
     * @param keyMap The original Hashtable to normalize.
     * @param metaFlag If true, then a trailing [0] is kept.
     * @return The normalized Hashtable.
     */
    public Hashtable normalizeKeyMap(Hashtable keyMap, boolean metaFlag) {
        Hashtable normalized = new Hashtable();

        if (keyMap == null) {
            return normalized;
        }

        // Now, get each path and iterate it
        Enumeration enums = keyMap.keys();
        while (enums.hasMoreElements()) {
            String origPath = (String) enums.nextElement();
            String name = (String) keyMap.get(origPath);
            String spec = normalizePathWithFlag(origPath, metaFlag);

            // Put it into our list of real names
            normalized.put(spec, name);
        }
        return normalized;
    }

    ///////////////////// Settings /////////////////////

    /**
     * Key method to specify the character encoding of the JSON blob to parse.
     * The default is utf-8.
     * @param encoding The encoding to use.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Method for specifying the callback for releasing records as they
     * are parsed.
     * @param callback The callback to release records to.
     */
    public void setCallback(JsonCallback callback) {
        this.callback = callback;
    }

    /**
     * Method for specifying the number of records to be read before
     * they are released.
     * @param batchSize The count of records to cache before emitting.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Set the depth within a repeating element at which values are kept
     * as tables.
     * @param keyDepth The depth, or -1 for none.
     */
    public void setKeyDepth(int keyDepth) {
        this.keyDepth = keyDepth;
    }

    /**
     * Setting to have tabular values (XML/JSON tables) push into a
     * unique column.
     * @param mappings The mapping of path names to column names that
     * are to be treated as table contents.
     */
    public void setRowNames(Hashtable mappings) {
        rowNames = normalizeKeys(mappings);
    }

    /**
     * Field mappings.  The entries of this table are normalized prior
     * to being stored.
     * @param table The Hashtable of path to name mappings.
     */
    public void setFieldNames(Hashtable table) {
        fieldNames = normalizeKeys(table);
    }

    /**
     * The format of the tables, either JSON (the default) or XML.
     * @param format The type of encoding.
     */
    public void setFormat(String format) {
        String tmp = format.toLowerCase();
        // An unknown format is ignored and the previous format stays.
        if ((tmp.equals(TYPE_JSON)) || (tmp.equals(TYPE_XML))) {
            this.format = tmp.toLowerCase();
        }
    }

    /**
     * If tables are used, then preserve whitespace keeps the whitespace
     * of the table contents (the default).
     * @param preserveWhitespace If true, then preserve as-is (the default).
     */
    public void setPreserveWhitespace(boolean preserveWhitespace) {
        this.preserveWhitespace = preserveWhitespace;
    }

    /**
     * The delimiter to use when duplicate fields are found, or a leaf
     * node is in an array, being accumulated into one column.
     * @param delimiter
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * If set, write the name of the repeating element to a column
     * named json:repeatElementName.
     * @param emitRepeatName If true, then emit it.
     */
    public void setEmitRepeatName(boolean emitRepeatName) {
        this.emitRepeatName = emitRepeatName;
    }

    /**
     * If set, report the order of the pushed columns in the column
     * json:repeatElementOrder.
     * @param emitRepeatOrder If true, then emit it.
     */
    public void setEmitRepeatOrder(boolean emitRepeatOrder) {
        this.emitRepeatOrder = emitRepeatOrder;
    }

    /**
     * If set, emit a field with no value for empty objects (i.e. {})
     * in arrays.
     * @param emitEmptyObjects If true, then emit them.
     */
    public void setEmitEmptyObjects(boolean emitEmptyObjects) {
        this.emitEmptyObjects = emitEmptyObjects;
    }

    /**
     * If set, pad the missing values of a key in arrays of objects
     * before a value is added.
     * @param emitEmptyParents If true, then pad them.
     */
    public void setEmitEmptyParents(boolean emitEmptyParents) {
        this.emitEmptyParents = emitEmptyParents;
    }

    /**
     * Set the character used to separate path segments in key names.
     * @param indexSeparator The separator character.
     */
    public void setIndexSeparator(char indexSeparator) {
        this.indexSeparator = indexSeparator;
    }

    /**
     * If this is set, then leading array indices are removed from
     * key names.
     * @param stripBrackets If true, then all leading [..] are removed.
     */
    public void setStripBrackets(boolean stripBrackets) {
        this.stripBrackets = stripBrackets;
    }

    /**
     * Control the smallest array index that is added to the paths.
     * @param startAtZero If true, start at index 0, else at 1.
     */
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) {
            this.minDepth = 0;
        } else {
            this.minDepth = 1;
        }
    }

    /**
     * Setting to indicate if the key names of arrays should be recorded.
     * @param recordAttributes If true, then record them.
     */
    public void setRecordAttributes(boolean recordAttributes) {
        this.recordAttributes = recordAttributes;
    }

    ////////////////////// Events from the parser //////////////////////

    /**
     * Event handler for when a value is found.  Accumulate values and
     * update the state machine.
     */
    public void handleValue(String token) {
        // Once an error is recorded, all later events are ignored. The error is thrown from the
        // next feedText, finishParsing or collectItems.
        if (error != null) {
            return;
        }

        try {
            String escValue = "";
            // Inside a JSON table the raw token is kept, with its quotes and escapes, for the
            // JsonBuilder. An XML table falls through to the unescaping branch.
            if (inTable && !format.equals(TYPE_XML)) {
                // Inside a JSON table, keep the raw token
                if (format.equals(TYPE_JSON)) {
                    escValue = token;
                }
            } else {
                // Handle escaping, etc
                escValue = token;
                // Only the bare token null becomes a null value. A quoted "null" is a string.
                if (! escValue.equals("null")) {
                    escValue = StringUtils.unescape(escValue);
                    escValue = stripQuotes(escValue);
                    valueIsNull = false;
                } else {
                    escValue = null;
                    valueIsNull = true;
                }
            }

            // Update our local buffer
            if (valueBuffer.length() > 0) {
                // For multi-part, add the delimiter
                valueBuffer.append(delimiter);
            }
            // A null part after earlier parts adds only the delimiter. valueIsNull reflects only
            // the last part.
            if (escValue != null) {
                valueBuffer.append(escValue);
            }
        } catch (Exception e) {
            // Note errors to return when requested
            error = e;
        }
    }

    /**
     * Event handler when a start token is found.
     */
    public void handleStart(String token) {
        // As in handleValue, events after a recorded error are skipped.
        if (error != null) {
            return;
        }

        try {
            String mapName = "";
            // curLevel is the depth of the current token. The index stack entry at curLevel - 1 is
            // its position in the enclosing array.
            int curLevel = parser.getTokenStack().size() - 1;

            // Do the meta-structure
            if (isInArray(curLevel)) {
                int index = ((Integer) parser.getIndexStack().get(curLevel - 1)).intValue();

                // Do the current path, and append the current index
                if (collapseArrays) {
                    // An inner array's path gets the real index in currentPath and [i] in fullPath
                    // and indexedPath. A mapping written with [i] then matches every element,
                    // while currentPath stays specific to the element.
                    if (token.equals("[")) {
                        // Start of ARRAY being appended
                        pathLengths.add(currentPath.length());
                        fullPathLengths.add(fullPath.length());
                        indexedPathLengths.add(indexedPath.length());
                        // Arrays of arrays get a slash between their indices, e.g. /a[1]/[2],
                        // which is the form normalizePath step 3 gives mapping paths.
                        if (isParentArray(curLevel)) {
                            currentPath.append("/");
                            fullPath.append("/");
                            indexedPath.append("/");
                        }
                        currentPath.append("[").append(index).append("]");
                        fullPath.append("[i]");
                        indexedPath.append("[i]");
                    } else {
                        // Single-value field
                        if (isParentArray(curLevel)) {
                            pathLengths.add(currentPath.length());
                            currentPath.append("/").append("[").append(index).append("]");
                            fullPathLengths.add(fullPath.length());
                            fullPath.append("/[i]");
                            indexedPathLengths.add(indexedPath.length());
                            indexedPath.append("/[i]");
                        } else if ((index >= minDepth)
                                && (!currentPath.toString().equals(repeatPath))) {
                            // With minDepth 1, element 0 of an array gets no index and no stack
                            // entry, so the first element reads /json/a and the second /json/a[1].
                            // normalizePath produces the same form by dropping [0], and handleEnd
                            // pops under the matching condition.
                            pathLengths.add(currentPath.length());
                            // No index on the nested repeating element itself
                            if (! currentPath.toString().equals(nestedRepeatPath)) {
                                currentPath.append("[").append(index).append("]");
                            }

                            fullPathLengths.add(fullPath.length());
                            indexedPathLengths.add(indexedPath.length());
                        }
                    }
                }

                // Add to our count, and note any depth limit
                if (inRepeat && token.equals("[")) {
                    repeatCount++;
                }
                if ((arrayDepthLimit >= 0)
                        && (! fullPath.toString().equals(repeatPath))) {
                    // The level of the enclosing array is tracked. It moves to this array when the
                    // element index is still below the limit.
                    arrayLevel = curLevel - 1;
                    if ((((Integer) parser.getIndexStack().get(arrayLevel)).intValue() < arrayDepthLimit)
                            && (token.equals("["))) {
                        arrayLevel = curLevel;
                    }
                }
            } // end of IN an array

            else if (token.equals("{") || token.equals("[")) {
                // STRUCTURE
                if (token.equals("[")) {
                    // Save the array depth if set and not beyond
                    if (arrayDepthLimit >= 0) {
                        if ((arrayLevel < 0)
                            || (((Integer) parser.getIndexStack().get(arrayLevel)).intValue()
                            < arrayDepthLimit)) {
                            // First or deeper; have not finished off previous
                            if (! fullPath.toString().equals(repeatPath)) {
                                // Don't double mark the same array
                                arrayLevel = curLevel;
                            }
                        } // otherwise it is above the prev one, so ignore this level
                    }

                    // A key name is recorded on first sight, with whether it was inside a repeat
                    // at that time. The key made of the separator alone, which stands for the
                    // repeat root, is skipped.
                    if (recordAttributes) {
                        String tmpName = currentKeyName();
                        if ((! attributeFlags.containsKey(tmpName))
                            && ((tmpName.length() != 1)
                            || (tmpName.charAt(0) != indexSeparator))) {
                            attributeFlags.put(tmpName, inRepeat);
                        }
                    }
                }
                if (inRepeat && (fullPath.length() >= repeatPath.length())) {
                    // Add to our count
                    repeatCount++;
                }
            } // end of structural tags
            else {
                // STRING LEAF FIELD
                mapName = currentPath + "/*";

                // Do the current path
                pathLengths.add(currentPath.length());
                currentPath.append("/").append(token);
                fullPathLengths.add(fullPath.length());
                fullPath.append("/").append(token);
                indexedPathLengths.add(indexedPath.length());
                indexedPath.append("/").append(token);
            } // end of leaf tag

            if (! inRepeat) {
                // MAPPING CHECK (we're out of a repeating element)
                if (wildcardPaths.containsKey(mapName)) {
                    // We're in a wildcard repeating element; note this
                    wildcardMatch = mapName;
                    // indexedPath is reset to the wildcard pattern, so any key below the wildcard
                    // is looked up through that one pattern in handleEnd.
                    indexedPath.setLength(0);
                    indexedPathLengths.clear();
                    indexedPathLengths.addAll(pathLengths);
                    indexedPathLengths.add(currentPath.length());
                    indexedPath.append(mapName);
                    repeatPath = fullPath.toString();
                    inRepeat = true;
                    repeatName = token;
                    repeatCount = 0;
                } else if (includePaths.containsKey(currentPath.toString()) || includePaths.containsKey(fullPath.toString())) {
                    // We're in a repeating element; note this
                    inRepeat = true;
                    repeatName = token;
                    repeatCount = 0;
                    repeatPath = fullPath.toString();
                    // From here currentPath is rebuilt from fullPath. Indices above the repeat
                    // therefore appear as [i], and key names are taken relative to repeatPath.
                    currentPath.setLength(0);
                    currentPath.append(fullPath);
                    pathLengths.clear();
                    pathLengths.addAll(fullPathLengths);
                }
            }

            // Hashtable.contains tests values. Every excludePaths entry has the same key and
            // value, so this works as a key test.
            if (excludePaths.contains(fullPath.toString())) {
                inNested = true;
                nestedRepeatPath = fullPath.toString();
            }

            // ROW NAME PROCESSING
            if ((keyDepth >= 0) && (repeatCount == keyDepth + 1) && (! inTable)
                && ! rowNames.containsKey(fullPath.toString())) {
                // Keep this path as a table named after its key
                rowNames.put(fullPath.toString(), currentKeyName());
            }

            // TABLE START HANDLING
            if ((!inTable) && inRepeat && (rowNames.size() > 0)
                && (rowNames.containsKey(fullPath.toString())
                || rowNames.containsKey(indexedPath.toString()))) {
                // A path registered in rowNames, by setRowNames or by keyDepth just above, starts
                // a table. The values beneath it go to the builder until flushTable sees that path
                // end.
                inTable = true;
                tableStartLevel = curLevel;
                // A table registered through keyDepth starts its path one level higher.
                if (repeatCount == keyDepth + 1) {
                    tableStartLevel -= 1;
                }

                // Create the builder for the table contents
                if (format.equals(TYPE_XML)) {
                    xmlBuilder = new XmlBuilder();
                    xmlBuilder.setPrettyPrint(false);
                    xmlBuilder.setHoldNullValues(true);
                } else if (format.equals(TYPE_JSON)) {
                    jsonBuilder = new JsonBuilder();
                    jsonBuilder.setHoldNullValues(true);
                    jsonBuilder.setPreserveWhitespace(preserveWhitespace);
                }
            }

            // Only save off the string and CLEAR if it's the struct
            if ((valueBuffer.length() > 0) && (token.equals("{") || token.equals("["))) {
                // A value still buffered when a structure starts is saved under the current key.
                // If the path ends in an index, the last separator part is dropped, e.g. "a_b_2"
                // becomes "a_b".
                String keyName = currentKeyName();
                if (collapseArrays) {
                    // Strip off any index
                    if (currentPath.charAt(currentPath.length() - 1) == ']') {
                        keyName = keyName.substring(0, keyName.lastIndexOf(indexSeparator));
                    }
                }

                addValue(keyName, valueBuffer.toString());
            }
            valueIsNull = true;
        } catch (Exception e) {
            // Note errors to return when requested
            error = e;
        }
    }

    /**
     * Event handler when an end token is found.
     */
    public void handleEnd(String token) {
        // As in handleValue, events after a recorded error are skipped.
        if (error != null) {
            return;
        }

        int curLevel = parser.getTokenStack().size() - 1;

        boolean arrayOverLimit = false;
        // arrayLevel is only set when arrayDepthLimit >= 0, so this comparison never uses -1 as
        // the limit.
        if (arrayLevel >= 0) {
            // Worked example with a limit of 2: elements 0 and 1 of the tracked array keep their
            // values, and from element 2 on the buffer is cleared and mapping is skipped.
            if (((Integer) parser.getIndexStack().get(arrayLevel)).intValue()
                    >= arrayDepthLimit) {
                // We passed it
                arrayOverLimit = true;

                // Clear values
                valueBuffer.setLength(0);
                valueIsNull = true;
            }
            if (token.equals("]")) {
                if (arrayLevel == curLevel) {
                    // Remove the array level, we ended it
                    arrayLevel = -1;
                }
            }
        }

        if (token.equals("]") || token.equals("}") || token.equals("json")) {
            // STRUCT TAGS

            // STEP 1: If we're a record and we have an empty object
            // previous value, then emit it
            if (isInArray(curLevel)) {
                // A failure while adding the empty entry is ignored so that the table flush and
                // path pops below still run.
                try {
                    // An object that ends while the previous name is still "[" gets an entry with
                    // no value, and its key is also recorded in json:repeatElementOrder.
                    if (emitEmptyObjects && (! arrayOverLimit)
                            && token.equals("}")
                            && previousName.equals("[")) {
                        // Emit an entry without a value
                        String keyName = currentKeyName();
                        addValue(keyName, null);
                        if (emitRepeatOrder) {
                            addValue("json:repeatElementOrder", keyName);
                        }
                    }
                } catch (SqlException e) {
                    // Ignore it if it fails
                }

                // The pops below mirror the pushes in handleStart. A grandparent array pushed a
                // "/[n]" level, and an inner "[" always pushed. An object pushed only when its
                // index was at least minDepth and it was not the repeat path. && binds tighter
                // than ||, so "]" always pops.
                if (collapseArrays && isParentArray(curLevel)) {
                    // Double nested collapsed
                    if (inTable) {
                        // Process the table/map we previously hit since the
                        // paths will not match up again.
                        try {
                            flushTable(null, false);
                        } catch (Exception e) {
                            error = e;
                        }
                    }
                    popPath();
                } else {
                    // End of repeat
                    if (token.equals("]")) {
                        // An empty previousToken means the last leaf end was an array element. The
                        // buffer then holds all elements joined, e.g. "a,b", and is stored as one
                        // value.
                        if ((pushMode == PUSH_DELIMITED)
                                && StringUtils.isEmpty(previousToken)) {
                            // end of an array of scalars
                            try {
                                addValue(currentKeyName(), valueBuffer.toString());
                            } catch (Exception e) {
                                // Note errors to return when requested
                                error = e;
                            }
                        }
                        if (inTable && collapseArrays) {
                            // Process the table/map we previously hit since the
                            // paths will not match up again.
                            try {
                                flushTable(null, false);
                            } catch (Exception e) {
                                error = e;
                            }
                        }
                    }

                    // Check if we have a repeat end
                    if (! inTable) {
                        try {
                            if (handleRepeatEnd(token)) {
                                valueIsNull = true;
                            }
                        } catch (Exception e) {
                            // Note errors to return when requested
                            error = e;
                        }
                    }

                    // Pop off the current structure in the path
                    if (collapseArrays
                            && ((token.equals("]"))
                                || (((Integer) parser.getIndexStack().get(curLevel - 1)).intValue()
                                >= minDepth)
                            && (! currentPath.toString().equals(repeatPath)))) {
                        // End a level, it is not the same as the repeat
                        popPath();
                    }
                }
            } else if (curLevel == 0) {
                // The end of the document
                try {
                    // Check if we have a repeat end
                    if (handleRepeatEnd(token)) {
                        valueIsNull = true;
                    }

                    // At the end of the document a positive batchSize releases the records still
                    // held. Without one, finishParsing does it.
                    if (batchSize > 0) {
                        flushBatch();
                    }

                    // Pop off the current structure in the path
                    popPath();
                } catch (Exception e) {
                    // Note errors to return when requested
                    error = e;
                }
            }

            // In delimited mode, when an array of scalars ends,
            // accumulate its values for a field mapping
            if ((pushMode == PUSH_DELIMITED) && token.equals("]")
                    && (previousToken.length() == 0)
                    && fieldNames.containsKey(fullPath.toString())) {
                // Accumulated values go to the map of the current scope: nested, repeat or
                // outside. A duplicate column joins its values with the delimiter, e.g. "x" then
                // "y" gives "x,y".
                String name = (String) fieldNames.get(fullPath.toString());

                // Go ahead and append the values to the correct column
                if (inNested) {
                    if (pendingNestedValues.containsKey(name)) {
                        // Duplicate fields are accumulated into a delimited list
                        pendingNestedValues.get(name).append(delimiter)
                                .append(valueBuffer.toString());
                    } else {
                        pendingNestedValues.put(name,
                                new StringBuilder(valueBuffer.toString()));
                    }
                } else if (inRepeat) {
                    if (pendingRepeatValues.containsKey(name)) {
                        // Duplicate fields are accumulated into a delimited list
                        pendingRepeatValues.get(name).append(delimiter)
                                .append(valueBuffer.toString());
                    } else {
                        pendingRepeatValues.put(name,
                                new StringBuilder(valueBuffer.toString()));
                    }
                } else {
                    if (pendingValues.containsKey(name)) {
                        // Duplicate fields are accumulated into a delimited list
                        pendingValues.get(name).append(delimiter)
                                .append(valueBuffer.toString());
                    } else {
                        pendingValues.put(name,
                                new StringBuilder(valueBuffer.toString()));
                    }
                }
            } // End of delimited array of scalars
        } // end of struct start/end
        else {
            // LEAF TAGS
            // An empty token is an array element; use the token on the stack
            String elementName = StringUtils.isEmpty(token)
                    ? (String) parser.getTokenStack().get(curLevel) : token;

            // An empty token ends an array element. Its name is then the "[" of the enclosing
            // array on the token stack.
            boolean newArrElem = (StringUtils.isEmpty(token) && elementName.equals("["));

            String lookupPath = currentPath.toString();
            String fullMapName = fullPath.toString();
            // Over the limit the mapping is skipped, but the path is still popped and the
            // previous* fields are still updated so later events stay balanced.
            if (arrayOverLimit) {
                if (! newArrElem) {
                    popPath();
                    previousName = elementName;
                    previousDepth = curLevel;
                } else {
                    previousName = curLevel > 0
                        ? (String) parser.getTokenStack().get(curLevel - 1)
                        : "";
                    previousDepth = curLevel - 1;
                }
                previousToken = token;

                // No need to do the column checks
                return;
            }

            try {
                String colName = null;
                // The branches below are tried in order and the first match wins. The order is:
                // mappings on currentPath, attribute names, field names, array index mappings,
                // nested mappings on fullPath, wildcard mappings on indexedPath, and keys built
                // from the path.
                if (mappings.containsKey(lookupPath)) {
                    // COLUMN MAPPING --> Add to map
                    colName = lookupMapped(lookupPath, token, newArrElem);
                } else if (attributeNames.containsKey(fullMapName)) {
                    // Do the attribute mapping
                    if ((previousDepth != curLevel) || (! previousName.equals(token))) {
                        // Outside a repeat, the value is kept in arrayValues and colName is
                        // cleared, so nothing goes into the current record. flushBatch and
                        // collectItems add these values to every record.
                        colName = (String) attributeNames.get(fullMapName);
                        if (! inRepeat) {
                            // Always use an array
                            if (! arrayValues.containsKey(colName)) {
                                arrayValues.put(colName,
                                        new Vector<String>());
                            } else if (newArrElem && (pushMode == PUSH_DELIMITED)) {
                                // Clear the previous element
                                arrayValues.get(colName).clear();
                            }
                            arrayValues.get(colName).add(valueBuffer.toString());
                            colName = null;
                        }
                    }
                } else if (fieldNames.containsKey(fullMapName)) {
                    // Do the field name mapping
                    if ((previousDepth != curLevel) || (! previousName.equals(token))) {
                        String name = (String) fieldNames.get(fullMapName);

                        // Go ahead and append the values to the correct column
                        if (inNested) {
                            if (newArrElem && (pushMode == PUSH_DELIMITED)) {
                                // Skip the array element in delimited mode
                            } else if (pendingNestedValues.containsKey(name)) {
                                // Duplicate fields are accumulated into a delimited list
                                pendingNestedValues.get(name).append(delimiter)
                                        .append(valueBuffer.toString());
                            } else {
                                pendingNestedValues.put(name,
                                        new StringBuilder(valueBuffer.toString()));
                            }
                        } else if (inRepeat) {
                            if (newArrElem && (pushMode == PUSH_DELIMITED)) {
                                // Skip the array element in delimited mode
                            } else if (pendingRepeatValues.containsKey(name)) {
                                // Duplicate fields are accumulated into a delimited list
                                pendingRepeatValues.get(name).append(delimiter)
                                        .append(valueBuffer.toString());
                            } else {
                                pendingRepeatValues.put(name,
                                        new StringBuilder(valueBuffer.toString()));
                            }
                        } else {
                            if (newArrElem && (pushMode == PUSH_DELIMITED)) {
                                // Skip the array element in delimited mode
                            } else if (pendingValues.containsKey(name)) {
                                // Duplicate fields are accumulated into a delimited list
                                pendingValues.get(name).append(delimiter)
                                        .append(valueBuffer.toString());
                            } else {
                                pendingValues.put(name,
                                        new StringBuilder(valueBuffer.toString()));
                            }
                        }
                    }
                } else if (newArrElem
                        && mappings.containsKey(lookupPath + "["
                        + parser.getIndexStack().get(curLevel) + "]")) {
                    // ARRAY INDEX MAPPING --> NAMES
                    //   nested arrays inside of arrays are handled here
                    colName = lookupMapped(lookupPath + "["
                            + parser.getIndexStack().get(curLevel) + "]",
                            token, newArrElem);
                } else if (newArrElem
                        && mappings.containsKey(fullMapName + "["
                        + parser.getIndexStack().get(curLevel) + "]")) {
                    // ARRAY INDEX MAPPING --> NAMES
                    //   nested arrays inside of arrays are handled here
                    colName = lookupMapped(fullMapName + "["
                            + parser.getIndexStack().get(curLevel) + "]",
                            token, newArrElem);
                } else if (inNested && mappings.containsKey(fullMapName)) {
                    // NESTED MATCH BEFORE THE USE INDEX KEYS CHECK
                    colName = (String) mappings.get(fullMapName);
                } else if (inRepeat && (! StringUtils.isEmpty(wildcardMatch))
                        && mappings.containsKey(indexedPath.toString())) {
                    // INDEX WILDCARD
                    colName = lookupMapped(indexedPath.toString(), token, newArrElem);
                } else if (useIndexKeys && inRepeat && !inTable) {
                    // USE INDEX IN KEY
                    colName = currentKeyName();

                    // Now strip the ending array index suffix for array elems
                    if (! elementName.equals("[")) {
                        // The key built from the path ends in the element's index. For index 2 and
                        // separator _, "tags_2" becomes "tags", so all elements share one column.
                        // Index 0 adds no suffix, so nothing is stripped.
                        int index = ((Integer) parser.getIndexStack().get(curLevel - 1)).intValue();
                        if (index > 0) {
                            indexSuffix.setLength(0);
                            indexSuffix.append(indexSeparator).append(index);
                            colName = colName.substring(0, colName.length()
                                    - indexSuffix.length());
                        }
                    }
                } // end of no explicit mapping

                // FIELD SAVE TO MAP
                if (inTable) {
                    flushTable(token, newArrElem);
                } else if (! StringUtils.isEmpty(colName)) {
                    if (pushMode == PUSH_DELIMITED) {
                        // Empty tokens are array elements, whose values are pushed as one joined
                        // value when the array ends. A null repeated for the same key at the same
                        // depth is also pushed only once.
                        if (StringUtils.isEmpty(token) || (valueIsNull
                                && (previousDepth == curLevel)
                                && (previousName.equals(token)))) {
                            // SKIP empty tokens and repeated null values
                        } else {
                            if (valueIsNull) {
                                addValue(colName, null);
                            } else {
                                addValue(colName, valueBuffer.toString());
                            }

                            if (emitRepeatOrder) {
                                addValue("json:repeatElementOrder", colName);
                            }
                        }
                    } else {
                        // In indexed mode each array element gets its own column, e.g. element 1
                        // of "tags" goes to "tags_1".
                        if (newArrElem && (pushMode == PUSH_INDEXED)) {
                            // Push with array indices added
                            colName = colName + indexSeparator
                                    + parser.getIndexStack().get(curLevel);
                        }

                        // The same key ending twice in a row at the same depth is pushed once.
                        // Array elements, and a key right after its own nested structure ended,
                        // are always pushed.
                        if (newArrElem || (previousDepth != curLevel)
                                || (! previousName.equals(token))
                                || elementName.equals(previousToken)) {
                            if (valueIsNull) {
                                addValue(colName, null);
                            } else {
                                addValue(colName, valueBuffer.toString());
                            }

                            if (emitRepeatOrder) {
                                addValue("json:repeatElementOrder", colName);
                            }
                        }
                    }
                }

                // Check for the end of a repeating element
                if (elementName.equals(token)) {
                    if (handleRepeatEnd(token)) {
                        // We are in a new record
                        valueIsNull = true;
                    }
                }
            } catch (Exception e) {
                // Note errors to return when requested
                error = e;
            }

            // Clear the value unless an array element ended in
            // delimited mode outside of a table
            if ((! token.equals("")) || inTable
                    || (pushMode == PUSH_NONE)) {
                valueBuffer.setLength(0);
                valueIsNull = true;
            }

            // An array element does not pop the path, and previousName becomes the token that
            // holds the array.
            if (! newArrElem) {
                // Pop off a level (which has to be the one *token* had)
                popPath();

                // Keep the last token, for array matching (e.g. role:X, role:Y)
                previousName = elementName;
                previousDepth = curLevel;
            } else {
                // Just start the final token again
                previousName = curLevel > 0
                    ? (String) parser.getTokenStack().get(curLevel - 1) : "";
                previousDepth = curLevel - 1;
            }
            previousToken = token;
            return;
        }

        // Decrement our count
        if (inRepeat) {
            // This mirrors the increments in handleStart. There, "{" inside an array never added
            // to repeatCount, so its "}" must not subtract.
            if ((fullPath.length() >= repeatPath.length())
                    && ((! token.equals("}"))
                    || (! isInArray(curLevel)))) {
                repeatCount--;
            }
        } else {
            repeatCount = -1;
        }

        previousName = curLevel > 0 ? (String) parser.getTokenStack().get(curLevel - 1) : "";
        previousToken = token;
        previousDepth = curLevel - 1;
        if (token.equals("]")) {
            // previousIndex holds the index at which an array ended, for the duplicate check in
            // flushTable. It is -1 after any other end.
            previousIndex = ((Integer) parser.getIndexStack().get(curLevel)).intValue();
        } else {
            previousIndex = -1;
        }
    }

    /**
     * Helper method to lookup the mapped name and update our array
     * buffer when outside of a repeating element.
     */
    private String lookupMapped(String lookupPath, String token, boolean newArrElem) {
        String colName = "";

        // The same key ending twice in a row returns "", so the caller adds nothing.
        if ((previousName.equals(token))) {
            // Skip double values
        } else {
            colName = (String) mappings.get(lookupPath);

            if (! inRepeat) {
                // Outside of a repeat, collect the values
                if (! arrayValues.containsKey(colName)) {
                    arrayValues.put(colName, new Vector<String>());
                } else if (newArrElem && (pushMode == PUSH_DELIMITED)) {
                    // Clear the previous element
                    arrayValues.get(colName).clear();
                }
                arrayValues.get(colName).add(valueBuffer.toString());
                colName = null;
            } // end of handling scalar arrays
        }
        return colName;
    }

    /**
     * Helper method to see if the given level is an array.
     */
    private boolean isInArray(int level) {
        if (level < 1) {
            // Depth 0 cannot be in an array
            return false;
        } else if (((String) parser.getTokenStack().get(level - 1)).equals("[")) {
            return true;
        }
        return false;
    }

    /**
     * Helper method to see if the grandparent of a given level is an array.
     */
    private boolean isParentArray(int level) {
        if (level < 2) {
            // Depth 0 or 1 (just need a grandparent)
            return false;
        } else if (((String) parser.getTokenStack().get(level - 2)).equals("[")) {
            return true;
        }
        return false;
    }

    /**
     * Internal method to add a value to the current item, and clear the
     * value buffer.
     */
    private void addValue(String colName, String value) throws SqlException {
        Record targetItem = rootItem;
        if (inNested) {
            targetItem = nestedItem;
        }

        // Outside document mode, names are first converted to column names. A name without a colon
        // gets the prefix, e.g. prefix ns turns title into ns:title, while json:repeatElementOrder
        // is left as it is.
        if (!isDocumentMode()) {
            colName = StringUtils.toColumnName(colName);
        }
        if ((StringUtils.isEmpty(namespacePrefix))
                || (colName.contains(":"))) {
            // We have NO namespace prefix, or one is already there
            if (emitEmptyParents) {
                // Pad for missing values before this one
                padEmptyKeys(targetItem, colName);
            }
            targetItem.add(colName, value);
        } else {
            // Namespace prefix is set, and this name does NOT have one
            if (emitEmptyParents) {
                // Pad for missing values before this one
                padEmptyKeys(targetItem, namespacePrefix + ":" + colName);
            }
            targetItem.add(namespacePrefix + ":" + colName, value);
        }

        // The buffer is cleared here, so callers must read valueBuffer before this call, as they
        // do when passing its text.
        valueBuffer.setLength(0);
        valueIsNull = true;
    }

    /**
     * This is called if emitEmptyParents is set.  When the value belongs to
     * an object in an array, the key is padded with empty values up to the
     * index of that object.
     */
    private void padEmptyKeys(Record targetItem, String colName) throws SqlException {
        // A value directly under the repeat or nested element is not in an array of objects, so it
        // is not padded.
        if (inNested) {
            if (currentPath.toString().equals(nestedRepeatPath + "/"
                    + colName.substring(colName.indexOf(indexSeparator) + 1))) {
                return;
            }
        } else if (currentPath.toString().equals(repeatPath + "/" + colName)) {
            return;
        }

        // colPos is the container of the current value; padding applies only when that container
        // is an object inside an array.
        int colPos = parser.getTokenStack().size() - 2;
        if (((String) parser.getTokenStack().get(colPos)).equals("{")
                && isInArray(colPos)) {
            int index = ((Integer) parser.getIndexStack().get(colPos - 1)).intValue();

            // Pad the key up to the index of the current object
            int count = 0;
            if (isDocumentMode()) {
                count = targetItem.valueCount(targetItem.get(colName));
            } else {
                count = targetItem.fieldCount(colName);
            }
            // Worked example: a key that already has 1 value and belongs to the object at index 3
            // gets 2 blank values first, so its value lands at position 3. Document mode pads with
            // null, other modes with "".
            for (int i = count; i < index; i++) {
                if (isDocumentMode()) {
                    targetItem.add(colName, null);
                } else {
                    targetItem.add(colName, "");
                }
            }
        }
    }

    /**
     * Check whether we have a repeat end, and if so, store the pending
     * values and start a new record.
     * @return True if a repeating or nested repeating element ended.
     */
    private boolean handleRepeatEnd(String token) throws SqlException {
        // Check if we have a repeat end
        String fullMapName = fullPath.toString();
        if (fullMapName.equals(repeatPath)) {
            if (isDocumentMode()) {
                pendingRepeatValues = ItemFactory.groupValues(pendingRepeatValues);
            }

            // In document mode pending values are grouped first. Each pending column then goes
            // into the record that is ending.
            Enumeration keys = pendingRepeatValues.keys();
            while (keys.hasMoreElements()) {
                String colName = (String) keys.nextElement();
                addValue(colName, pendingRepeatValues.get(colName).toString());
            }
            pendingRepeatValues.clear();

            // Only leave the repeat when the token ends its path
            if (currentPath.toString().endsWith(token) && (!StringUtils.isEmpty(token))) {
                // The repeat is left only when the token ends its path. Each element of a
                // repeating array can then close its own record while the array goes on.
                inRepeat = false;
            }

            if (pendingItems.size() > 0) {
                if (emitRepeatName) {
                    rootItem.set("json:repeatElementName", repeatName);
                }

                // Combine the root item with each pending nested item
                for (Record pendingItem : pendingItems) {
                    // Each pending nested record is joined with the fields of the root record,
                    // giving one output record per nested record.
                    Record aritem = ItemFactory.copyItem(context, rootItem, isDocumentMode());
                    StringUtils.copyFields(rootItem, aritem, false);
                    StringUtils.copyFields(pendingItem, aritem, false);
                    items.add(aritem);
                }
                pendingItems = new ArrayList<Record>();
            } else if (((inRepeat) || (ItemFactory.hasContent(rootItem, isDocumentMode())))
                    && ((StringUtils.isEmpty(wildcardMatch))
                    || (!(repeatPath + "/*").equals(wildcardMatch)))) {
                if (emitRepeatName) {
                    rootItem.set("json:repeatElementName", repeatName);
                }

                items.add(rootItem);
            }

            // A full batch is released as soon as it reaches batchSize, without waiting for the
            // end of the input.
            if ((batchSize > 0)
                    && (items.size() >= batchSize)) {
                flushBatch();
            }

            // Start a new record
            if (items.size() > 0) {
                // The next record is copied from the first record of the current list when one
                // exists, otherwise from the record just finished.
                rootItem = ItemFactory.copyItem(context, items.get(0),
                        isDocumentMode());
            } else {
                rootItem = ItemFactory.copyItem(context, rootItem, isDocumentMode());
            }

            return true;
        } else if (fullMapName.equals(nestedRepeatPath)) {
            if (isDocumentMode()) {
                pendingNestedValues = ItemFactory.groupValues(pendingNestedValues);
            }

            Enumeration keys = pendingNestedValues.keys();
            while (keys.hasMoreElements()) {
                String colName = (String) keys.nextElement();
                addValue(colName, pendingNestedValues.get(colName).toString());
            }
            pendingNestedValues.clear();

            // The nested mode ends only when the token ends the nested path. Each element of a
            // nested array closes a record and stays nested.
            if (fullMapName.endsWith(token)) {
                inNested = false;
                nestedRepeatPath = "";
            } // end of exiting the nested mode (ended)

            // We now have separate nested and main records
            if ((inNested)
                || (ItemFactory.hasContent(nestedItem, isDocumentMode()))) {
                // A finished nested record is queued rather than emitted. It is joined with its
                // parent record when the enclosing repeat ends.
                pendingItems.add(nestedItem);
                nestedItem = ItemFactory.copyItem(context, nestedItem, isDocumentMode());
            }

            // The nested records are joined when the top-level
            // repeat ends
            return true;
        }

        return false;
    }

    /**
     * Internal method to add the current value to the table contents,
     * and store the table when it ends.
     * @param token The end token being processed, or null.
     * @param lastEmpty If true, the token started an array element.
     * @throws SqlException
     */
    private void flushTable(String token, boolean lastEmpty) throws SqlException {
        int curLevel = parser.getTokenStack().size() - 1;
        // A value is written unless the same key ends again at the same depth after an array
        // ended. previousIndex is -1 unless the last end event was "]".
        if ((token != null)
                && ((previousDepth != curLevel)
                || (!previousName.equals(token))
                || (previousIndex < 0))) {
            // Build the path of the value inside the table
            tablePath.setLength(0);
            // The table path runs from the table start to the current level. "{" is skipped,
            // arrays become /Row (except a final array not inside another array), and empty keys
            // become ~empty~. For key a, array element 2 and key b, with no other indices, the
            // path is /a/Row[2]/b.
            for (int i = tableStartLevel; i <= curLevel; i++) {
                // Skip {
                if (((String) parser.getTokenStack().get(i)).equals("{")) {
                    continue;
                } else if (((String) parser.getTokenStack().get(i)).equals("[")) {
                    // Arrays become Row elements, except a last one
                    // that is not inside another array
                    if ((i != curLevel) || "[".equals((((String) parser.getTokenStack().get(i - 1))))) {
                        tablePath.append("/Row");
                    }
                } else {
                    tablePath.append("/");

                    if (StringUtils.isEmpty((String) parser.getTokenStack().get(i))) {
                        tablePath.append("~empty~");
                    } else {
                        tablePath.append((String) parser.getTokenStack().get(i));
                    }
                }

                // Add the index suffix
                if (((Integer) parser.getIndexStack().get(i)).intValue() > 0) {
                    tablePath.append("[")
                            .append(parser.getIndexStack().get(i)).append("]");
                }
            }
            if (format.equals(TYPE_XML)) {
                xmlBuilder.add(tablePath.toString(), valueBuffer.toString());
            } else if (format.equals(TYPE_JSON)) {
                // An array element gets a [0] suffix unless the path already ends in an index, so
                // the builder treats the value as part of an array.
                if (lastEmpty) {
                    // Append [0] if the path doesn't already end in ]
                    if (! tablePath.toString().endsWith("]")) {
                        tablePath.append("[0]");
                    }
                    jsonBuilder.add(tablePath.toString(), valueBuffer.toString());
                } else if ((previousToken.equals("]"))
                        && previousName.equals(token)) {
                    // Arrays of arrays
                    jsonBuilder.add(tablePath.toString() + "[0]",
                            valueIsNull ? null : valueBuffer.toString());
                } else if ((previousToken.equals("}"))
                        && previousName.equals(token)) {
                    jsonBuilder.add(tablePath.toString(),
                            valueIsNull ? null : valueBuffer.toString());
                } else {
                    jsonBuilder.add(tablePath.toString(), valueBuffer.toString());
                }
            }
        }

        // Deal with TABLE END
        String fullMapName = fullPath.toString();
        String indexedName = indexedPath.toString();
        // The table ends when the end event reaches its registered path, and the builder's text
        // becomes one value under the row name. An array element never ends it.
        if (inRepeat && (! lastEmpty) && (rowNames.containsKey(fullMapName)
                || rowNames.containsKey(indexedName))) {
            if (format.equals(TYPE_XML)) {
                if (rowNames.containsKey(fullMapName)) {
                    addValue((String) rowNames.get(fullMapName), xmlBuilder.toString());
                } else {
                    addValue((String) rowNames.get(indexedName), xmlBuilder.toString());
                }
            } else if (format.equals(TYPE_JSON)) {
                if (rowNames.containsKey(fullMapName)) {
                    addValue((String) rowNames.get(fullMapName), jsonBuilder.toString());
                } else {
                    addValue((String) rowNames.get(indexedName), jsonBuilder.toString());
                }
            }

            // We're done with this table
            inTable = false;
        }
    }

    /**
     * Internal method for popping off the current element values from the
     * paths.
     */
    private void popPath() {
        // Pops currentPath, fullPath and indexedPath together, so every push in handleStart must
        // add an entry to all three length stacks or they drift apart. An entry whose path did not
        // grow, like fullPath for a single value inside an array, pops back to the same length.
        int lastLength = ((Integer) pathLengths.get(pathLengths.size() - 1)).intValue();
        currentPath.setLength(lastLength);
        pathLengths.remove(pathLengths.size() - 1);

        lastLength = ((Integer) fullPathLengths.get(fullPathLengths.size() - 1)).intValue();
        fullPath.setLength(lastLength);
        fullPathLengths.remove(fullPathLengths.size() - 1);

        lastLength = ((Integer) indexedPathLengths.get(indexedPathLengths.size() - 1)).intValue();
        indexedPath.setLength(lastLength);
        indexedPathLengths.remove(indexedPathLengths.size() - 1);
    }

    /**
     * Internal method for building the current key name from the part of
     * the path below the repeating element.  Slashes and opening brackets
     * become the index separator, closing brackets are dropped.
     * @return The key name.
     */
    private String currentKeyName() {
        String colName = "/";
        if (inNested) {
            // Inside a nested element the key is the part of fullPath after repeatPath, not after
            // nestedRepeatPath.
            if (nestedRepeatPath.length() > fullPath.length()) {
                colName = "/";
            } else {
                colName = fullPath.substring(repeatPath.length() + 1);
            }
        } else if (inRepeat) {
            // Worked example: repeatPath /json/store/book and currentPath
            // /json/store/book/author/name give the slice book/author/name. Dropping the first
            // segment leaves author/name, which becomes author_name with separator _.
            String currentStr = currentPath.toString();
            int rootSlash = repeatPath.lastIndexOf('/');
            int colSlash = currentStr.lastIndexOf('/');
            if (colSlash <= rootSlash) {
                // We popped back to the level, or have no
                // element of a list below the repeat path
                colName = "/";
            } else if (colSlash == currentStr.length() - 1) {
                colName = "/";
            } else {
                // The slice from the repeating element onward
                colName = currentStr.substring(rootSlash + 1);

                // Drop the first segment after the repeat element
                colName = colName.substring(colName.indexOf('/') + 1);

                // Remove the leading chain of [0][1]...[n], if set
                if ((stripBrackets) && (colName.indexOf('[') == 0)) {
                    // Each leading index and the slash after it are removed in turn, e.g.
                    // [1]/[2]/x becomes x.
                    while (colName.indexOf('[') == 0) {
                        colName = colName.substring(colName.indexOf(']') + 1);

                        // Strip leading slash, if any
                        if (colName.indexOf('/') == 0) {
                            colName = colName.substring(1);
                        }
                    }
                }
            }
        }

        char[] chars = new char[colName.length()];
        int pos = 0;
        for (int i = 0; i < colName.length(); i++) {
            char c = colName.charAt(i);
            // A slash right after a backslash is copied as a plain character rather than turned
            // into a separator. The check reads the last character written to chars.
            if (((c == '/') && ((pos == 0) || (chars[pos - 1] != '\\')))
                || (c == '[')) {
                chars[pos] = indexSeparator;
                pos++;
            } else if (c == ']') {
                // skip it completely
            } else {
                chars[pos] = c;
                pos++;
            }
        }
        // A path of just "/" comes out as the separator alone, e.g. "_". The recordAttributes
        // check in handleStart skips that key.
        colName = new String(chars, 0, pos);
        return colName;
    }

    /**
     * Helper method to strip quotes from a value string, stripping
     * only the first and last character but no others.
     * @return The string without initial and ending quotes.
     */
    public String stripQuotes(String value) {
        // Expects at least one character. Only one pair of outer quotes is removed, e.g. "ab" in
        // quotes gives ab, while a value with only a leading quote is returned unchanged.
        if ((value.charAt(0) == '\"')
                && (value.charAt(value.length() - 1) == '\"')) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Helper method to throw an error that is pending.
     */
    private void checkError() throws SqlException {
        // error is never cleared, so every later call throws the same error. A non-SqlException is
        // wrapped with its stack trace as text.
        if (error != null) {
            // Pass it along
            if (error instanceof SqlException) {
                throw (SqlException) error;
            }
            throw new SqlException(
                "JSON parsing error.", StringUtils.getStackTrace(error));
        }
    }

    /**
     * Method to flush the current batch of records, either to the
     * context or to the callback.
     */
    private void flushBatch() throws SqlException {
        // Records go to the callback as a batch only when a callback and a positive batchSize are
        // both set. Otherwise each record is copied into the context's output item.
        boolean useCallback = ((callback != null) && (batchSize > 0));

        // We group before pushing, else multiple copies of the same
        // row will be pushed.
        if (groupRows && isDocumentMode()) {
            if (items.size() > 0) {
                StringUtils.prepareNames(items.get(0).getFieldNames());
            }
            arrayValues = ItemFactory.groupArrayValues(arrayValues);

            pendingValues = ItemFactory.groupValues(pendingValues);
        }

        // Now push them in, as we can load each
        for (int i = 0; i < items.size(); i++) {
            Record targetItem = context.getOutputItem();

            // If we have no callback, we need to transfer the fields
            if (! useCallback) {
                if (isDocumentMode()) {
                    targetItem.setDocumentMode(true);
                }
                targetItem.clearFields("*");
                targetItem.copyFrom(items.get(i));
            }

            // Values gathered outside repeats, through arrayValues and pendingValues, are added to
            // every record.
            Enumeration keys = arrayValues.keys();
            while (keys.hasMoreElements()) {
                String column = (String) keys.nextElement();
                Vector<String> values = (Vector<String>) arrayValues.get(column);
                for (String value : values) {
                    if (useCallback) {
                        items.get(i).add(column, value);
                    } else {
                        targetItem.add(column, value);
                    }
                }
            }

            Enumeration enums = pendingValues.keys();
            while (enums.hasMoreElements()) {
                String name = (String) enums.nextElement();
                if (useCallback) {
                    items.get(i).add(name, pendingValues.get(name).toString());
                } else {
                    targetItem.add(name, pendingValues.get(name).toString());
                }
            }

            // With no callback each record is pushed through the context. With a callback but no
            // batch, each record is passed to handleRow.
            if (callback == null) {
                context.pushItem();
            } else if (! useCallback) {
                // Each record goes directly to the callback
                callback.handleRow(context);
            }
        } // end of iterating items

        // Release the whole batch to the callback
        if (useCallback) {
            callback.setDataItems(items);
        }

        // Now clear the list in case another batch comes along
        if (batchSize > 0) {
            // Without batching the list is kept, so collectItems and getItems still see every
            // record.
            items.clear();
        }
    }

    /**
     * Method to return the list of items created during the parsing.
     */
    public ArrayList<Record> collectItems() throws SqlException {
        // Put the finished item into the list
        checkError();
        if (ItemFactory.hasContent(rootItem, isDocumentMode())) {
            items.add(rootItem);
        }

        // We group before pushing, else multiple copies of the same
        // row will be pushed.
        if (groupRows && isDocumentMode() && (items.size() > 0)) {
            StringUtils.prepareNames(items.get(0).getFieldNames());

            // Grouping runs only when there is at least one record, and it replaces both maps
            // before they are copied into the records.
            arrayValues = ItemFactory.groupArrayValues(arrayValues);

            pendingValues = ItemFactory.groupValues(pendingValues);
        }

        // Now add the collected values to each item
        for (int i = 0; i < items.size(); i++) {
            Enumeration keys = arrayValues.keys();
            while (keys.hasMoreElements()) {
                String column = (String) keys.nextElement();
                Vector<String> values = (Vector<String>) arrayValues.get(column);
                for (String value : values) {
                    items.get(i).add(column, value);
                }
            }

            Enumeration enums = pendingValues.keys();
            while (enums.hasMoreElements()) {
                String name = (String) enums.nextElement();
                items.get(i).add(name, pendingValues.get(name).toString());
            }
        }

        return items;
    }

    /**
     * Method to return the list of items created during the parsing.
     */
    public ArrayList<Record> getItems() throws SqlException {
        return items;
    }

    /**
     * Method to return the hashtable of recorded key names, if
     * recordAttributes is set.
     * @return The hashtable of key names, with Boolean values for
     * if the key was observed in a repeating element.
     */
    public Hashtable<String,Boolean> getAttributeFlags() throws SqlException {
        return attributeFlags;
    }

    /**
     * Get any arrays that had their values plucked into a flat array,
     * rather than handled as a regular column.
     */
    public Hashtable<String,Vector<String>> getArrayValues() {
        return arrayValues;
    }

    /**
     * Parser callback; not used.
     */
    public void onText(String value) {}

    /**
     * Parser callback; not used.
     */
    public void onNamedIndexedValue(String nameStr, int index,
            String value) {}

    /**
     * Parser callback; not used.
     */
    public void onIndexedValue(int index, String value) {}

    /**
     * Parser callback; not used.
     */
    public void onIntegerKey(int key, String value) {}

    /**
     * Parser callback; not used.
     */
    public void onIntegerValue(int ikey, String value) {}

    /**
     * Parser callback; not used.
     */
    public void onKeyValue(String skey, String value) {}

    /**
     * Parser callback; not used.
     */
    public void onStringIndexedValue(String keyStr, int key, String value) {}

    /**
     * Parser callback; not used.
     */
    public void onBooleanArray(String xpath, boolean[] boolArray) {}

    /**
     * Parser callback; not used.
     */
    public void onFullEntry(String parentPath, String key,
            String value, String nameSpace, String attributes,
            boolean valueType) {}

}
