/*
 * Holds one item's label and render settings, and derives its color, text and percentage by
 * parsing a comma-separated renderedValue string in setRenderedValue. Those three can also be set
 * directly. A color that starts with "#" is first looked up in Constants.COLOR_CODES_VALUES.
 * equals, hashCode and toString cover all seven fields, so two items compare equal only when both
 * the raw string and the parsed values match.
 */
package com.valvito.optima.beans;

import com.valvito.optima.util.Constants;

import java.io.Serializable;
import java.util.StringTokenizer;

public class LiveViewItem implements Serializable {
	private static final long serialVersionUID = -1725407213114023061L;
	
	private String label;
	private String renderOption;
	private String renderType;
	private String renderedValue;
	private String color;
	private String text;
	private int percentage;
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public String getRenderOption() {
		return renderOption;
	}

	public void setRenderOption(String renderOption) {
		this.renderOption = renderOption;
	}
	
	public String getRenderType() {
		return renderType;
	}

	public void setRenderType(String renderType) {
		this.renderType = renderType;
	}


	public String getRenderedValue() {
		return renderedValue;
	}

	/**
	 * Stores the raw string, then splits it on commas and applies each token. For example,
	 * "color:#abc,text:Down,percentage=40" sends "#abc" to setColorFromCode, sets text to "Down"
	 * and sets percentage to 40. Fields not named in the string keep their earlier values. Tokens
	 * with unknown names, or with neither ":" nor "=", are skipped. A null argument makes the
	 * StringTokenizer throw NullPointerException, and a non-numeric percentage makes
	 * Integer.parseInt throw NumberFormatException after renderedValue is already stored.
	 */
	public void setRenderedValue(String renderedValue) {
		this.renderedValue = renderedValue;
		StringTokenizer st = new StringTokenizer(renderedValue, ",");
		// The countTokens check is needed because the do-while runs its body once before testing
		// hasMoreTokens, so without it an empty or comma-only string would reach nextToken.
		if (st.countTokens() > 0) {
			do {
				final String temp = st.nextToken();
				// The colon is tested first and the split is at the first colon, so "text=a:b"
				// yields the name "text=a", which matches nothing.
				if (temp.indexOf(":") != -1) {
					final String name = temp.substring(0, temp.indexOf(":"));
					final String value = temp.substring(temp.indexOf(":") + 1,
							temp.length());
					
					if (name.equals("color")) {
						if (value!= null && value.startsWith("#")) {
							setColorFromCode(value);
						} else {
							setColor(value);
						}
					} else if (name.equals("text")) {
						setText(value);
					}
				} else if (temp.indexOf("=") != -1) {
					final String name = temp.substring(0, temp.indexOf("="));
					final String value = temp.substring(temp.indexOf("=") + 1,
							temp.length());
					
					if (name.equals("percentage")) {
						setPercentage(Integer.parseInt(value));
					}
				}
			} while (st.hasMoreTokens());
		}
	}

	/**
	 * Replaces a "#"-prefixed code with its mapped value when the map holds that exact key;
	 * otherwise the code itself is kept as the color.
	 */
	private void setColorFromCode(final String value) {
		if (Constants.COLOR_CODES_VALUES.containsKey(value)) {
			color = Constants.COLOR_CODES_VALUES.get(value);
		} else {
			color = value;
		}
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + percentage;
		result = prime * result
				+ ((renderOption == null) ? 0 : renderOption.hashCode());
		result = prime * result
				+ ((renderType == null) ? 0 : renderType.hashCode());
		result = prime * result
				+ ((renderedValue == null) ? 0 : renderedValue.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LiveViewItem other = (LiveViewItem) obj;
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (percentage != other.percentage)
			return false;
		if (renderOption == null) {
			if (other.renderOption != null)
				return false;
		} else if (!renderOption.equals(other.renderOption))
			return false;
		if (renderType == null) {
			if (other.renderType != null)
				return false;
		} else if (!renderType.equals(other.renderType))
			return false;
		if (renderedValue == null) {
			if (other.renderedValue != null)
				return false;
		} else if (!renderedValue.equals(other.renderedValue))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LiveViewItem [label=" + label + ", renderOption="
				+ renderOption + ", renderType=" + renderType
				+ ", renderedValue=" + renderedValue + ", color=" + color
				+ ", text=" + text + ", percentage=" + percentage + "]";
	}
}
