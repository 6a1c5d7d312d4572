/*
 * Names the statistics table, its columns and the printer feature value, and holds the create
 * statement that MACHDBHelper runs. The time column is the primary key, so each row stands for one
 * second.
 */
package com.cyvovel.database;

public class StatisticsTableHolder 
{
	protected static final String COLUMN_ID = "_id";
	public static final String TABLE_STATISTICS = "statistics";
	protected static final String COLUMN_FEATURE = "feature";
	protected static final String COLUMN_NO_OF_TRANS = "no_of_transaction";
	protected static final String COLUMN_LAST_DATE = "last_trans_date";
	public static final String PRINTER = "printer";
			
	protected static final String STATISTICS_TABLE_CREATE = "create table "
						+ TABLE_STATISTICS
						+ "("
						+ COLUMN_FEATURE
						+ " text,"  
						+ COLUMN_NO_OF_TRANS
						+ " integer,"                             
						+ COLUMN_LAST_DATE
						+ " text,"
						+" primary key(" + COLUMN_LAST_DATE + ")"	
						+ ");";
	
}
