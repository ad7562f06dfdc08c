/*
 * Holds the chart settings of a report: a list of ReportItem series, the render type, the caption,
 * the two axis labels, the title, the name and maxSiteCount. Name, title and maxSiteCount can be
 * set but have no getter here.
 */
package com.valvito.optima.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * How a report is charted: its items, chart type, caption and axis labels.
 */
public class ReportDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int maxSiteCount;
	/**
	 * Starts empty, so getReportItems gives an empty list, not null, until a caller sets another
	 * list; the getter returns the stored list itself.
	 */
	private ArrayList<ReportItem> reportItems = new ArrayList<ReportItem>();
	/**
	 * Stays "COLUMN" unless setRenderType replaces it; setting null is stored as given.
	 */
	private String renderType = "COLUMN";
	private String caption;
	private String xLabel;
	private String yLabel;
	private String title;

	public void setName(String name) {
		this.name = name;
	}

	public void setMaxSiteCount(int maxSiteCount) {
		this.maxSiteCount = maxSiteCount;
	}

	public ArrayList<ReportItem> getReportItems() {
		return reportItems;
	}

	public void setReportItems(ArrayList<ReportItem> reportItems) {
		this.reportItems = reportItems;
	}

	public String getRenderType() {
		return renderType;
	}

	public void setRenderType(String renderType) {
		this.renderType = renderType;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getxLabel() {
		return xLabel;
	}

	public void setxLabel(String xLabel) {
		this.xLabel = xLabel;
	}

	public String getyLabel() {
		return yLabel;
	}

	public void setyLabel(String yLabel) {
		this.yLabel = yLabel;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
