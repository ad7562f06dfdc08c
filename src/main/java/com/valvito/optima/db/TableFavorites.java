/*
 * Defines the schema of the favorites SQLite table as column-name constants plus a create
 * statement, and supplies static create and upgrade routines that act on an open SQLiteDatabase.
 * An upgrade drops the table with all its rows and rebuilds it empty.
 */
package com.valvito.optima.db;

import android.database.sqlite.SQLiteDatabase;

import com.valvito.optima.util.Util;

public class TableFavorites {

	public static final String TABLE_NAME = "favorites";
	
	/**
	 * The _id column is plain text and not declared a primary key, so the table itself does not
	 * enforce unique ids.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_PARENT_ID = "parent_id";
	/**
	 * The five alarm counts and children_count are integer not null, so every insert must supply
	 * them; name, parent_id, the coordinates and root_path may be null.
	 */
	public static final String COLUMN_ALARMS_CRITICAL = "alarms_critical";
	public static final String COLUMN_ALARMS_MAJOR = "alarms_major";
	public static final String COLUMN_ALARMS_MINOR = "alarms_minor";
	public static final String COLUMN_ALARMS_WARNING = "alarms_warning";
	public static final String COLUMN_ALARMS_INFO = "alarms_info";
	public static final String COLUMN_CHILDREN_COUNT = "children_count";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_ROOT_PATH = "root_path";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" 
			+ COLUMN_ID + " text not null, "
			+ COLUMN_NAME + " text, "
			+ COLUMN_CATEGORY + " text not null, "
			+ COLUMN_PARENT_ID + " text, "
			+ COLUMN_ALARMS_CRITICAL + " integer not null, "
			+ COLUMN_ALARMS_MAJOR + " integer not null, "
			+ COLUMN_ALARMS_MINOR + " integer not null, "
			+ COLUMN_ALARMS_WARNING + " integer not null, "
			+ COLUMN_ALARMS_INFO + " integer not null, "
			+ COLUMN_CHILDREN_COUNT + " integer not null, "
			+ COLUMN_LATITUDE + " real, "
			+ COLUMN_LONGITUDE + " real, "
			+ COLUMN_ROOT_PATH + " text"
			+ ");";

	/**
	 * Logs the create statement at debug level, then runs it; execSQL throws if the table already
	 * exists because the statement has no if-not-exists clause.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Util.d(TableFavorites.class.getSimpleName(), DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The version numbers only feed the warning text: any upgrade, whatever the versions, discards
	 * the table's data and recreates it through onCreate.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Util.w(TableFavorites.class.getName(), "Upgrading database from version " 
				+ oldVersion + " to " + newVersion + ", which will destroy all old data for " + TABLE_NAME + " table");
		// IF EXISTS keeps the drop from failing when the table was never created, so the rebuild
		// still runs.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
