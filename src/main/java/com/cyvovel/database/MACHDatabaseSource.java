/*
 * Records each use of the printer feature as a row in the statistics table, with a running count.
 * insertStatistics drives the other methods: ifdataExits checks whether any row exists,
 * getNoOfPrints reads the count in the last row returned, and insert writes a new row with that
 * count plus one. Every call builds its own MACHDBHelper, stores the database in the shared static
 * dbWrite and closes it before returning, so no handle stays open between calls.
 */
package com.cyvovel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MACHDatabaseSource 
{
	private static final String TAG = "MACHDatabaseSource";
	/**
	 * Overwritten by each method below and closed before that method returns.
	 */
	public static SQLiteDatabase dbWrite = null;
	public static SQLiteDatabase dbRead = null;
	

	protected static boolean insert(Context mcontext, ContentValues values,String tablename) 
	{
		dbWrite = new MACHDBHelper(mcontext).getWritableDatabase();
		// the key is the date to the second: a later row of the same second takes the place of the
		// earlier one, and keeps the count
		long val = dbWrite.insertWithOnConflict(tablename, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		dbWrite.close();
		// insertWithOnConflict returns the new row id, or -1 on failure, so any positive id counts
		// as success.
		if(val > 0)
		return true;
		else
		return false;
	}

	public static boolean ifdataExits(Context context, String databaseTable)
	{
		boolean message = false;
		Cursor c=null;
		dbWrite = new MACHDBHelper(context).getWritableDatabase();
		try 
		{
			// Reading a missing table throws SQLiteException, which leaves the result false; a
			// single row is enough to make it true.
			c=dbWrite.rawQuery("SELECT * from " + databaseTable, null);
			if (c != null)
			{
				if (c.moveToFirst()) 
				{
					do 
					{
						message = true;
					} 
					while (c.moveToNext());
				}
			}
		} 
	    
		catch(SQLiteException se) { return message; }
		finally 
		{
	    	if (dbWrite != null || dbWrite.isOpen()) 
	    	{
	    		Log.d("getNoOfPrinter", "Closing database");
	    	}
	    	if (c != null) 
	    	{
	    		c.close();
	    	}
	    	dbWrite.close();
	    }
			
			return message;
	}
	
	public static int update(Context applicationContext,ContentValues cv,String databaseTable,String fieldname,String fieldvalue) 
	{
		dbWrite = new MACHDBHelper(applicationContext).getWritableDatabase();
    	// Changes every row whose fieldname column equals fieldvalue, bound as a parameter, and
    	// returns how many rows changed, which is 0 when none match.
    	int rowsUpdated = dbWrite.update(
    		databaseTable, 
    		cv,fieldname + "  = ?", 
    		new String[] {fieldvalue});
    		dbWrite.close();
		return rowsUpdated;
   	}
	
	public static int getNoOfPrints(Context context, String databaseTable) 
	{
		int noOfprints = 0;
		Cursor c=null;
		dbWrite = new MACHDBHelper(context).getWritableDatabase();
		Log.i(TAG, "No of prints method. ");
		try
		{
			c=dbWrite.rawQuery("SELECT "+ StatisticsTableHolder.COLUMN_NO_OF_TRANS +" from " + databaseTable, null);
			Log.i(TAG, "No of prints method query exceution. " + c.getCount());
	
			if (c != null)
			{
				// moveToLast then moveToNext fails, so the loop reads only the last row the query
				// returns; with no rows, or on a query error, the result stays 0.
				if (c.moveToLast()) 
				{
					do 
					{
						noOfprints = c.getInt(c.getColumnIndex(StatisticsTableHolder.COLUMN_NO_OF_TRANS));								
					} 
					while (c.moveToNext());
				}
			}
		} 
	    
		catch(SQLiteException se) { Log.i(TAG, "No of prints method. query error " + se.getMessage());  return noOfprints; }
		finally 
		{
	    	if (dbWrite != null || dbWrite.isOpen()) 
	    	{
	    		Log.d("getNoOfPrinter", "Closing database");
	    	}
	    	if (c != null) 
	    	{
	    		c.close();
	    	}
	    	dbWrite.close();
	    }
			
			return noOfprints;
	}
	
	public static boolean insertStatistics(Context mcontext, String strFeature) 
	{
		Log.i(TAG, "db insert method. ");
		ContentValues cv = new ContentValues();
		int iNoOfPrints;
		// The formatted time goes down to the second and becomes the row's primary key: day,
		// month, two-digit year, then hour, minute, second.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy - HH:mm:ss");
		
		if(strFeature.equalsIgnoreCase(StatisticsTableHolder.PRINTER))
		{
			Log.i(TAG, "db exists or not checking. ");
			if (ifdataExits(mcontext, StatisticsTableHolder.TABLE_STATISTICS)) 
			{
				Log.i(TAG, "db exists. ");
				iNoOfPrints = getNoOfPrints(mcontext, StatisticsTableHolder.TABLE_STATISTICS);
				Log.i(TAG, "No of printed stored in db : " + iNoOfPrints);
				// With a stored count of 4 the new row carries 5; a stored 0, or any feature other
				// than PRINTER, leaves cv empty.
				if(iNoOfPrints != 0)
				{
					cv.put(StatisticsTableHolder.COLUMN_FEATURE, StatisticsTableHolder.PRINTER);
					cv.put(StatisticsTableHolder.COLUMN_NO_OF_TRANS, iNoOfPrints+1);
					String currentDateandTime = sdf.format(new Date());
					cv.put(StatisticsTableHolder.COLUMN_LAST_DATE, currentDateandTime);
					Log.i(TAG, "Inserting db dynamic data : " + cv.toString());
				}
				
			}
			else
			{
				cv.put(StatisticsTableHolder.COLUMN_FEATURE, StatisticsTableHolder.PRINTER);
				// The first row starts the count at 1, given as a string; the column's integer
				// affinity stores it as a number.
				cv.put(StatisticsTableHolder.COLUMN_NO_OF_TRANS, "1");
				String currentDateandTime = sdf.format(new Date());
				cv.put(StatisticsTableHolder.COLUMN_LAST_DATE, currentDateandTime);
				Log.i(TAG, "Inserting db static first time data : " + cv.toString());
			}

		}
		Log.i(TAG, "Inserting db data : " + cv.toString());
		// Both branches end here, and the result is insert's success flag.
		if(insert(mcontext, cv,StatisticsTableHolder.TABLE_STATISTICS))
			return true;
		else
			return false;
	}
	
}
