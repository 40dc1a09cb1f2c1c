package com.lorravik.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//
// Database handler: creates and upgrades the tables of the DbEntry classes it is given
//
public class MxDbHandler extends SQLiteOpenHelper {
	protected Class<?>[] mTables;

	public MxDbHandler(Context context, String name, int version, Class<?>... tables) {
		super(context, name, null, version);
		mTables = tables;
	}

	// Callers close the database they get, from several threads: each get holds its own
	// reference, so one caller's close does not close it under another.
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table class has a static dbTableCreate(SQLiteDatabase)
		for (Class<?> cls : mTables) {
			try {
				cls.getMethod("dbTableCreate", SQLiteDatabase.class).invoke(null, db);
			} catch (Exception ex) {
				Log.e("MxLog", "dbTableCreate fail " + cls.getName(), ex);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each table class has a static dbTableUpgrade(SQLiteDatabase, int, int)
		for (Class<?> cls : mTables) {
			try {
				cls.getMethod("dbTableUpgrade", SQLiteDatabase.class, int.class, int.class).invoke(null, db, oldVersion, newVersion);
			} catch (Exception ex) {
				Log.e("MxLog", "dbTableUpgrade fail " + cls.getName(), ex);
			}
		}
	}
}
