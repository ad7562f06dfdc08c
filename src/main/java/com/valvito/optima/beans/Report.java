/*
 * Holds a report's listing data: module name, name, title, render type and the multiSite flag.
 * Each is stored and returned unchanged by a plain getter and setter, with no checks.
 */
package com.valvito.optima.beans;

import java.io.Serializable;

/**
 * A report of a module, as listed before its definition is loaded.
 */
public class Report implements Serializable {
	private static final long serialVersionUID = 1L;

	private String moduleName;
	/**
	 * False until setMultiSite is called.
	 */
	private boolean multiSite;
	private String name;
	private String renderType;
	private String title;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public boolean isMultiSite() {
		return multiSite;
	}

	public void setMultiSite(boolean multiSite) {
		this.multiSite = multiSite;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRenderType() {
		return renderType;
	}

	public void setRenderType(String renderType) {
		this.renderType = renderType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
