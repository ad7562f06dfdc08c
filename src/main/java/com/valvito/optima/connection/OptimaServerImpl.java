/*
 * Talks to the server over HTTPS for the OptimaServer interface. Most queries build a URL from the
 * host name in the shared Preferences singleton, add encoded parameters and the stored auth token,
 * and fetch it with httpGet. The body is parsed into a JSONObject and handed to a JSONParser
 * method that returns a Result. getAuthToken has to run first, because it writes the token into
 * Preferences that later URLs read. httpGet and httpPost keep their latest request in fields so
 * that closeConnection can abort it and then shut down the client.
 */
package com.valvito.optima.connection;

import android.content.Context;

import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.ReportPostData;
import com.valvito.optima.beans.Result;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation class of OptimaServer.
 * 
 */
public class OptimaServerImpl implements OptimaServer {
	/**
	 * Base for most endpoints, built once in each constructor from the Preferences host name, so a
	 * later host change is not seen here. getLiveData, getModulesData and getReportDef build their
	 * own URLs instead.
	 */
	public  String optimaServerURL;
	
	/**
	 * Created by the constructors; closeConnection shuts it down and sets it to null, and httpGet
	 * and httpPost use it without a null check.
	 */
	private OptimaHttpClient httpClient;
	/**
	 * Holds only the most recent POST and GET; each call overwrites these, so closeConnection can
	 * abort at most one of each.
	 */
	private HttpPost postRequest;
	private HttpGet getRequest;
	/**
	 * Set to true only by closeConnection and never reset, so a closed instance reports closed for
	 * good.
	 */
	private boolean isConnectionClosed = false;
	/**
	 * Read at call time for the token and other settings, so a token stored by getAuthToken is
	 * used by every later request on any instance.
	 */
	private Preferences preferences = Preferences.getInstance();
	
	/**
	 * Constructor. 
	 * Initializes the connection.
	 * @param context The context information about the application.
	 */
	public OptimaServerImpl(Context context) {
		// Only the two timeouts are set here; unlike the three-argument constructor, the protocol
		// version and content charset keep the client defaults.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, preferences.getConnectionTimeout()); //Connection timeout
		HttpConnectionParams.setSoTimeout(httpParams, preferences.getSocketTimeout()); //Socket timeout
	    httpClient = new OptimaHttpClient(httpParams, context);
	    optimaServerURL="https://"+preferences.getHostName()+"/optima/rest-api";
	}
	
	/**
	 * Constructor. Initializes the connection
	 * @param context The context information about the application.
	 * @param connectionTimeout Optional. The connection timeout value. If null passed uses the value from Preferences class.
	 * @param socketTimeout Optional. The socket timeout value. If null passed uses the value from Preferences class.
	 */
	public OptimaServerImpl(Context context, Integer connectionTimeout, Integer socketTimeout) {
		HttpParams httpParams = new BasicHttpParams();
		// A null argument falls back to Preferences. For example, (context, null, 5000) uses the
		// preference connection timeout and a 5000 socket timeout.
		int connTimeout = connectionTimeout==null?preferences.getConnectionTimeout():connectionTimeout;
		int sockTimeout = socketTimeout==null?preferences.getSocketTimeout():socketTimeout;
		HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout); //Connection timeout
		HttpConnectionParams.setSoTimeout(httpParams, sockTimeout); //Socket timeout
		
	    // Forces HTTP/1.1 and UTF-8 as the default content charset for request entities.
	    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

	    
	    httpClient = new OptimaHttpClient(httpParams, context);
	    optimaServerURL="https://"+preferences.getHostName()+"/optima/rest-api";
	}
	
	@Override
	/**
	 * Implementation method of OptimaServer.getAuthToken().
	 */
	public Result getAuthToken(String username, String password)
			throws IllegalStateException, IOException, JSONException {
		// Username and password are URL-encoded into the query string of a plain GET.
		String url = optimaServerURL + "/login.im?username=" + encode(username) + "&password=" + encode(password);
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		// setAuthToken below gets whatever getData returns, with no status check in between. The
		// String cast throws ClassCastException if the parser stores any other type there.
		Result result = JSONParser.parseAuthToken(jsonObject);
		
		//Store the auth token so that it is used in further requests.
		preferences.setAuthToken((String) result.getData());
		
		return result;
	}

	@Override
	public Result getAllSystems() throws IllegalStateException, IOException,
			JSONException {
		// The token is appended as stored, not passed through encode, here and in every other
		// request URL.
		String url = optimaServerURL + "/get_all_systems.im?token=" + preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		// getAllSystems, getData, getMapData and searchNE all use parseNeData, so their Results
		// share one shape and differ only in endpoint and parameters.
		Result result =  JSONParser.parseNeData(jsonObject);
		
		return result;
	}

	@Override
	public Result getData(String parentNeId) throws IllegalStateException,
			IOException, JSONException {
		String url = optimaServerURL + "/get_data.im?parent_id=" + encode(parentNeId) + "&token=" + preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		Result result = JSONParser.parseNeData(jsonObject);
		
		return result;

	}

	@Override
	public Result getMapData(String parentNeId) throws IllegalStateException,
			IOException, JSONException {

		String url = optimaServerURL + "/get_map_data.im?parent_id=" + encode(parentNeId) + "&token=" + preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		Result result = JSONParser.parseNeData(jsonObject);
		
		return result;

	}

	@Override
	public Result getEventsList(String parentNeId, Integer start, Integer limit,
			Integer requestType, String timeoption, String fromDate,
			String toDate, String eventSeverity, String eventStatus, String appCategory)
			throws IllegalStateException, IOException, JSONException {

		// requestType is unboxed to int for this call, so a null requestType throws
		// NullPointerException before any URL is built.
		return processEventsData(parentNeId, start, limit, requestType, timeoption, fromDate, toDate, eventSeverity, eventStatus, appCategory);
	}
	
	/**
	 * Builds the events list URL from the given attributes and fetches the events data.
	 */
	public Result processEventsData(String parentNeId, 
			Integer start, Integer limit,
			int requestType, 
			String timeoption, String fromDate,
			String toDate, String eventSeverity, String eventStatus, String appCategory)
			throws IllegalStateException, IOException, JSONException {
		// Paging defaults: with both null, the URL gets "start=0&limit=" followed by the
		// events-per-page preference.
		if(start == null){
			start = 0;
		}
		
		if(limit == null){
			limit = preferences.getEventsPerPage();
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(optimaServerURL);
		stringBuilder.append("/get_events_list.im?");
		stringBuilder.append("start=" + start);
		stringBuilder.append("&limit=" + limit);
		stringBuilder.append("&neSelectionType=" + requestType);
		// SINGLE sends the string as parentId; any other type sends it as neIds. The whole value
		// is encoded, so a comma-separated id list goes out with %2C separators.
		if(requestType == Constants.EVENT.REQUEST_TYPE.SINGLE.intValue()){
			stringBuilder.append("&parentId=" + encode(parentNeId));
		}
		else{
			stringBuilder.append("&neIds=" + encode(parentNeId));
		}
		
		// A null timeoption leaves lastReceivedTimeOption out. ALL maps to 0 and MOST_RECENT to 3.
		// Any other value maps to 1 and adds a JSON date selector in lastReceivedDS.
		if(timeoption != null){
			if(timeoption.equals(Constants.EVENT.TIMELINE.ALL_SELECTOR)){
				stringBuilder.append("&lastReceivedTimeOption=0");
			}
			else if(timeoption.equals(Constants.EVENT.TIMELINE.MOST_RECENT_SELECTOR)){
				stringBuilder.append("&lastReceivedTimeOption=3");
			}
			else{
				stringBuilder.append("&lastReceivedTimeOption=1");
				stringBuilder.append("&lastReceivedDS=");
				if(!timeoption.equals(Constants.EVENT.TIMELINE.CUSTOM)){
					// For a timeoption "X" this sends {"dateSelector":{"timeoption":"X"}}
					// URL-encoded. CUSTOM also adds fromdate and todate, inserted verbatim, so a
					// null date becomes the text null.
					stringBuilder.append(encode("{\"dateSelector\":{\"timeoption\":\""+ timeoption +"\"}}"));
				}
				else{
					stringBuilder.append(encode("{\"dateSelector\":{\"timeoption\":\""+ timeoption +"\",\"fromdate\":\""+ fromDate +"\",\"todate\":\""+ toDate +"\"}}"));
				}
			}
		}
		
		// Each filter is optional: a null value leaves its parameter out of the URL.
		if(eventSeverity != null){
			stringBuilder.append("&eventSeverity=" + encode(eventSeverity));
		}
		if(eventStatus != null){
			stringBuilder.append("&eventStatus=" + encode(eventStatus));
		}
		
		if(appCategory != null){
			stringBuilder.append("&appCategory=" + encode(appCategory));
		}
		
		// The token goes last; the String overload then performs the request.
		stringBuilder.append("&token=" + preferences.getAuthToken());
		return processEventsData(stringBuilder.toString());
	}
	
	/**
	 * Fetches the events data using the entire events list URL passed as parameter.
	 */
	public Result processEventsData(String requestURL)
			throws IllegalStateException, IOException, JSONException{		
		Util.d(this, "Events List URL: " + requestURL);
		
		// Takes a complete URL, such as the one built by the overload above, and parses the body
		// with parseEventsData.
		String response = httpGet(requestURL);
		JSONObject jsonObject = new JSONObject(response);
		Util.d(this, "Events List Data: " + jsonObject.toString());
		Result result = JSONParser.parseEventsData(jsonObject);
		
		return result;
	}

	@Override
	public Result getEventData(String eventId, String action)
			throws IllegalStateException, IOException, JSONException {
		Result result;
		
		// There are three routes. Trouble tickets go to generateTroubleTicket. ACKNOWLEDGE and
		// CLEAR go through the list overload with a one-element list, which sends eventIds. Any
		// other action sends a single eventId. A null action throws NullPointerException.
		if(action.equals(Constants.EVENT.ACTION.GENERATE_TROUBLE_TICKET)) {
			result = generateTroubleTicket(eventId);
		}
		else if(!action.equals(Constants.EVENT.ACTION.ACKNOWLEDGE) && !action.equals(Constants.EVENT.ACTION.CLEAR)){
			// eventId and action are concatenated without encode.
			String url = optimaServerURL + "/exec_event_action.im?eventId="
			+ eventId + "&action=" + action + "&token="
			+ preferences.getAuthToken();
			
			String response = httpGet(url);
			JSONObject jsonObject = new JSONObject(response);
			result = JSONParser.parseEventData(jsonObject, action);
		}
		else {
			result = getEventData(Arrays.asList(eventId), action);
		}

		return result;
	}
	
	@Override
	public Result getEventData(List<String> eventIds, String action)
			throws IllegalStateException, IOException, JSONException {
		Result result;
		
		StringBuilder eventIdsBuilder = new StringBuilder();
		
		// Joins the ids with commas, so ["7","9"] gives "7,9" and an empty list gives an empty
		// eventIds value.
		for(int x = 0; x < eventIds.size(); x++) {
			eventIdsBuilder.append(eventIds.get(x));
			
			// Add a comma if this is not the last event id
			if(x != (eventIds.size() - 1)) {
				eventIdsBuilder.append(",");
			}
		}

		String url = optimaServerURL + "/exec_event_action.im?eventIds="
				+ eventIdsBuilder.toString() + "&action=" + action + "&token="
				+ preferences.getAuthToken();

		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		result = JSONParser.parseEventData(jsonObject, action);

		return result;
	}

	@Override
	public Result getLiveData(String neId) throws IllegalStateException,
			IOException, JSONException {
	// Uses the /optimadmi path with the token as session, and reads the host from Preferences at
	// call time rather than from optimaServerURL.
	String url = "https://"+preferences.getHostName()+"/optimadmi/bin/liveView.html?action=build&id="+ neId + "&session="+preferences.getAuthToken();	
	
	String response = httpGet(url);
	JSONObject jsonObject = new JSONObject(response);
	Result result =  JSONParser.parseLiveData(jsonObject);
		return result;
	}

	@Override
	public Result getModulesData() throws IllegalStateException, IOException,
			JSONException {
	// Same session-based path as getLiveData; the body is parsed by parseModulesData.
	String url = "https://"+preferences.getHostName()+"/optimadmi/bin/siteModel.html?action=reportviewdefsummary&session="+preferences.getAuthToken();
	
	String response = httpGet(url);
	JSONObject jsonObject = new JSONObject(response);
			Result result =  JSONParser.parseModulesData(jsonObject);
		return result;
	}

	@Override
	public Result getReportDef(String moduleName, String reportName)
			throws IllegalStateException, IOException, JSONException {
		// Module and report names are encoded; the session token is not.
		String url = "https://"+preferences.getHostName()+"/optimadmi/bin/siteModel.html?action=getsinglereportviewdef&moduleName="+encode(moduleName)+"&reportName="+encode(reportName)+"&session="+preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		Result result =  JSONParser.parseReportDef(jsonObject);
		return result;
	}

	@Override
	public String getReportData(ReportPostData postData)
			throws IllegalStateException, IOException, JSONException {
		// The post data is serialized to JSON and URL-encoded into the data parameter of a GET,
		// despite the bean's name.
		String json =  postData.toJSON().toString();

		String url = optimaServerURL+"/gethistoricalperfdata.im?data="+ encode(json) + "&token="+preferences.getAuthToken();
		Util.d(this, url);

		// The raw body is returned unparsed, so the caller turns it into JSON.
		String response = httpGet(url);
		
		Util.d(this,"Response JSON: " + response);
		return response;
	}

	@Override
	public Result generateTroubleTicket(String eventId)
			throws IllegalStateException, IOException, JSONException {
		Result result;
		
		String url = optimaServerURL+"/create_ticket_for_event.im?eventId="+eventId+"&token="+preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		// Parsed with parseEventData under the trouble-ticket action, matching how getEventData
		// routes that action here.
		result =  JSONParser.parseEventData(jsonObject, Constants.EVENT.ACTION.GENERATE_TROUBLE_TICKET);
		
		return result;
		
	}

	@Override
	public Result getAppCategories() throws IllegalStateException,
			IOException, JSONException {
	String url = optimaServerURL + "/get_app_categories.im?token=" + preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		Result result = JSONParser.parseAppCategories(jsonObject);
		
		return result;
	}

	@Override
	public Result searchNE(String keyword) throws IllegalStateException,
			IOException, JSONException {
		// The result cap comes from Preferences, and the keyword is encoded, so it must not be
		// null.
		String url = optimaServerURL + "/search_nes.im?search_criteria="+ encode(keyword) +"&max_results=" + preferences.getMaxResults() + "&token=" + preferences.getAuthToken();
		
		String response = httpGet(url);
		JSONObject jsonObject = new JSONObject(response);
		Result result = JSONParser.parseNeData(jsonObject);
		Util.d(this, "Search NE: " + response);
		return result;
	}
	
	@Override
	public void closeConnection(){
		// A request is aborted and cleared only if it is not already aborted; an already-aborted
		// request stays referenced.
		if(getRequest != null){
			if(!getRequest.isAborted()){
				getRequest.abort();
				getRequest = null;
			}
		}
		
		if(postRequest != null){
			if(!postRequest.isAborted()){
				postRequest.abort();
				postRequest = null;
			}
		}

		if(httpClient != null){
			try{
				// Shutdown errors are logged and swallowed, so the client is still nulled and the
				// flag still set.
				httpClient.getConnectionManager().shutdown();
			}
			catch(Exception e){
				// An exception with no message logs an empty string instead of "null".
				Util.e(this, "Exception while closing the connection. Exception: " + (e.getMessage() == null?"":e.getMessage()));
			}
			httpClient = null;
		}
		
		isConnectionClosed = true;
	}
	
	@Override
	public boolean isConnectionClosed(){
		return isConnectionClosed;
	}
	
	/**
	 * It performs the HTTP GET operation using the url passed as a parameter and returns the response string.
	 * 
	 * @param url The url to which a request has to be made.
	 * @return The response string returned by the server.
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public String httpGet(String url)
			throws IllegalStateException, IOException{
		// Stored in the field before execute so that closeConnection can abort it while it runs.
		getRequest = new HttpGet(url);
      
		HttpResponse response = this.httpClient.execute(getRequest);
		
		 // Get hold of the response entity (-> the data):
	      HttpEntity entity = response.getEntity();
	      // Look at the status line for something interesting:
	      StatusLine statusLine = response.getStatusLine();
	      int statusCode = statusLine.getStatusCode();
	      Util.d(this, "Status Code: " + statusCode);      
	            
	      // Any status other than 200, including other 2xx codes, throws IOException with the
	      // reason phrase. The content is closed first so the connection is released.
	      if(statusLine.getStatusCode() != 200){
	    	  entity.getContent().close();
	    	  throw new IOException(statusLine.getReasonPhrase());
	      }

	      return  inputStreamToString(entity.getContent()).toString();
	}
	
	
	
	public String httpPost(String url,String data)
			throws IllegalStateException, IOException{
		// The target host passed to execute is fixed here and not read from Preferences.
		HttpHost targetHost = new HttpHost("10.34.3.20", 443, "https");
		postRequest = new HttpPost(url);
		// The body is sent as UTF-8 JSON; the response status is checked as in httpGet.
		StringEntity entity = new StringEntity(data,HTTP.UTF_8);
		entity.setContentType("application/json");
		postRequest.setEntity(entity);
		HttpResponse response = httpClient.execute(targetHost,postRequest);
		
		
		StatusLine statusLine = response.getStatusLine();
		if(statusLine.getStatusCode() != 200){
			response.getEntity().getContent().close();
	    	throw new IOException(statusLine.getReasonPhrase());
		}
		
		return  inputStreamToString(response.getEntity().getContent()).toString();
		
	}

	/**
	 * Helper method to convert InputStream to String.
	 * @param inputStream The input stream data.
	 * @return The StringBuilder object containing the output data.
	 * @throws IOException Any network related exception caused during the operation.
	 */
	private StringBuilder inputStreamToString(InputStream inputStream)
			throws IOException {
		// InputStreamReader uses the platform default charset, not the response's, and the stream
		// is not closed here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder total = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
		    // readLine strips line endings and none are put back, so "a\nb" becomes "ab", which
		    // leaves JSON bodies parseable.
		    total.append(line);
		}
		
		return total;
	}
	
	/**
	 * Helper method for URL-encoding the strings as UTF-8
	 * @param strEncode The string to encode.
	 */
	public static String encode(String strEncode) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into "+" and "/" into "%2F", and a null argument throws
		// NullPointerException.
		return URLEncoder.encode(strEncode, HTTP.UTF_8);
	}
}
