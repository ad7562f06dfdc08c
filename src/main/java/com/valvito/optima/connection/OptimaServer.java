/*
 * Declares the server calls a client can make: fetching an auth token, element data, events, live
 * view data, report modules and definitions, app categories, map data, systems, searches, trouble
 * tickets and report data. Every data call returns a Result, except getReportData, which returns a
 * String. Each data call declares IllegalStateException, IOException and JSONException, so callers
 * must handle transport and parse failures. closeConnection and isConnectionClosed cover the
 * connection's lifetime.
 */
package com.valvito.optima.connection;

import com.valvito.optima.beans.ReportPostData;
import com.valvito.optima.beans.Result;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Abstracts the layer for connecting to the server, receiving data from the
 * server, and disconnecting from the server
 * 
 */

public interface OptimaServer {

	public abstract Result getAuthToken(String username, String password) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getData(String parentNeId) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getEventData(String eventId, String action) throws IllegalStateException, IOException, JSONException;
	
	/**
	 * Overload of the single-id call that takes several event ids with the same action argument.
	 */
	public abstract Result getEventData(List<String> eventIds, String action)  throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getEventsList(String parentNeId, Integer start, Integer limit, Integer requestType, String timeoption,
			String fromDate, String toDate, String eventSeverity, String eventStatus, String appCategory) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getLiveData(String neId) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getModulesData() throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getReportDef(String moduleName, String reportName) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getAppCategories() throws IllegalStateException, IOException, JSONException;

	public abstract Result getMapData(String parentNeId) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result getAllSystems() throws IllegalStateException, IOException, JSONException;
	
	public abstract Result searchNE(String keyword) throws IllegalStateException, IOException, JSONException;
	
	public abstract Result generateTroubleTicket(String eventID) throws IllegalStateException, IOException, JSONException;

	/**
	 * Unlike the other calls, this returns a String rather than a Result, so callers get no
	 * success flag, message or trace.
	 */
	public abstract String getReportData(ReportPostData postData) throws IllegalStateException, IOException, JSONException;


	/**
	 * isConnectionClosed below reports the state that this call changes.
	 */
	public abstract void closeConnection();
	
	public abstract boolean isConnectionClosed();

}
