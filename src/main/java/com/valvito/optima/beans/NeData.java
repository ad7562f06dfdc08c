package com.valvito.optima.beans;

import com.valvito.optima.R;

import java.io.Serializable;

/**
 * A network element as the server lists it: its name, id, category, alarm counts, location and
 * status.
 */
public class NeData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int pkID;
	private String jTimeZone;
	private int sne;
	private int typeId;
	private String category = "";
	private String rootPath;
	private String childrenCount;
	private Alarms alarms = new Alarms("");
	/**
	 * Null when the server gave no coordinates.
	 */
	private Double latitude;
	private Double longitude;
	private int statusIcon = R.drawable.indicator_green;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPkID() {
		return pkID;
	}

	public void setPkID(int pkID) {
		this.pkID = pkID;
	}

	public void setjTimeZone(String jTimeZone) {
		this.jTimeZone = jTimeZone;
	}

	public void setSne(int sne) {
		this.sne = sne;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(String childrenCount) {
		this.childrenCount = childrenCount;
	}

	public Alarms getAlarms() {
		return alarms;
	}

	/**
	 * Takes the counts as "critical,major,minor,warning,info", e.g. "2,0,1,0,5".
	 */
	public void setAlarms(String alarmCounts) {
		this.alarms = new Alarms(alarmCounts);
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * A drawable resource id for the status.
	 */
	public int getStatusIcon() {
		return statusIcon;
	}

	/**
	 * Maps the status word, in any case, to its indicator: critical red, major orange, minor
	 * yellow, warning cyan, anything else (such as normal) green.
	 */
	public void setStatusIcon(String status) {
		if ("critical".equalsIgnoreCase(status)) {
			statusIcon = R.drawable.indicator_red;
		} else if ("major".equalsIgnoreCase(status)) {
			statusIcon = R.drawable.indicator_orange;
		} else if ("minor".equalsIgnoreCase(status)) {
			statusIcon = R.drawable.indicator_yellow;
		} else if ("warning".equalsIgnoreCase(status)) {
			statusIcon = R.drawable.indicator_cyan;
		} else {
			statusIcon = R.drawable.indicator_green;
		}
	}
}
