/*
 * Carries a live view tab's name and title with its list of LiveViewGroup pages. The list starts
 * empty, and the getter returns the stored list itself, so a caller that adds to it changes this
 * category.
 */
package com.valvito.optima.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A live view tab: its title and groups.
 */
public class LiveViewCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String title;
	private ArrayList<LiveViewGroup> liveViewGroupList = new ArrayList<LiveViewGroup>();

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<LiveViewGroup> getLiveViewGroupList() {
		return liveViewGroupList;
	}

	/**
	 * Replaces the stored list rather than copying it.
	 */
	public void setLiveViewGroupList(ArrayList<LiveViewGroup> liveViewGroupList) {
		this.liveViewGroupList = liveViewGroupList;
	}
}
