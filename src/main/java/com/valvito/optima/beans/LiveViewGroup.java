package com.valvito.optima.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A live view page: its title, its own items and the items of its sets.
 */
public class LiveViewGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private int groupWidth;
	private String title;
	private ArrayList<LiveViewItem> liveViewItemList = new ArrayList<LiveViewItem>();
	private ArrayList<LiveViewItem> liveViewSetList = new ArrayList<LiveViewItem>();

	public void setGroupWidth(int groupWidth) {
		this.groupWidth = groupWidth;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The group's own items followed by the items of its sets.
	 */
	public List<LiveViewItem> getLiveViewItemList() {
		ArrayList<LiveViewItem> items = new ArrayList<LiveViewItem>(liveViewItemList);
		items.addAll(liveViewSetList);
		return items;
	}

	public void setLiveViewItemList(ArrayList<LiveViewItem> liveViewItemList) {
		this.liveViewItemList = liveViewItemList;
	}

	public void setLiveViewSetList(ArrayList<LiveViewItem> liveViewSetList) {
		this.liveViewSetList = liveViewSetList;
	}
}
