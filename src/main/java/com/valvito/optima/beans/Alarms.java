/*
 * Holds an element's alarm counts for five severities, parsed once in the constructor from a
 * comma-separated string by count, which turns absent or blank positions into 0. The getters
 * return each count and totalAlarmsCount adds them up.
 */
package com.valvito.optima.beans;

import java.io.Serializable;

/**
 * Alarm counts of a network element, by severity.
 */
public class Alarms implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer critical;
	private Integer major;
	private Integer minor;
	private Integer warning;
	private Integer info;

	/**
	 * Parses "critical,major,minor,warning,info", e.g. "2,0,1,0,5". Missing or empty counts are 0,
	 * so "" gives all zeros.
	 */
	public Alarms(String counts) {
		String[] values = counts.split(",");
		critical = count(values, 0);
		major = count(values, 1);
		minor = count(values, 2);
		warning = count(values, 3);
		info = count(values, 4);
	}

	private static Integer count(String[] values, int index) {
		// Trimming before the length test makes " , 3" give 0 for the first count; a value after
		// the fifth is ignored, and a non-numeric entry makes Integer.valueOf throw
		// NumberFormatException out of the constructor.
		if (index < values.length && values[index].trim().length() > 0) {
			return Integer.valueOf(values[index].trim());
		}
		return 0;
	}

	public Integer getCritical() {
		return critical;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public Integer getWarning() {
		return warning;
	}

	public Integer getInfo() {
		return info;
	}

	public int totalAlarmsCount() {
		// Unboxing cannot meet a null because the constructor sets all five counts; for
		// "2,0,1,0,5" the total is 8.
		return critical + major + minor + warning + info;
	}
}
