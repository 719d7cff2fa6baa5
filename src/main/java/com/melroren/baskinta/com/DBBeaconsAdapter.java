/*
 * Wraps one SQLite table of beacons in beacons.db. open() must be called first, because it builds
 * the helper and the writable database that every other method uses, and close() releases them.
 * Insert and update build their row from one shared set of column values, so both always write the
 * same eleven fields. disableAllBeacons clears the enabled flag on every row, so rows that are not
 * updated afterwards stay disabled.
 */
package com.melroren.baskinta.com;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app definition, kept in SQLite; _id is the beacon id
 */
public class DBBeaconsAdapter {

	private static final String DATABASE = "beacons.db";
	private static final String TABLE = "beacons";

	private final Context context;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		this.context = context;
	}

	public DBBeaconsAdapter open() {
		// The schema is version 1; on an upgrade, onUpgrade drops the table and recreates it
		// empty, so every stored beacon is lost.
		helper = new SQLiteOpenHelper(context, DATABASE, null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, "
						+ "major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, "
						+ "redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				onCreate(db);
			}
		};
		// Creates the file and the table on first use; it can throw SQLiteException if the
		// database cannot be opened.
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes db, so the adapter needs another open() before it is used
		// again.
		helper.close();
	}

	public int disableAllBeacons() {
		ContentValues values = new ContentValues();
		// The boolean is stored as 0 in the INTEGER column, the same form that addBeacon and
		// updateBeacon write.
		values.put("enabled", false);
		// Has no where clause, so every row is changed; it returns the number of rows affected.
		return db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Returns all columns ordered by _id ascending; the caller owns the cursor and must close
		// it.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude,
			double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Returns the new row id, or -1 if the insert fails, for example when the _id already
		// exists, because insert does not replace rows.
		return db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message,
				redirectUrl, distance, timeout));
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude,
			double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Matches on _id and writes the same _id back; it returns 0 when no row has this id, so
		// nothing is created in that case.
		return db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message,
				redirectUrl, distance, timeout), "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor,
			double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
