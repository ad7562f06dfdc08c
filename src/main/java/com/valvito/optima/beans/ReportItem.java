/*
 * Holds one series of a report definition: its label, name, source and neSet. Each is a string
 * that the plain accessors store and return unchanged, with no checks, so an unset value stays
 * null.
 */
package com.valvito.optima.beans;

import java.io.Serializable;

/**
 * One data series of a report definition.
 */
public class ReportItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label;
	private String neSet;
	private String source;
	private String name;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNeSet() {
		return neSet;
	}

	public void setNeSet(String neSet) {
		this.neSet = neSet;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
