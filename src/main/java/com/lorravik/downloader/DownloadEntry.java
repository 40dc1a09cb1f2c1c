/*
 * A row of the "download" table. The DbEntry base holds id, time and the JSON data, and this class
 * adds a status column. New entries start with progress 0 and the current time. getFromDB reads
 * columns in table order, and putToDB adds status to the base values. The static dbTableCreate and
 * dbTableUpgrade are the hooks that a handler such as MxDbHandler finds by name and calls.
 */
package com.lorravik.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorravik.mx2video.DbEntry;

import java.util.Date;

/**
 * One download: data holds url, title, file and progress (0-100); status is kept in its own column.
 */
public class DownloadEntry extends DbEntry {
	public static final String TABLE_NAME 	= "download";
	static Gson	gs		= new Gson();

	/**
	 * Statuses are stored as the text "0" to "3", not as numbers.
	 */
	public static final String STATUS_QUEUED 	= "0";
	public static final String STATUS_RUNNING 	= "1";
	public static final String STATUS_DONE 		= "2";
	public static final String STATUS_FAILED 	= "3";

	public String _status = STATUS_QUEUED;

	public DownloadEntry()
	{
		super(TABLE_NAME);
	}

	public DownloadEntry(String url, String title, String file)
	{
		super(TABLE_NAME);
		data_parsed		= new JsonObject();
		data_parsed.addProperty("url", url);
		data_parsed.addProperty("title", title);
		data_parsed.addProperty("file", file);
		data_parsed.addProperty("progress", 0);
		_data 			= gs.toJson(data_parsed);
		_time 			= (new Date()).getTime();
	}

	// receiving data from DB
	@Override
	public void getFromDB(Cursor cursor)
	{
		// The indices follow the column order in dbTableCreate: id, time, data, status.
		_id 		= cursor.getInt(0);
		_time 		= cursor.getLong(1);
		_data 		= cursor.getString(2);
		_status 	= cursor.getString(3);
		init();
	}

	// put data to be store in db
	@Override
	public ContentValues putToDB()
	{
		ContentValues values = super.putToDB();
		values.put("status", _status);
		return values;
	}

	public void dbDelete(String where, String[] args)
	{
		DbFunc.delete(DownloadEntry.class, where, args);
	}

	//create table
	public static void dbTableCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS '" + TABLE_NAME + "' (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
				+ "data TEXT, status TEXT)");
		db.execSQL("CREATE INDEX " + TABLE_NAME + "_time ON " + TABLE_NAME + "(time DESC)");
	}

	public static void dbTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table, so every queued and finished download row is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		dbTableCreate(db);
	}
}
