/*
 * Central constants shared across the app: a debug flag, a preferences file name, a checked-items
 * key, several durations, display labels, and a lookup from hex color strings to color names.
 * Nested classes group related codes: update intervals, severity display colors, list sort modes,
 * report timelines, and the string codes used to filter, classify and act on events and to
 * aggregate reports. Everything is fixed when the class loads except two static fields: the color
 * map, which stays writable, and the last selected timeline option, which any caller may reassign.
 */
package com.valvito.optima.util;

import android.graphics.Color;

import java.util.HashMap;

public class Constants {
	
	public static final boolean DEBUG = true; 
	
	public static final String CHECKED_ITEMS = "checkedItemsConstant";
	
	public static final String PREFERENCES_FILE = "Preferences.data";
	
	public static final int SPLASH_SCREEN_LENGTH = 1000;
	
	public static final int LOGIN_ACTIVITY_SPLIT_LENGTH = 2000;
	
	//time out for the simulated refreshing
	public static final int SIMULATED_REFRESH_LENGTH = 5000;
	
	/**
	 * Keys are upper-case "#RRGGBB" strings, filled by the static block below when the class
	 * loads; lookup is exact and case-sensitive, so "#0080ff" finds nothing.
	 */
	public static HashMap<String, String> COLOR_CODES_VALUES = new HashMap<String, String>();
	
	public static final String[] MAP_INFO_DIALOG_LIST_ITEMS = { "Get Directions", "Site Information" };
	
	static {
		COLOR_CODES_VALUES.put("#0080FF", "blue");
		COLOR_CODES_VALUES.put("#009900", "green");
		COLOR_CODES_VALUES.put("#00FFFF", "cyan");
		COLOR_CODES_VALUES.put("#FFFF00", "yellow");
		COLOR_CODES_VALUES.put("#FF8000", "orange");
		COLOR_CODES_VALUES.put("#FF3030", "red");
	}
	
	/**
	 * Values are milliseconds built from minutes or seconds: MINUTES_5 is 5 * 60 * 1000 = 300000.
	 */
	public static final class UPDATE_INTERVAL {
		public static final int MINUTES_5 = 5 * 60 * 1000;
		public static final int MINUTES_2 = 2 * 60 * 1000;
		public static final int SECONDS_60 = 60 * 1000;
	}
	
	/**
	 * Color.argb packs alpha and RGB into one int; alpha 255 makes every color fully opaque, so
	 * CRITICAL is 0xFFFF0000.
	 */
	public static final class SEVERITY_COLORS {
		public static final int CRITICAL = Color.argb(255, 255, 0, 0);
		public static final int MAJOR = Color.argb(255, 247, 163, 0);
		public static final int MINOR = Color.argb(255, 246, 235, 20);
		public static final int WARNING = Color.argb(255, 0, 255, 255);
		public static final int INFO = Color.argb(255, 87, 185, 71);
	}
	
	/**
	 * Consecutive codes from 0; Util defines comparators for the alphabetical, criticality and
	 * total-alarm orderings.
	 */
	public static final class ListSorting {
		public static final int ALPHABETICAL_ASCENDING = 0;
		public static final int ALPHABETICAL_DESCENDING = 1;
		public static final int HIGHEST_CRITICALITY = 2;
		public static final int TOTAL_ALARMS_COUNT = 3;
	}
	
	/**
	 * Codes run 0 to 7 from the shortest span to the longest.
	 */
	public static final class ReportsTimeline {
		public static final int DAY_1      = 0;
		public static final int DAY_6      = 1;
		public static final int MONTH_1    = 2;
		public static final int MONTH_3    = 3;
		public static final int MONTH_6    = 4;
		public static final int YEAR_1     = 5;
		public static final int YEAR_5     = 6;
		public static final int YEAR_10    = 7;
	}
	
	public static final class EVENT {
		public static final class TIMELINE {
			public static final String MOST_RECENT_SELECTOR = "MOST_RECENT";
			public static final String ALL_SELECTOR = "ALL";
			public static final String CUSTOM_SELECTOR = "CUSTOM";
			/**
			 * These codes are not consecutive (1, 3, 6, 7, 8) and are strings, so compare them
			 * with equals, not by number.
			 */
			public static final String THIS_WEEK = "1";
			public static final String THIS_MONTH = "3";
			public static final String CUSTOM = "6";
			public static final String TODAY = "7";
			public static final String YESTERDAY = "8";
		}
		public static final class STATUS {
			/**
			 * Status codes are the strings "-2", "-1" and "0", so matching is textual.
			 */
			public static final String PENDING = "-2";
			public static final String ACKNOWLEDGED = "-1";
			public static final String CLEARED = "0";
		}
		/**
		 * Codes rise with seriousness from INFO to CRITICAL; HARMLESS is declared last, but its
		 * value falls between INFO and WARNING.
		 */
		public static final class SEVERITY {
			public static final String CRITICAL = "60";
			public static final String MAJOR = "50";
			public static final String MINOR = "40";
			public static final String WARNING = "30";
			public static final String INFO = "10";
			public final static String HARMLESS = "20";
		}
		public static final class ACTION {
			public static final String ACKNOWLEDGE = "ack";
			public static final String CLEAR = "clr";
			public static final String GENERATE_TROUBLE_TICKET = "gtt";
			public static final String READ = "read";
		}
		public static final class REQUEST_TYPE {
			/**
			 * Boxed Integer constants; compare them with equals rather than ==, which tests object
			 * identity.
			 */
			public static final Integer SINGLE = 2;
			public static final Integer MULTIPLE = 3;
		}
	}
	
	/**
	 * AGG_TYPE names how finely values are grouped; TIME_SPAN names how long a period is covered.
	 */
	public static class REPORT {
		public static class AGG_TYPE {
			public static final String HOUR = "hourly";
			public static final String DAY = "daily";
			public static final String WEEK = "weekly";
			public static final String MONTH = "monthly";
			public static final String YEAR = "yearly";
		}
		public static class TIME_SPAN {
			public static final String DAY = "day";
			public static final String WEEK = "week";
			public static final String MONTH = "month";
			public static final String YEAR = "year";
		}
	}
	
	/**
	 * Mutable shared state that starts at the most-recent selector; it lives only in memory, so it
	 * resets whenever the process restarts.
	 */
	public static String sLastSelectedTimeOption = EVENT.TIMELINE.MOST_RECENT_SELECTOR;
	
}
