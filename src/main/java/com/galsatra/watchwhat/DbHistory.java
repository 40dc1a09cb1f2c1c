/*
 * Records watched videos in a SQLite table named history, one row per title, since insertOrUpdate
 * matches on title and a unique index covers that column. Title, thumbnail, duration and an
 * optional playlist live in the JSON object data_parsed, which is serialized into _data when built
 * and again in putToDB when enableData is set. After a row is loaded, init parses _data back into
 * data_parsed, and getPlaylist and getDuration read from that JSON rather than from the fields.
 */
package com.galsatra.watchwhat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.DbEntry;

import java.util.Date;

public class DbHistory extends DbEntry {
	public static String TABLE_NAME =  "history";
	static Gson	gs		= new Gson();
	public String _video_id;
	public String _title;
	public BasePlaylist _playlist;
	public long		_current_position;
	public long		_duration;
	public String _data;
	
	/**
	 * Builds a new playlist from the JSON each call when a playlist key is present; otherwise
	 * returns the field, which only the constructors set.
	 */
	public BasePlaylist getPlaylist()
	{
		if(data_parsed.get("playlist")!=null)
		{
	      _playlist=new BasePlaylist(data_parsed.get("playlist").getAsJsonObject());
		}
		return _playlist;
	}
	/**
	 * Duration comes from the JSON because getFromDB does not load a duration; a missing key or
	 * unreadable value gives 0.
	 */
	public Long getDuration()
	{
		Long duration;
		try
		{
	    	duration	= data_parsed.get("duration").getAsLong();
		}
		catch(Exception e)
		{
			duration=0l;
		}
		return duration;
	}
	
	public DbHistory()
	{
		super(TABLE_NAME);
	}
	
	public DbHistory(String video_id,String title,String thumbnail,long duration,long current_position)
	{
		super(TABLE_NAME);
		_video_id=video_id;
		// Duration is kept both in the JSON and in _duration; putToDB writes only the JSON copy.
		data_parsed		= new JsonObject();
		data_parsed.addProperty("title", title);
		data_parsed.addProperty("thumbnail", thumbnail);
		data_parsed.addProperty("duration", duration);
		_data 			= gs.toJson(data_parsed);
		// Entry time is the construction moment in milliseconds, indexed descending for
		// recent-first listing.
		_time   	    = (new Date()).getTime();
		_current_position   = current_position;
		_duration  = duration;
		_title = title;
		// With a null playlist, putToDB adds no playlist key to the JSON.
		_playlist=null;
		init();
	}

	public DbHistory(String video_id,String title,String thumbnail,long duration,long current_position,BasePlaylist playlist)
	{
		super(TABLE_NAME);
		_video_id=video_id;
		data_parsed		= new JsonObject();
		data_parsed.addProperty("title", title);
		data_parsed.addProperty("thumbnail", thumbnail);
		data_parsed.addProperty("duration", duration);
		_data 			= gs.toJson(data_parsed);
		_time   	    = (new Date()).getTime();
		_current_position   = current_position;
		_duration  = duration;
		_title = title;
		_playlist=playlist;
		init();
	}
	@Override
    public void init()
    {
    	try 
    	{
    	// Parsing runs only when data_parsed is still null, so a constructor-built object is left
    	// alone; a failed parse is swallowed and leaves it null.
    	if(enableData && data_parsed == null)
    		{
    			data_parsed= 	gs.fromJson(_data, JsonElement.class).getAsJsonObject();
    		}
    	}
    	catch (Exception e){}
    }
	
	// receiving data from DB
	@Override
	public void getFromDB(Cursor cursor)
	{
		// Columns id 0, video_id 1, title 2, data 3, time 4 and current_position 5 follow
		// dbTableCreate; the duration column is not read.
		_id 		= cursor.getInt(0);
		_video_id	= cursor.getString(1);
		_title 	    = cursor.getString(2);
		_data				= cursor.getString(3);
		_time				= cursor.getLong(4);
		_current_position	= cursor.getLong(5);
		init();
	}
	// put data to be store in db
	@Override
    public ContentValues putToDB()
    {
		ContentValues values = new ContentValues();
		if(enableData)
		{
		  // The playlist is merged into the JSON at save time, replacing any earlier playlist key.
		  if(_playlist!=null)	
		    data_parsed.add("playlist", _playlist.getAsJson());
		 _data = gs.toJson(data_parsed);
		}
		values.put("video_id"  			, _video_id);
		values.put("title" 	    , _title);
		values.put("data" 	    , _data);
		values.put("time"		        , _time);
		values.put("current_position"	, _current_position);
		return values;
    }
	public static  void dbTableCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS '"+TABLE_NAME+"' (id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT,"
				 + "title TEXT, data TEXT, time INTEGER,"
				 + "current_position INTEGER,duration INTEGER)");
		db.execSQL("CREATE INDEX "+ TABLE_NAME + "_time ON " + TABLE_NAME + "(time DESC)");
		// The index named _video_id covers title, so the title match in insertOrUpdate finds at
		// most one row and two videos with the same title share it.
		db.execSQL("CREATE UNIQUE INDEX "+ TABLE_NAME + "_video_id ON " + TABLE_NAME + "(title ASC);");
	}
    public static void dbTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME );
		dbTableCreate(db);
    	
    }
    @Override
    public boolean insertOrUpdate()
    {
        return super.insertOrUpdate("title = ?",new String[]{_title});
    }
}
