package com.valvito.optima.beans;

import java.util.ArrayList;

/**
 * One page of events, with the total count of events the query matched.
 */
public class EventsList extends ArrayList<Event> {
	private static final long serialVersionUID = 1L;

	private int totalCount;
	private String totalProperty;
	private String successProperty;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setTotalProperty(String totalProperty) {
		this.totalProperty = totalProperty;
	}

	public void setSuccessProperty(String successProperty) {
		this.successProperty = successProperty;
	}
}
