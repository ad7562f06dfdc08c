/*
 * Carries a category's name, description and id as its caller sets them; the name and description
 * can be read back, but the id has no getter.
 */
package com.valvito.optima.beans;

import java.io.Serializable;

/**
 * An application category that events can be filtered by.
 */
public class AppCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;
	private String name;
	private int id;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}
}
