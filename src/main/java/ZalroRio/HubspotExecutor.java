/*
 * Sends one HTTP request with a JSON content type and a signed OAuth authorization header, then
 * parses the JSON reply into rows through handleRow. For GET it reads paging inputs (limit,
 * offset, resultsSoFar, primarykey, lastId) into fields. handleRow uses these fields to drop rows,
 * to skip a page repeated from a previous call, and to publish a rows@next value naming the next
 * page. A failed request sets hasError, so the reply's error messages are parsed instead, and
 * handleRow raises them as an SqlException carrying the HTTP status code.
 */
package ZalroRio;

import java.util.ArrayList;
import java.util.Hashtable;

public class HubspotExecutor implements JsonCallback, RssCallback, ItemReference {

	/**
	 * -1 means no limit; any positive value caps rowsSeen plus resultsSoFar.
	 */
	private int limit = -1;
	private int rowsSeen = 0;
	private int resultsSoFar = 0;
	private int offset = 0;
	private int nextPage = 1;
	private String primaryKey = "";
	/**
	 * Id of the first row of the previous page, compared in handleRow to detect a repeated page.
	 */
	private String lastId = "-1";
	private HttpConnector request;
	private JsonBase outputWriter;
	private Boolean hasError = false;
	private static final String JSON_CONTENT_TYPE = "application/json";

	@Override
	public void execute(ConnectionContext ctx) throws SqlException {

		String results = "";
		String requestType = ctx.getInput("requesttype");
		String url = ctx.getInput("url");
		String repeatXPath = "/json";		
		Hashtable ns = new Hashtable();
		this.request = new HttpConnector(ctx.getConnection());
		this.request.setContentType(JSON_CONTENT_TYPE);      
		OAuthSettings oauth = OAuthSupport.getSettings(ctx);
		this.request.setAuthorization(OAuthSigner.sign(oauth,requestType, url));
		this.outputWriter = new JsonBase(ctx);

		if (requestType.equals("GET")) {
			
			Hashtable keypairs = new Hashtable();            

			if (!StringUtils.isNullOrEmpty(ctx.getInput("limit"))){
				this.limit = Integer.parseInt(ctx.getInput("limit"));
			}

			if (!StringUtils.isNullOrEmpty(ctx.getInput("offset"))) {
				this.offset = Integer.parseInt(ctx.getInput("offset"));
			}

			if (!StringUtils.isNullOrEmpty(ctx.getInput("resultsSoFar"))) {
				this.resultsSoFar = Integer.parseInt(ctx.getInput("resultsSoFar"));
			}

			if (!StringUtils.isNullOrEmpty(ctx.getInput("primarykey"))) {
				this.primaryKey = ctx.getInput("primarykey");
			}
			
			if(!StringUtils.isNullOrEmpty(ctx.getInput("lastId"))) {
				this.lastId = ctx.getInput("lastId");
			}
									
			outputWriter.setCallback(this);   
			results = this.sendRequest(request, url, "get");

			//Making the JSON valid before parsing.
			if (results.trim().startsWith("{")){
				// A single object is wrapped into a one-element array so it parses like a list
				// reply.
				results = "[" + results + "]";
			}

			// Pairs the i-th aggregatexpaths input with the i-th aggregatenames input as row-name
			// mappings.
			for (int keypair=0; keypair < ctx.getInputCount("aggregatexpaths"); keypair++){
				keypairs.put(ctx.getInputAt("aggregatexpaths", keypair), ctx.getInputAt("aggregatenames", keypair));
			}            

			this.outputWriter.setCollapseArrays(false);                        
			
			outputWriter.useIndexKeys = true;

			outputWriter.setFormat("json");
			outputWriter.setRowNames(keypairs);

			if (!StringUtils.isNullOrEmpty(ctx.getInput("repeatElementXpath"))){
				repeatXPath = ctx.getInput("repeatElementXpath");
			}

		} else if (requestType.equals("POST")) {            
			
			this.request.setPostData(ctx.getInput("postdata"));                       
			results = this.sendRequest(this.request, url, "post");            

		} else if (requestType.equals("PUT")) {
			
			this.request.setPostData(ctx.getInput("postdata"));                                  
			this.request.setUrl(url);            
			results = this.sendRequest(this.request, url, "put");

		} else if (requestType.equals("DELETE")) {
			
			results = this.sendRequest(this.request, url, "delete");      
		}

		// On failure the error body is parsed with /json/messages/error as the repeat path, so
		// each error message becomes a row that handleRow turns into an exception.
		if(this.hasError)
		{
			this.outputWriter.setCallback(this);
			this.outputWriter.parseWithMappings(this.request.getResponseText(), new Hashtable(), "/json/messages/error", true);	
		}
		else
		{
			outputWriter.parseWithMappings(results, ns, repeatXPath, true);
		}                  
	}

	/** The HTTP request of the last call (its status and response headers, e.g. a create's Location). */
	public HttpConnector getRequest() {
		return this.request;
	}

	private String sendRequest(HttpConnector request, String url, String methodType){

		String results = "";
		try {            
			// Reset on every call so an earlier failure doesn't mark this request.
			this.hasError = false;
			if (StringUtils.equalsIgnoreCase(methodType, "post")){
				results = request.post(url);
			}
			else if (StringUtils.equalsIgnoreCase(methodType, "get")){
				results = request.get(url);                    
			}
			else if (StringUtils.equalsIgnoreCase(methodType, "delete")){
				results = request.delete(url);
			}
			else if (StringUtils.equalsIgnoreCase(methodType, "put")){
				results = request.put(url);
			}            

		} catch (SqlException ex) {
			// A failed call still returns the response body, so the caller can parse the error it
			// holds.
			results = request.getResponseText();          
			this.hasError = true;
		}

		return results; 
	}

	@Override
	public void handleRow(ConnectionContext ctx) throws SqlException {
		
		if(this.hasError)
		{
			 // Example: messages 'a' and 'b' with status 400 give an exception coded '400' with
			 // text 'a\nb'.
			 throw new SqlException(request.getStatusCode()+"",joinFieldValues(ctx, "message"));
		} 
		rowsSeen++;
		
		// Only the first row of a page is checked: if its key equals lastId the handler returns
		// without pushing it, and otherwise its key becomes the new lastId.
		if (rowsSeen == 1 && !StringUtils.isNullOrEmpty(primaryKey)){
			if (lastId.equals(ctx.getItem().getFirstValue(primaryKey)))
			{
				return;
			}
			lastId = ctx.getItem().getFirstValue(primaryKey);
		}

		// Runs once, at the last row of the page, when every parsed item has been seen.
		if (outputWriter.collectItems().size() == rowsSeen){
			if (limit > 0 && rowsSeen + resultsSoFar < limit || limit == -1) {
				// A next page is offered only for a full page, whose size equals the limit or 100.
				if (outputWriter.collectItems().size() == limit || outputWriter.collectItems().size() == 100){
					// Example: 100 rows now and 200 before give (100 + 200) / 100 + 1 = 4.
					nextPage = ((rowsSeen + resultsSoFar) / outputWriter.collectItems().size()) + 1;
					String url = ctx.getInput("url");  
					String nextUrl;
					// url already carries a page parameter: replace its value
					if (url.contains("page=")) {
						int pageIndex = url.indexOf("page=");
						pageIndex += 5;
						int pageEnd = url.indexOf('&', pageIndex);
						int existingPage = Integer.parseInt(pageEnd == -1 ? url.substring(pageIndex) : url.substring(pageIndex, pageEnd));
						// Example: with nextPage 4, 'x?page=3&a=1' becomes 'x?page=4&a=1'.
						nextUrl = StringUtils.replace(url, "page=" + existingPage, "page=" + nextPage);
					}
					else {
						if (url.contains("?")){
							nextUrl = url + "&page=" + nextPage;
						}
						else{
							nextUrl = url + "?page=" + nextPage;
						}
					}
					// Packs the next URL, the running row total and lastId with '|' separators,
					// e.g. 'x?page=4|300|17'.
					ctx.setOutput("rows@next", nextUrl + "|" + (rowsSeen + resultsSoFar) + "|" + lastId);
				}
			}
		}

		// have not exceeded the limit, write the results
		if ((limit > 0 && rowsSeen + resultsSoFar <= limit || limit == -1) && rowsSeen + resultsSoFar > offset){
			// Rows whose running total is at or below offset are dropped; with offset 5, rows 1 to
			// 5 are skipped and row 6 is pushed.
			ctx.pushItem();
		}        
	}
	
	/**
	 * Joins every value of the field on the current item with newlines, giving an empty string
	 * when the field has none.
	 */
	private String joinFieldValues(ConnectionContext ctx, String field) throws SqlException {
        int y = 0;
        StringBuilder NameValue = new StringBuilder();
        y = ctx.getItem().countValues(field);
        for (int i = 0; i < y; i++) {
            NameValue.append(NameValue.length() == 0 ? ctx.getItem().getValueAt(field, i) : "\n" + ctx.getItem().getValueAt(field, i));
        }
        return NameValue.toString();
    }    

	@Override
	public void processOutputs(ColumnInfo item) {
	}

	@Override
	public void setDataItems(ArrayList<Record> items) {

	}

	@Override
	public String describe() {
		// Returns a fixed rsb:info description whose wildcard input and output entries accept any
		// names.
		StringBuffer result = new StringBuffer();
		result.append("<rsb:info                     desc='Executes a request against Hubspot.'>");
		result.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
		result.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
		result.append("</rsb:info>");
		return result.toString();
	}

}
