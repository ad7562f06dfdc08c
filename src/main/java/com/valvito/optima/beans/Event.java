/*
 * Holds one event's fields, filled through setters, and turns them into an ordered label-to-value
 * map for display through getMapping. The private put helper drops the values with nothing to
 * show, so what getMapping returns depends on which setters were called. Several fields, such as
 * the acknowledgement and clear data, have no getter and can only be read through that map.
 */
package com.valvito.optima.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One event (alarm) of a network element. Times are milliseconds since the epoch, 0 when unset.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shown by getMapping under the label "Last Duplicate" and left out while it is 0.
	 */
	private long date;
	private String eventClass;
	private String sourceComponent;
	private int sourceComponentId;
	/**
	 * Severity and the two statuses start empty, since callers compare them without a null check.
	 */
	private String userStatus = "";
	private String currentStatus = "";
	private String severity = "";
	private int repeatCount;
	private int pkID;
	private String shortDesc;
	private long clearTime;
	private String clrBy;
	private long ackTime;
	private String ackBy;
	private String correlationKey;
	/**
	 * A plain text value shown as "Hash Code"; the class does not override Object.hashCode, so
	 * this field has no part in hashing.
	 */
	private String hashCode;
	private String msg;
	private String originalText;
	private String sourceSubComponentIDInfo;
	private long creationTime;
	private long firstReceivedTime;
	private long lastChangedTime;
	private long lastReceivedTime;
	private int priority;
	/**
	 * -9999 means the event has no trouble ticket.
	 */
	private int troubleTicketID = -9999;
	private String type;

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getEventClass() {
		return eventClass;
	}

	public void setEventClass(String eventClass) {
		this.eventClass = eventClass;
	}

	public String getSourceComponent() {
		return sourceComponent;
	}

	public void setSourceComponent(String sourceComponent) {
		this.sourceComponent = sourceComponent;
	}

	public void setSourceComponentId(int sourceComponentId) {
		this.sourceComponentId = sourceComponentId;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getPkID() {
		return pkID;
	}

	public void setPkID(int pkID) {
		this.pkID = pkID;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public void setClearTime(long clearTime) {
		this.clearTime = clearTime;
	}

	public void setClrBy(String clrBy) {
		this.clrBy = clrBy;
	}

	public void setAckTime(long ackTime) {
		this.ackTime = ackTime;
	}

	public void setAckBy(String ackBy) {
		this.ackBy = ackBy;
	}

	public void setCorrelationKey(String correlationKey) {
		this.correlationKey = correlationKey;
	}

	public void setHashCode(String hashCode) {
		this.hashCode = hashCode;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}

	public void setSourceSubComponentIDInfo(String sourceSubComponentIDInfo) {
		this.sourceSubComponentIDInfo = sourceSubComponentIDInfo;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setFirstReceivedTime(long firstReceivedTime) {
		this.firstReceivedTime = firstReceivedTime;
	}

	public void setLastChangedTime(long lastChangedTime) {
		this.lastChangedTime = lastChangedTime;
	}

	public void setLastReceivedTime(long lastReceivedTime) {
		this.lastReceivedTime = lastReceivedTime;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getTroubleTicketID() {
		return troubleTicketID;
	}

	public void setTroubleTicketID(int troubleTicketID) {
		this.troubleTicketID = troubleTicketID;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The fields as label to value, in display order. Times are Longs (shown as dates), numbers
	 * are Integers. Unset or empty texts, unset times and a missing ticket are left out.
	 */
	public HashMap<String, Object> getMapping() {
		// A LinkedHashMap keeps insertion order, so iterating the returned map gives the labels in
		// the order of the put calls below, even though the declared return type is HashMap.
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		// Int fields are boxed as Integer, and put keeps an Integer 0, so an event whose pkID is
		// unset still shows "Event ID" 0.
		put(map, "Event ID", pkID);
		put(map, "Short Description", shortDesc);
		put(map, "Message", msg);
		put(map, "Severity", severity);
		put(map, "Current Status", currentStatus);
		put(map, "User Status", userStatus);
		put(map, "Source", sourceComponent);
		put(map, "Source ID", sourceComponentId);
		put(map, "Sub-Component", sourceSubComponentIDInfo);
		put(map, "Event Class", eventClass);
		put(map, "Type", type);
		put(map, "Priority", priority);
		put(map, "Repeat Count", repeatCount);
		// The conditional gives null for -9999 so put leaves the row out; any other ticket number
		// is boxed as an Integer and shown.
		put(map, "Trouble Ticket", troubleTicketID == -9999 ? null : troubleTicketID);
		// Long fields are boxed as Long, and put drops a Long 0, so an unset time such as
		// clearTime 0 has no row.
		put(map, "Last Duplicate", date);
		put(map, "Created", creationTime);
		put(map, "First Received", firstReceivedTime);
		put(map, "Last Received", lastReceivedTime);
		put(map, "Last Changed", lastChangedTime);
		put(map, "Acknowledged", ackTime);
		put(map, "Acknowledged By", ackBy);
		put(map, "Cleared", clearTime);
		put(map, "Cleared By", clrBy);
		put(map, "Correlation Key", correlationKey);
		put(map, "Hash Code", hashCode);
		put(map, "Original Text", originalText);
		return map;
	}

	private static void put(HashMap<String, Object> map, String label, Object value) {
		// Three checks, in this order: null drops unset texts, the empty string drops the initial
		// "" of severity and the statuses, and Long 0 drops unset times. Integer.valueOf(0) does
		// not equal Long.valueOf(0), so an int field of 0, such as a repeatCount of 0, is still
		// put.
		if (value != null && !"".equals(value) && !Long.valueOf(0).equals(value)) {
			map.put(label, value);
		}
	}
}
