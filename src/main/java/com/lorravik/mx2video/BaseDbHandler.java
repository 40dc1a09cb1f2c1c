package com.lorravik.mx2video;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.lorravik.common.MxDbHandler;

import java.util.Date;

//
// Database handler of the video apps: the history table
// (id, video_id, title, data, time, current_position, duration; title is unique)
//
public class BaseDbHandler extends MxDbHandler {
	protected static final String HISTORY_TABLE = "history";

	public static class History {
		public String code;
		public String title;
		public String thumbnail;
		public Long position;
		public long duration = 0;
		/**
		 * Kept in data as "playlist" with its part and mode, so the video can be resumed.
		 */
		public BasePlaylist playlist = null;
		public int part = 0;
		public String mode = null;

		public History(String code, String title, String thumbnail, Long position) {
			this.code = code;
			this.title = title;
			this.thumbnail = thumbnail;
			this.position = position;
		}
	}

	public BaseDbHandler(Context context, String name, int version, Class<?>... tables) {
		super(context, name, version, tables);
	}

	/**
	 * A row with the same title is replaced, so each video is listed once, at its last time.
	 */
	public void addHistory(History h) {
		JsonObject data = new JsonObject();
		data.addProperty("title", h.title);
		data.addProperty("thumbnail", h.thumbnail);
		data.addProperty("duration", h.duration);
		if (h.playlist != null) {
			data.add("playlist", h.playlist.getAsJson());
			data.addProperty("part", h.part);
			data.addProperty("mode", h.mode);
		}

		ContentValues values = new ContentValues();
		values.put("video_id", h.code);
		values.put("title", h.title);
		values.put("data", data.toString());
		values.put("time", new Date().getTime());
		values.put("current_position", h.position);
		values.put("duration", h.duration);

		SQLiteDatabase db = getWritableDatabase();
		db.insertWithOnConflict(HISTORY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	public void deleteAllHistory() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(HISTORY_TABLE, null, null);
		db.close();
	}
}
