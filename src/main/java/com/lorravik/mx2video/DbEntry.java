/*
 * Maps rows of an SQLite table with columns id, time and data onto objects whose free-form fields
 * live in a JSON object stored as text in data. The static DbFunc helpers take a Class, read its
 * public static TABLE_NAME by reflection, query that table and build one instance per row with the
 * no-arg constructor and then getFromDB. Instance methods read and write the row named by the
 * object's table field and _id. Before each write, putToDB turns data_parsed back into the data
 * text. Database handles come from MxApp.db.
 */
package com.lorravik.mx2video;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbEntry {
    /**
     * One Gson instance shared by all entries for parsing and serialising the data column.
     */
    static final Gson gs = new Gson();
    
    public static final String TABLE_NAME = "table";
    /**
     * Instance methods use this name, not the class's TABLE_NAME, so it stays this class's
     * constant unless the String constructor or a subclass assigns it.
     */
    public String table = TABLE_NAME;
    
    public long _id = 0;
    public long _time = 0;
    public String _data = "{}";
    /**
     * Parsed form of _data; stays null until init succeeds on a JSON object.
     */
    public JsonObject data_parsed;
    
    /**
     * When false, init skips parsing and putToDB writes _data exactly as set.
     */
    protected boolean enableData = true;
    
    public static class DbFunc {
        
        /**
         * Returns null for a class without a public static TABLE_NAME field; a subclass that
         * declares its own TABLE_NAME hides this class's one.
         */
        protected static String getTable(Class<?> cls) {
            String table = null;            
            
            try {
                // Reading the static field TABLE_NAME (null instance) from class cls
                table = (String)cls.getField("TABLE_NAME").get(null);
            } catch (Exception e) {
                // Do not warn. This is non-DbEntry classes
            }
            
            return table;
        }
        
        public static void update(Class<?> cls, String where, String[] whereArgs, ContentValues values) {
            SQLiteDatabase db = MxApp.db.getWritableDatabase();
            String table = DbFunc.getTable(cls);
            
            db.update(table, values, where, whereArgs);
            
            db.close();
        }
        
        /**
         * Builds an entry from the first matching row only; returns null when nothing matches or
         * the class cannot be instantiated.
         */
        public static DbEntry get1(Class<?> cls, String where, String[] whereArgs) {
            SQLiteDatabase db = MxApp.db.getReadableDatabase();
            String table = DbFunc.getTable(cls);
            
            String selectQuery = "SELECT  * FROM " + table + " WHERE " + where;
            Cursor cursor = db.rawQuery(selectQuery, whereArgs);
            
            DbEntry ret = null;
            if (cursor.moveToFirst()) {
                try {
                    // newInstance needs a public no-argument constructor on cls.
                    ret = (DbEntry)cls.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                }
                ret.getFromDB(cursor);
            }
            cursor.close();
            return ret;
        }
        
        /**
         * Returns an empty list when nothing matches. If instantiation fails partway, it returns
         * the rows built so far.
         */
        public static List<DbEntry> get(Class<?> cls, String where, String[] whereArgs) {
            List<DbEntry> ret = new ArrayList<DbEntry>();
            SQLiteDatabase db = MxApp.db.getReadableDatabase();
            String table = DbFunc.getTable(cls);
            
            String selectQuery = "SELECT  * FROM " + table + " WHERE " + where;
            Cursor cursor = db.rawQuery(selectQuery, whereArgs);
            if (cursor.moveToFirst()) {
                do {
                    DbEntry ds;
                    try {
                        ds = (DbEntry)cls.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        cursor.close();
                        return ret;
                    }
                    ds.getFromDB(cursor);
                    ret.add(ds);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return ret;
        }
        
        /**
         * Counts rows by running the full select and taking the cursor's row count. Any exception
         * leaves the result at 0.
         */
        public static int count(Class<?> cls, String where, String[] whereArgs) {
            SQLiteDatabase db = MxApp.db.getReadableDatabase();
            String table = DbFunc.getTable(cls);
            int ret = 0;
            
            String selectQuery = "SELECT  * FROM " + table + " WHERE " + where;
            try {
                Cursor cursor = db.rawQuery(selectQuery, whereArgs);
                ret = cursor.getCount();
                cursor.close();
                
                db.close();
            } catch (Exception e) {
                db.close();
            }
            return ret;
        }
        
        /**
         * A null or non-positive limit reads every row; for example, limit 5 gives "SELECT  * FROM
         * table LIMIT 5" for this class.
         */
        public static List<DbEntry> getAll(Class<?> cls, Integer limit) {
            List<DbEntry> ret = new ArrayList<DbEntry>();
            
            String table = DbFunc.getTable(cls);
            String selectQuery = "SELECT  * FROM " + table;
            
            if (limit != null && limit > 0) {
                selectQuery += " LIMIT " + limit;
            }
            
            SQLiteDatabase db = MxApp.db.getWritableDatabase();            
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    DbEntry ds;
                    try {
                        ds = (DbEntry)cls.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        cursor.close();
                        return ret;
                    }
                    ds.getFromDB(cursor);
                    ret.add(ds);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return ret;
        }
        
        public static void delete(Class<?> cls, String where, String[] whereArgs) {
            SQLiteDatabase db = MxApp.db.getWritableDatabase();            
            String table = DbFunc.getTable(cls);
            
            db.delete(table, where, whereArgs);            
            db.close();
        }

        /**
         * Matches on the id column, the autoincrement key created by dbTableCreate.
         */
        public static void deleteById(Class<?> cls, long _id) {
            SQLiteDatabase db = MxApp.db.getWritableDatabase();
            String table = DbFunc.getTable(cls);
            
            db.delete(table, "id = ?", new String[] { String.valueOf(_id) });
            db.close();
        }

        public static void deleteAll(Class<?> cls) {
            String table = DbFunc.getTable(cls);
            SQLiteDatabase db = MxApp.db.getWritableDatabase();
            
            // An empty where clause makes SQLiteDatabase.delete remove every row of the table.
            db.delete(table,"",null);
            db.close();
        }
    }
    
    /* obj functions */
    public DbEntry() { };
    
    /**
     * Stamps the entry with the current time in milliseconds, then parses the default "{}" so
     * data_parsed starts as an empty object.
     */
    public DbEntry(int id) {
        _id = id;
        _time = new Date().getTime();
        init();
    }
    
    public DbEntry(Cursor cursor) {
        getFromDB(cursor);
    }
    
    public DbEntry(String table) {
        this.table = table;
    }
    
    /**
     * A parse failure, such as null text or JSON that is not an object, is swallowed and
     * data_parsed keeps its previous value.
     */
    public void init() {
        try {
            if (enableData)
                data_parsed = gs.fromJson(_data, JsonElement.class).getAsJsonObject();
        } catch (Exception e) {
        }
    }
    
    /**
     * Reads columns by position, so the select must return id, time and data in the order
     * dbTableCreate defines.
     */
    public void getFromDB(Cursor cursor) {
        _id = cursor.getInt(0);
        _time = cursor.getLong(1);
        _data = cursor.getString(2);
        
        init();
    }
    
    /**
     * The id is left out, so inserts get a fresh autoincrement key and updates never change the
     * key.
     */
    public ContentValues putToDB() {
        ContentValues values = new ContentValues();
        
        // With enableData, a parsed data_parsed is the source of truth, and any direct change to
        // _data is overwritten here.
        if (enableData && data_parsed != null)
            _data = gs.toJson(data_parsed);            
        
        values.put("time", _time);
        values.put("data", _data);
        
        return values;
    }
    
    /**
     * Returns null when data_parsed is null or the key is absent.
     */
    public JsonElement getData(String key) {
        JsonElement ret = null;
        
        try {
            ret = data_parsed.get(key);
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    /**
     * Returns null for a missing key or a value with no string form, such as a nested object.
     */
    public String getS(String key) {
        String ret = null;
        
        try {
            ret = data_parsed.get(key).getAsString();
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    public Integer getI(String key) {
        Integer ret = null;
        
        try {
            // Gson converts numeric strings too: {"n":"5"} gives 5 for key n, while {"n":"x"}
            // throws and yields null.
            ret = data_parsed.get(key).getAsInt();
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    public Boolean getB(String key) {
        Boolean ret = null;
        
        try {
            // A non-boolean string such as "yes" converts to false rather than null.
            ret = data_parsed.get(key).getAsBoolean();
        } catch (Exception e) {
        }
        
        return ret;
    }
    
    /* DB functions */
    public static void dbTableCreate(SQLiteDatabase db) {
        // Create table
        db.execSQL("CREATE TABLE IF NOT EXISTS '" + TABLE_NAME + 
                "' (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER," +
                "data TEXT)");

        // Create index
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_time ON '" + TABLE_NAME + "'(time DESC)");
    }

    /**
     * Both version numbers are ignored; the table and all its rows are dropped.
     */
    public static void dbTableUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
    
    public boolean insert() {
        SQLiteDatabase db = MxApp.db.getWritableDatabase();
        ContentValues values = putToDB();
        
        // SQLiteDatabase.insert returns the new row id or -1 on failure, so _id tells a saved
        // entry from a failed one.
        _id = db.insert(table, null, values);
        
        db.close();
        return _id != -1;
    }

    public boolean update() {
        // An _id of 0 means never saved and -1 a failed insert; neither names a row.
        if (_id == 0 || _id == -1)
            return false;
        
        SQLiteDatabase db = MxApp.db.getWritableDatabase();
        ContentValues values = putToDB();
        
        db.update(table, values, "id = ?", new String[] { _id + "" });
        
        db.close();
        
        // Returns true whether or not any row matched the id.
        return true;
    }
    
    public boolean insertOrUpdate() {
        // With _id 0 no autoincrement row matches, so this inserts; unlike insert(), it leaves _id
        // unchanged.
        return insertOrUpdate("id = ?", new String[] { _id + "" });
    }
    
    public boolean insertOrUpdate(String where, String[] whereArgs) {
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + where;
        
        SQLiteDatabase db = MxApp.db.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, whereArgs);
        // Zero matches leads to an insert; otherwise every matching row gets the same time and
        // data values.
        int numRow = cursor.getCount();
        cursor.close();
        
        ContentValues values = putToDB();
        if (numRow == 0) {
            db.insert(table, null, values);
        } else {
            db.update(table, values, where, whereArgs);
        }
        
        db.close();
        
        return true;
    }
    
    public void delete() {
        SQLiteDatabase db = MxApp.db.getWritableDatabase();
        
        db.delete(table, "id = ?", new String[] { _id + "" });
        
        db.close();
    }
    
    /**
     * Loads the matching row into this object, _id included; if no row matches, every field keeps
     * its value.
     */
    public void getById(long _id) {
        SQLiteDatabase db = MxApp.db.getReadableDatabase();
        
        String selectQuery = "SELECT  * FROM " + table + " WHERE id = ? ";
        
        Cursor cursor = db.rawQuery(selectQuery, new String[] { _id + "" });
        if (cursor.moveToFirst()) {
            getFromDB(cursor);
        }
        cursor.close();
    }
}
