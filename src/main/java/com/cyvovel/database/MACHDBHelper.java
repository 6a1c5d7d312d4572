/*
 * Opens the statistics SQLite database, creating its one table on first use and dropping and
 * recreating it when the version changes in either direction. open() keeps the database it returns
 * in mDb so that close() shuts that same handle.
 */
package com.cyvovel.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MACHDBHelper extends SQLiteOpenHelper
{
	private SQLiteDatabase mDb = null;
	public static final String DATABASE_NAME = "machdiagonosys.db";
	private static final String TAG = "MACHDBHelper";
	public static final int DATABASE_VERSION = 1;
	
	public MACHDBHelper(Context context)
	{
		// The name carries a full external-storage path instead of a bare file name.
		super(context, "/storage/sdcard0/" + DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(TAG, "Unable to create database file.");
		db.execSQL(StatisticsTableHolder.STATISTICS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	    Log.w(MACHDBHelper.class.getName(),"Upgrading database from version " + oldVersion + " to "
	        + newVersion + ", which will destroy all old data");
	    // Any change of version discards all rows; onCreate then rebuilds the empty table.
	    db.execSQL("DROP TABLE IF EXISTS statistics");
	    onCreate(db);
	}
	
	 public SQLiteDatabase open() throws SQLException 
	 {
	        mDb = this.getWritableDatabase();
	        return mDb;
	}
	 
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
        // A lower version is handled like a higher one: drop and recreate.
        onUpgrade(db, oldVersion, newVersion);
    }
 
	 public void close()
	 {
        // Only the handle from open() is closed; mDb stays null until open() has run.
        if (mDb != null && mDb.isOpen()) 
        {
            mDb.close();
        }
	 }
	 
	 public void onDestroy()
	 {
		    close();
	 }
}
