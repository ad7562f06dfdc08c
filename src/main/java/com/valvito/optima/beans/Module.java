/*
 * A list of Report objects that also carries its module's name; all list behaviour comes from
 * ArrayList.
 */
package com.valvito.optima.beans;

import java.util.ArrayList;

/**
 * The reports of one report module.
 */
public class Module extends ArrayList<Report> {
	private static final long serialVersionUID = 1L;

	private String moduleName;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
}
