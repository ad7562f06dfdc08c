/*
 * Collects the settings for one report request and turns them into the JSONObject built by toJSON.
 * These are a site name, aggregation type, time span and ending, unit count, table-view flag and a
 * list of ReportItem entries. The constructor fills aggType and timeSpan from Constants.REPORT,
 * and timeSpanEnding, timeUnitsNumber and tableView have field defaults, so only siteName and
 * reportItems start unset. equals, hashCode and toString leave reportItems out, so two objects
 * with different item lists but equal other fields compare equal.
 */
package com.valvito.optima.beans;

import com.valvito.optima.util.Constants;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportPostData implements Serializable {

	private static final long serialVersionUID = -927106862371714722L;
	private String siteName;
	private String aggType;
	private String timeSpan;
	private String timeSpanEnding = "now";
	private int timeUnitsNumber = 6;
	private boolean tableView = false;
	/**
	 * Null until setReportItems is called; toJSON iterates it without a null check, so it must be
	 * set first.
	 */
	private ArrayList<ReportItem> reportItems;

	public ReportPostData() {
		setAggType(Constants.REPORT.AGG_TYPE.DAY);
		setTimeSpan(Constants.REPORT.TIME_SPAN.DAY);
	}
	
	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getAggType() {
		return aggType;
	}

	public void setAggType(String aggType) {
		this.aggType = aggType;
	}

	public String getTimeSpan() {
		return timeSpan;
	}

	public void setTimeSpan(String timeSpan) {
		this.timeSpan = timeSpan;
	}

	public String getTimeSpanEnding() {
		return timeSpanEnding;
	}

	public void setTimeSpanEnding(String timeSpanEnding) {
		this.timeSpanEnding = timeSpanEnding;
	}

	public int getTimeUnitsNumber() {
		return timeUnitsNumber;
	}

	public void setTimeUnitsNumber(int timeUnitsNumber) {
		this.timeUnitsNumber = timeUnitsNumber;
	}
	
	public boolean isTableView() {
		return tableView;
	}

	public void setTableView(boolean tableView) {
		this.tableView = tableView;
	}

	public ArrayList<ReportItem> getReportItems() {
		return reportItems;
	}

	public void setReportItems(ArrayList<ReportItem> reportItems) {
		this.reportItems = reportItems;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aggType == null) ? 0 : aggType.hashCode());
		result = prime * result
				+ ((siteName == null) ? 0 : siteName.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (tableView ? 1231 : 1237);
		result = prime * result
				+ ((timeSpan == null) ? 0 : timeSpan.hashCode());
		result = prime * result
				+ ((timeSpanEnding != null) ? timeSpanEnding.hashCode() : 0);
		result = prime * result + timeUnitsNumber;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReportPostData other = (ReportPostData) obj;
		if (aggType == null) {
			if (other.aggType != null)
				return false;
		} else if (!aggType.equals(other.aggType))
			return false;
		if (siteName == null) {
			if (other.siteName != null)
				return false;
		} else if (!siteName.equals(other.siteName))
			return false;
		if (tableView != other.tableView)
			return false;
		if (timeSpan == null) {
			if (other.timeSpan != null)
				return false;
		} else if (!timeSpan.equals(other.timeSpan))
			return false;
		if (timeSpanEnding == null) {
			if (other.timeSpanEnding != null)
				return false;
		} else if (!timeSpanEnding.equals(other.timeSpanEnding))
			return false;
		if (timeUnitsNumber != other.timeUnitsNumber)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ReportPostData [siteName=" + siteName + ", aggType=" + aggType
				+ ", timeSpan=" + timeSpan + ", timeSpanEnding="
				+ timeSpanEnding + ", timeUnitsNumber=" + timeUnitsNumber
				+ ", tableView=" + tableView + "]";
	}

	/**
	 * Builds a fresh object on each call. It puts the site name in a one-element "sites" array,
	 * adds one "meas" entry per ReportItem in list order, then adds the scalar fields. multiMeas
	 * is true only with more than one item, so two items give true and one gives false, while
	 * multiSite and timezoneOffset are fixed. In org.json, put with a null value removes the key,
	 * so a null siteName or aggType leaves that key out.
	 */
	public JSONObject toJSON() throws JSONException {
		
		final JSONObject reportData = new JSONObject();
		
		final JSONArray sitesJsonArray = new JSONArray();
		final JSONObject sitesJson = new JSONObject();
		
		sitesJson.put("name", siteName);
		sitesJsonArray.put(sitesJson);
		reportData.put("sites", sitesJsonArray);
		
		final JSONArray measJsonArray = new JSONArray();
		for (ReportItem rItem : reportItems) {
			final JSONObject measJson = new JSONObject();
			measJson.put("name", rItem.getName());
			measJson.put("source", rItem.getSource());
			measJson.put("neSet", rItem.getNeSet());
			measJson.put("label", rItem.getLabel());
			
			measJsonArray.put(measJson);
		}
		reportData.put("meas", measJsonArray);
		
		reportData.put("agg_type", aggType);
		reportData.put("multiMeas", reportItems.size() > 1);
		reportData.put("multiSite", false);
		reportData.put("timezoneOffset", 240);
		// to_time is the current time in whole epoch seconds, truncated by integer division, so
		// 12345678 ms becomes 12345 and two calls can produce different output.
		reportData
				.put("to_time", System.currentTimeMillis() / 1000);
		reportData.put("timeSpan", timeSpan);
		reportData.put("timeSpanEnding", timeSpanEnding);
		reportData.put("timeUnitsNumber", timeUnitsNumber);
		reportData.put("tableView", tableView);
		
		return reportData;
	}
}
