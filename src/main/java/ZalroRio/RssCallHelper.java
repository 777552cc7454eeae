/*
 * Lets script code drive an RssContext: the constructors wrap the context's primary, input and
 * output rows in RowWrapper objects, and each method reads, writes or forwards those rows. The
 * call methods check that an operation name or item reference is given and that record arguments
 * are RowWrapper instances, then hand the raw rows to context.call or callAsync. Parameter setters
 * write into the primary item; runOperation stores that row in the session and then removes
 * parameters. Query methods build a QueryRequest named from the top of the context call stack and
 * split its results between the output item and a returned array. Several methods do nothing but
 * throw CacheException.
 */
package ZalroRio;

import java.util.Vector;

/**
 * This is an internal implementation class that can be used by a scripting language
 * to access the platform functionality.
 */
public class RssCallHelper implements ConnectionContext
{
	// connection context members
	private ResultStore session = null;
	/**
	 * Context whose rows, session, call stack and options every method below reads or calls into.
	 */
	private RssContext context = null;
	/**
	 * Read by the getStringValue and getIntValue accessors; unlike the primary and output wrappers
	 * it is never marked temporary.
	 */
	private RowWrapper inputItem = null;
	/**
	 * Receives the first query result row and is the row that pushItem pushes onto the context.
	 */
	private RowWrapper outputItem = null;
	/**
	 * Target of every parameter setter and the row that runOperation stores in the session.
	 */
	private RowWrapper primaryItem = null;

	/**
	 * Shared by every call method when neither an operation name nor an item reference is
	 * supplied.
	 */
	private final static String missingOperationMessage =
								"The operation must be specified.";

	/**
	 * Each wrapper stays null when the context returns no row of that kind, so methods that use
	 * that wrapper need a context that supplies the row.
	 */
	public RssCallHelper(RssContext context)
	{
		this.context = context;

		RowData row = context.getPrimaryRow();
		if(row != null)
		{
			primaryItem = new RowWrapper(row);
			primaryItem.setTemporary(true);
		}

		row = context.getInputRow();
		if(row != null)
		{
			inputItem = new RowWrapper(row);
		}

		row = context.getOutputRow();
		if(row != null)
		{
			outputItem = new RowWrapper(row);
			outputItem.setTemporary(true);
		}

		session = context.getSession();
	}

	/**
	 * primaryItem and outputItem must be non-null because setTemporary is called on both;
	 * inputItem and session are stored as given.
	 */
	public RssCallHelper(
				RssContext  context,
				RowWrapper  inputItem,
				RowWrapper  primaryItem,
				RowWrapper  outputItem,
				ResultStore session)
	{
		this.context = context;
		this.primaryItem = primaryItem;
		this.primaryItem.setTemporary(true);
		this.inputItem = inputItem;
		this.outputItem = outputItem;
		this.outputItem.setTemporary(true);
		this.session = session;
	}

	public void setParameter2(String name, String value) throws CacheException
	{
		primaryItem.putValue(name, value);
	}

	public void callOperation(String operation) throws CacheException
	{
		if(operation == null)
		{
			throw new CacheException("rsb:call",
						missingOperationMessage);
		}

		// The four nulls mean no input row, no callback and neither of the two output rows.
		context.call(operation, null, null, null, null);
	}

	public void callOperation(ItemReference item) throws CacheException
	{
		if(item == null)
		{
			throw new CacheException("rsb:call",
						missingOperationMessage);
		}

		context.call(item, null, null, null, null);
	}

	public void callOperationAsync(String operation)
				throws CacheException
	{
		callOperationAsync(operation, null);
	}

	public void callOperation(ItemReference item, Record in)
				throws CacheException
	{
		callOperation(null, item, in);
	}

	public void callOperation(String operation, Record in)
				throws CacheException
	{
		callOperation(operation, (ItemReference)null, in);
	}

	/**
	 * When both an operation name and an item reference are given, the name wins and the item is
	 * ignored.
	 */
	public void callOperation(String operation, ItemReference item, Record in)
				throws CacheException
	{
		RowWrapper inWrapper = null;

		if(operation == null && item == null)
		{
			throw new CacheException("rsb:call",
						missingOperationMessage);
		}

		// A missing input becomes a fresh empty row, so the context always receives a non-null
		// input row.
		if(in == null)
		{
			in = new RowWrapper(new RowData());
		}

		// Only a RowWrapper can give up its underlying row through getRow, so any other Record is
		// rejected.
		if(in instanceof RowWrapper)
		{
			inWrapper = (RowWrapper)in;
		}
		else
		{
			throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
		}

		if(operation != null)
		{
			context.call(operation, inWrapper.getRow(), null, null, null);
		}
		else
		{
			context.call(item, inWrapper.getRow(), null, null, null);
		}
	}

	/**
	 * Unlike the synchronous calls, a null input is passed on as a null row instead of an empty
	 * one, and only an operation name is accepted.
	 */
	public void callOperationAsync(String operation, Record in)
				throws CacheException
	{
		if(operation == null)
		{
			throw new CacheException("rsb:callasync",
						missingOperationMessage);
		}

		RowData inRow = null;
		if(in != null)
		{
			inRow = ((RowWrapper)in).getRow();
		}

		context.callAsync(operation, inRow);
	}

	public void callOperationWithCallback(String operation, Record in,
				RssCallback callback)
				throws CacheException
	{
		callOperationWithCallback(operation, null, in, callback);
	}
	
	public void callOperationWithCallback(ItemReference item, Record in,
				RssCallback callback)
				throws CacheException
	{
		callOperationWithCallback(null, item, in, callback);
	}

	/**
	 * Same checks and defaults as the synchronous call, with the callback wrapped in a
	 * CallbackAdapter before being passed as the third argument.
	 */
	public void callOperationWithCallback(String operation, ItemReference item, Record in,
				RssCallback callback)
				throws CacheException
	{
		RowWrapper inWrapper = null;
		CallbackAdapter callbackAdapter = null;

		if(operation == null && item == null)
		{
			throw new CacheException("rsb:call",
						missingOperationMessage);
		}

		if(in == null)
		{
			in = new RowWrapper(new RowData());
		}

		if(in instanceof RowWrapper)
		{
			inWrapper = (RowWrapper)in;
		}
		else
		{
			throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
		}

		callbackAdapter = new CallbackAdapter(callback);

		if(operation != null)
		{
			context.call(operation, inWrapper.getRow(),
										callbackAdapter, null, null);
		}
		else
		{
			context.call(item, inWrapper.getRow(),
										callbackAdapter, null, null);
		}
	}

	public void unsupportedCallback(String operation, Record in,
				RssCallback callback)
				throws CacheException
	{
		throw new CacheException("", "Not implemented.");
	}

	public void callOperationWithOutput(String operation, Record in,
				RssCallback callback, Record out)
				throws CacheException
	{
		callOperationWithOutput(operation, null, in, callback, out);
	}

	public void callOperationWithOutput(ItemReference item, Record in,
				RssCallback callback, Record out)
				throws CacheException
	{
		callOperationWithOutput(null, item, in, callback, out);
	}

	/**
	 * The output record is passed as the fourth argument of context.call; the fifth stays null.
	 */
	public void callOperationWithOutput(String operation, ItemReference item, Record in,
				RssCallback callback, Record out)
				throws CacheException
	{
		RowWrapper inWrapper = null;
		RowWrapper outWrapper = null;
		CallbackAdapter callbackAdapter = null;

		if(operation == null && item == null)
		{
			throw new CacheException("rsb:call",
						missingOperationMessage);
		}

		if(in == null)
		{
			in = new RowWrapper(new RowData());
		}

		// A default output row is created temporary, like the one from createEmptyItem, so it
		// passes the isFree check below.
		if(out == null)
		{
			out = new RowWrapper(new RowData());
			((RowWrapper)out).setTemporary(true);
		}

		if(in instanceof RowWrapper)
		{
			inWrapper = (RowWrapper)in;
		}
		else
		{
			throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
		}

		if(out instanceof RowWrapper)
		{
			outWrapper = (RowWrapper)out;
			// A supplied output record must report isFree, otherwise the call is refused before
			// anything reaches the context.
			if(!outWrapper.isFree())
			{
				throw new CacheException("rsb:call", "Input item cannot be used as an output item for another operation.");
			}
			else
			{
				callbackAdapter = new CallbackAdapter(callback);
				if(operation != null)
				{
					context.call(operation, inWrapper.getRow(),
										callbackAdapter, outWrapper.getRow(), null);
				}
				else
				{
					context.call(item, inWrapper.getRow(),
										callbackAdapter, outWrapper.getRow(), null);
				}
			}
		}
		else
		{
			throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
		}
	}

	public void unsupportedCallback(String operation, Record in,
				RssCallback callback, Record out)
				throws CacheException
	{
		throw new CacheException("", "Not implemented.");
	}

	public void callOperationWithOutputs(String operation, Record in,
				RssCallback callback, Record primary, Record out)
				throws CacheException
	{
		callOperationWithOutputs(operation, null, in, callback, primary, out);
	}

	public void callOperationWithOutputs(ItemReference item, Record in,
				RssCallback callback, Record primary, Record out)
				throws CacheException
	{
		callOperationWithOutputs(null, item, in, callback, primary, out);
	}

	/**
	 * The primary record goes in the fourth argument and the output record in the fifth; both must
	 * be free before the call is made.
	 */
	public void callOperationWithOutputs(String operation, ItemReference item, Record in,
				RssCallback callback, Record primary, Record out)
				throws CacheException
	{
		RowWrapper inWrapper = null;
		RowWrapper outWrapper = null;
		RowWrapper primaryWrapper = null;
		CallbackAdapter callbackAdapter = null;

		if(operation == null && item == null)
		{
			throw new CacheException("rsb:call",
						missingOperationMessage);
		}

		if(in == null)
		{
			in = new RowWrapper(new RowData());
		}

		// Missing primary and output records are replaced by temporary empty rows, as in
		// callOperationWithOutput.
		if(primary == null)
		{
			primary = new RowWrapper(new RowData());
			((RowWrapper)primary).setTemporary(true);
		}

		if(out == null)
		{
			out = new RowWrapper(new RowData());
			((RowWrapper)out).setTemporary(true);
		}

		if(in instanceof RowWrapper)
		{
			inWrapper = (RowWrapper)in;
		}
		else
		{
			throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
		}

		if(primary instanceof RowWrapper)
		{
			primaryWrapper = (RowWrapper)primary;
			if(out instanceof RowWrapper)
			{
				outWrapper = (RowWrapper)out;
				// The primary record is checked first, so when both are busy the error refers to
				// the primary one.
				if(!primaryWrapper.isFree())
				{
					throw new CacheException("rsb:call", "Input item cannot be used as an output item for another operation.");
				}
				else if(!outWrapper.isFree())
				{
					throw new CacheException("rsb:call", "Input item cannot be used as an output item for another operation.");
				}
				else
				{
					callbackAdapter = new CallbackAdapter(callback);
					if(operation != null)
					{
						context.call(operation, inWrapper.getRow(),
										callbackAdapter, primaryWrapper.getRow(), outWrapper.getRow());
					}
					else
					{
						context.call(item, inWrapper.getRow(),
										callbackAdapter, primaryWrapper.getRow(), outWrapper.getRow());
					}
				}
			}
			else
			{
				throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
			}
		}
		else
		{
			throw new CacheException("rsb:call", "The input item used with the call is not a valid Quillon item.");
		}
	}

	public void unsupportedCallback(String operation, Record in,
				RssCallback callback, Record primary, Record out)
				throws CacheException
	{
		throw new CacheException("", "Not implemented.");
	}

	public void removeParameter(String name) throws CacheException
	{
		primaryItem.removeValue(name);
	}

	/**
	 * Marked temporary like the defaults the call methods create, so it can be passed as an output
	 * record.
	 */
	public Record createEmptyItem()
	{
		RowWrapper value = new RowWrapper(new RowData());
		value.setTemporary(true);
		return value;
	}

	/**
	 * Returns an empty temporary item when records is null; null entries in the array are skipped.
	 */
	public Record createItemFromArray(Record[] records) throws CacheException
	{
		RowData row = new RowData();
		if(records != null)
		{
			Vector<Object> schema = new Vector<Object>();

			for(int x = 0; x < records.length; ++x)
			{
				if(records[x] != null)
				{
					schema.add(records[x]);
				}
			}
			// the item holds each record's values, in the records' order
			Record target = new RowWrapper(row);
			// target and the returned wrapper share the same row, so each copyFields call writes
			// straight into the item returned below.
			for(Object item : schema)
			{
				StringUtils.copyFields((Record)item, target, false);
			}
		}

		RowWrapper value = new RowWrapper(row);
		value.setTemporary(true);
		return value;
	}

	public RssContext getContext()
	{
		return context;
	}

	public Record[] executeQuery(String tableName, Record in)
				throws CacheException
	{
		// The request is named from the top of the context call stack, which must hold a String or
		// the cast fails.
		return executeQuery(new QueryRequest(context, (String)context.callStack.peek(), tableName), in, null);
	}

	public Record[] executeQuery(String tableName, Record in, Record primary)
				throws CacheException
	{
		return executeQuery(new QueryRequest(context, (String)context.callStack.peek(), tableName), in, primary);
	}

	/**
	 * Values are read from the input item, not from the primary item that the setters write to.
	 */
	public String getStringValue(String itemField) throws CacheException
	{
		return inputItem.getValue(itemField);
	}

	public String getStringValue(String itemField, int index) throws CacheException
	{
		return inputItem.getValue(itemField, index);
	}

	public int getIntValue(String itemField) throws CacheException
	{
		return inputItem.getIntValue(itemField);
	}

	public Record getInputItem()
	{
		return inputItem;
	}

	public Record getOutputItem()
	{
		return outputItem;
	}

	public Record getPrimaryItem()
	{
		return primaryItem;
	}

	public String evaluate(String expression) throws CacheException
	{
		// A null expression returns null without building a ScriptExpression.
		if(expression == null)
		{
			return null;
		}
		else
		{
			return new ScriptExpression(expression, null).evaluate(context);
		}
	}

	/**
	 * Removing "*" sits in the finally block, so it runs whether session.store succeeds or throws.
	 */
	public void runOperation() throws CacheException
	{
		try
		{
			RowData row = primaryItem.getRow();
			// When the context option is enabled, the stored row is the one returned by
			// RowData.withFlag instead of the primary row itself.
			if(context.options.enabled)
			{
				row = RowData.withFlag(row, true);
			}
			session.store(context, row);
		}
		finally
		{
			removeParameter("*");
		}
	}

	/**
	 * Sets both values and then stores them at once through runOperation, which also removes
	 * parameters afterwards.
	 */
	public void setTitleAndDescription(String title, String description)
				throws CacheException
	{
		primaryItem.setValue("rss:title", title);
		primaryItem.setValue("rss:description", description);
		runOperation();
	}

	public void setParameter(String name, String value) throws CacheException
	{
		primaryItem.setValue(name, value);
	}

	public void setParameter(String name, String value, int index)
				throws CacheException
	{
		primaryItem.putIndexed(name, value, index);
	}

	public Object getObject(String path)
	{
		return context.getObject(path);
	}

	public Object getObjectUnsupported(String connectionString)
				throws CacheException
	{
		throw new CacheException("",
					"The getObject method is not supported.");
	}

	public void setObject(String path, Object object) throws CacheException
	{
		throw new CacheException("",
					"The setObject method is not supported.");
	}

	public Record[] executeQuery(ItemReference itemReference, Record parameters)
				throws CacheException
	{
		return executeQuery(new QueryRequest(context, (String)context.callStack.peek(), itemReference), parameters, null);
	}

	public Record[] executeQuery(ItemReference itemReference, Record parameters, Record primary)
				throws CacheException
	{
		return executeQuery(new QueryRequest(context, (String)context.callStack.peek(), itemReference), parameters, primary);
	}

	/**
	 * Traced example: three result rows put row 0 into the output item and return rows 1 and 2 as
	 * an array of length 2; null or a single row returns an empty array and leaves the output item
	 * untouched.
	 */
	private Record[] executeQuery(QueryRequest request, Record parameters, Record primary)
				throws CacheException
	{
		Vector<RowData> results = null;
		Record[] resultsArray = new Record[0];
		request.queryType = QueryRequest.MODE_STANDARD;

		try
		{
			// Parameters are installed as the context input only for the duration of the request;
			// the finally block clears them again.
			if(parameters != null)
			{
				request.hasInput = true;
				context.setInput(((RowWrapper)parameters).getRow());
			}
			else
			{
				request.hasInput = false;
			}

			if(primary == null)
			{
				request.execute(context);
			}
			else
			{
				request.execute(context, ((RowWrapper)primary).getRow());
			}

			results = request.getResults();
			if(results != null && results.size() > 1)
			{
				// With an explicit primary record, row 0 is dropped rather than copied into the
				// output item, but it is still excluded from the returned array.
				if(primary == null)
				{
					outputItem.assign(new RowWrapper(results.get(0)));
				}
				resultsArray = new Record[results.size() - 1];
				for(int x = 1; x < results.size(); ++x)
				{
					resultsArray[x - 1] = new RowWrapper(results.elementAt(x));
				}
			}
		}
		finally
		{
			if(parameters != null)
			{
				context.clearInput();
			}
		}

		return resultsArray;
	}

	public RssIterator openIterator(ItemReference itemReference, Record parameters)
				throws CacheException
	{
		throw new CacheException("",
					"RSBIterator not supported");
	}

	public RssIterator openIterator(String operation, Record parameters)
				throws CacheException
	{
		throw new CacheException("",
					"RSBIterator not supported");
	}

	/**
	 * Pushes the output item's current row, so it reflects whatever the last query or call wrote
	 * into it.
	 */
	public void pushItem() throws CacheException
	{
		context.push(outputItem.getRow());
	}

	public ScriptCallback getCallback()
	{
		return context.getCallback();
	}

	/**
	 * The script is read before it is applied to the context's callback, since apply needs the
	 * content that read loads.
	 */
	public void execute(String scriptPath) throws CacheException
	{
		ScriptReader reader = new ScriptReader(scriptPath);
		reader.read();
		reader.apply(getCallback());
	}
}
