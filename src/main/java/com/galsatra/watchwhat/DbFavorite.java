/*
 * Keeps followed series in a SQLite table named favorite, one row per unique stub, and maps each
 * row to the public fields in a fixed column order through getFromDB and putToDB. The static
 * helpers add, remove, test and patch rows by stub through the inherited DbFunc.
 * updateLastChapterAll reads every stored last-chapter id and sends the joined stubs to a JS API
 * call. Its callback later compares each reply against those ids, writes back strictly newer
 * chapters and may raise one notification. The static lastChapterIds map is the state shared
 * between that query and the asynchronous callback.
 */
package com.galsatra.watchwhat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adwhirl.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mxjs.MxWebView;

import java.util.HashMap;
import java.util.Map;

public class DbFavorite extends DbEntry {
	public static final String TABLE_NAME 	= "favorite";
	static Gson	gs		= new Gson();
	public String _stub;
	public String _title;
	public String _chapter_stub;
	public String _chapter_title;
	/**
	 * Chapter id 0 is the value addFavorite treats as having no chapter to compare, so it takes
	 * the plain upsert path.
	 */
	public int _chapter_id = 0;
	public String _chapter_last_stub;
    public String _chapter_last_title;
	/**
	 * Latest released chapter, written only through updateLastChapter, separate from the chapter
	 * fields that addFavorite advances.
	 */
	public int _chapter_last_id = 0;
	/**
	 * Indexed descending by dbTableCreate; in this class it is only assigned by getFromDB, so new
	 * objects store 0.
	 */
	public long _time_last_update = 0;
	public String _image;
	public BasePlaylist _playlist;
	public DbFavorite()
	{
		super(TABLE_NAME);
	}
	public DbFavorite(String stub,String title,String image)
	{
		super(TABLE_NAME);
		_stub=stub;
		_title=title;
		_image=image;
		// Fields are assigned before init() so that it sees them.
		init();
	}
	
	public DbFavorite(String stub,String title,String chapter_stub,String chapter_title,int chapter_id,String image)
	{
		super(TABLE_NAME);
		_stub=stub;
		_title=title;
		_chapter_stub=chapter_stub;
		_chapter_title=chapter_title;
		_chapter_id=chapter_id;
	    _image=image;
		init();
	}
	
	// receiving data from DB
		@Override
		public void getFromDB(Cursor cursor)
		{
			// Column indices follow the CREATE TABLE order (id 0, stub 1 … time 11, data 12), so
			// any schema change must be mirrored here and in putToDB.
			_id 		= cursor.getInt(0);
			_stub				=cursor.getString(1);
			_title				=cursor.getString(2);
			_chapter_stub		=cursor.getString(3);
			_chapter_title		=cursor.getString(4);
			_chapter_id			=cursor.getInt(5);
			_chapter_last_stub	=cursor.getString(6);
            _chapter_last_title =cursor.getString(7);
            _chapter_last_id    =cursor.getInt(8);
			_image				=cursor.getString(9);
			_time_last_update	=cursor.getLong(10);
			_time				=cursor.getLong(11);
			_data				=cursor.getString(12);
            init();
		}
		// put data to be store in db
		@Override
	    public ContentValues putToDB()
	    {
			// id is left out so AUTOINCREMENT assigns it on insert; every other key matches a
			// column name in dbTableCreate.
			ContentValues values = new ContentValues();
			values.put("stub"  					, _stub);
			values.put("title"  					, _title);
			values.put("chapter_stub"  			, _chapter_stub);
			values.put("chapter_title"  			, _chapter_title);
			values.put("chapter_id"  				, _chapter_id);
			values.put("chapter_last_stub"  		, _chapter_last_stub);
			values.put("chapter_last_title"  		, _chapter_last_title);
			values.put("chapter_last_id"    , _chapter_last_id);
			values.put("image"  			        , _image);
			values.put("time_last_update"			, _time_last_update);
			values.put("time"  			            , _time);
			values.put("data"  			            , _data);
			return values;
	    }

		
	//create table
	public static  void dbTableCreate(SQLiteDatabase db)
	{
		
		// stub is UNIQUE, so every lookup, update and delete below by stub touches at most one
		// row.
		db.execSQL("CREATE TABLE IF NOT EXISTS '"+TABLE_NAME+"' ( id INTEGER PRIMARY KEY AUTOINCREMENT, stub TEXT UNIQUE,"
				+ "title TEXT, chapter_stub TEXT, chapter_title TEXT,"
				+ "chapter_id INTEGER,chapter_last_stub TEXT, chapter_last_title TEXT, chapter_last_id INTEGER, image TEXT, "
				+ " time_last_update INTEGER "
				+ " , time INTEGER , data TEXT);");
		db.execSQL("CREATE INDEX "+ TABLE_NAME + "_time ON " + TABLE_NAME + "(time_last_update DESC)");
	}
	public static void dbTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops every saved favorite and rebuilds the empty table; the version
		// numbers are not looked at.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME );
		dbTableCreate(db);
	}
	// update function
    @Override
    public boolean insertOrUpdate()
    {
        // Rows are matched by stub; concatenating with "" turns a null stub into the text "null".
        return super.insertOrUpdate("stub = ?",new String[]{_stub+""});
    }
    public static void addFavorite(String stub,String title,String chapter_stub,String chapter_title,int chapter_id,String image)
    {
    	// With no chapter id the row goes straight through insertOrUpdate, carrying default zeros
    	// for the last-chapter and time fields.
    	if(chapter_id==0)
    	{
    		 
    		(new DbFavorite(stub,title,chapter_stub,chapter_title,chapter_id,image)).insertOrUpdate();
    	}
    	else
    	{
    		// A null result is treated as no row for this stub yet.
    		DbFavorite d=(DbFavorite) DbFavorite.DbFunc.get1(DbFavorite.class, "stub = ?" ,new String[]{stub});
        	if(d==null)
        	{
        		  
        		(new DbFavorite(stub,title,chapter_stub,chapter_title,chapter_id,image)).insert(); 
        	}
        	else
        	{
        		d._title=title;
        		// The stored chapter only moves forward: stored 5 and incoming 3 keeps 5, incoming
        		// 7 replaces it with 7; the title is refreshed either way, the image is not.
        		if(d._chapter_id<chapter_id)
        		{   
        			d._chapter_stub=chapter_stub;
        			d._chapter_title=chapter_title;
        			d._chapter_id=chapter_id;
        		}
        		d.update();
        	}
    		
    	}
    }
    public static void removeFavorite(String stub)
    {
    	DbFavorite.DbFunc.delete(DbFavorite.class, "stub = ?" ,new String[]{stub+""});
    }
    public static boolean isFavorite(String stub)
    {
    	boolean res=false;
    	// Any count of one or more means the stub is a favorite.
    	if(DbFavorite.DbFunc.count(DbFavorite.class, "stub = ? " ,new String[]{stub+""})>=1)
    		res=true;
    	return res;
    }
    public static void updateLastChapter(String stub,String chapter_last_stub,String chapter_last_title,int chapter_last_id)
   {
	// Only the three last-chapter columns are written, leaving the user's own chapter fields and
	// the rest of the row as they are.
	ContentValues c = new ContentValues();
	c.put("chapter_last_id", chapter_last_id);
	c.put("chapter_last_title", chapter_last_title);
	c.put("chapter_last_stub", chapter_last_stub);
	DbFavorite.DbFunc.update(DbFavorite.class, "stub = ?" ,new String[]{stub}, c);

  }
/**
 * Maps stub to stored chapter_last_id; replaced with a new map on each updateLastChapterAll call
 * and read later inside that call's callback.
 */
static Map<String,Integer> lastChapterIds;

  public static void updateLastChapterAll()
  {
	  lastChapterIds =new HashMap<String,Integer>();
      SQLiteDatabase db = MxApp.db.getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT chapter_last_id,stub FROM "+TABLE_NAME, null);
      String res="";
      if(cursor.moveToFirst())
      {   
       do
       {
    	   // Builds a comma-terminated list, for example stubs x and y give "x,y," before the
    	   // trailing comma is cut off below.
    	   res += cursor.getString(1)+",";
    	   lastChapterIds.put(cursor.getString(1), cursor.getInt(0));
       }while(cursor.moveToNext());
      }
      cursor.close();
      // ask the JS api for the latest chapters of all favorites
      if(!(res.length()==0))
      {
      res=res.substring(0, res.length() - 1);
      MyApplication.app.waitJsReady();
      // callback_id is left as a bare JS name inside the script, for the callback-id runner to
      // define, so the reply can be routed to this callback.
      MyApplication.app.jsRunCallbackId("api_favorite_update('"+res+"',callback_id)", 
      new MxWebView.MxJsInCallBack() {
			
			@Override
			public void callBack(JsonObject obj) {
				int id;
				int last_id;
				 
				// The reply is expected to hold data.chapters, an array of objects each carrying
				// serie_stub, id, stub and title.
				JsonArray arr	= obj.get("data").getAsJsonObject().get("chapters").getAsJsonArray();
				String updateList = "";
				for(int i=0;i<arr.size();i++)
				{
					JsonObject o= arr.get(i).getAsJsonObject();
					id=lastChapterIds.get(o.get("serie_stub").getAsString());
					last_id=o.get("id").getAsInt();
					// Only strictly newer ids are saved: stored 12 and reply 13 updates the row
					// and lists the title, reply 12 does nothing.
					if(last_id>id)
					{
						updateLastChapter(o.get("serie_stub").getAsString(),o.get("stub").getAsString(),o.get("title").getAsString(),last_id);
						updateList += o.get("title").getAsString()+" ";
						 
					}
				}
				
				// The notification is shown only when at least one title was collected and the
				// enableNotification preference, true by default, is on.
				if(!updateList.equals("")&&WWApp.prefs.getBoolean("enableNotification", true))
					MxUtil.showNotification(R.drawable.ic_launcher, "New episode released!", updateList, WWApp.context);
			}
		});  
      }
 }
   
}
