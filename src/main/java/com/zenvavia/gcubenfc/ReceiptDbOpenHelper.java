/*
 * Stores receipts as rows of receiptnumber and text in the SQLite file receipt.db. open() must run
 * before any other method because it creates the helper and sets mDB. mDB is static, so every
 * instance uses the most recently opened database, and close() on any instance closes that shared
 * handle.
 */
package com.zenvavia.gcubenfc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReceiptDbOpenHelper {
	
	private static final String DATABASE_NAME = "receipt.db";
	private static final int DATABASE_VERSION = 3;
	public static SQLiteDatabase mDB;
	private DatabaseHelper mDBHelper;
	private Context mCtx = null;
	
	private class DatabaseHelper extends SQLiteOpenHelper{
		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {		
			db.execSQL(
					"create table receipt_table(_id integer primary key autoincrement, "
						+ "receiptnumber integer default 0 , "    
						+ "receiptdata text not null "               
					+ ");");  
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops receipt_table and recreates it empty, so stored receipts
			// are lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS receipt_table");            
			onCreate(db);
		}
		
	}

	public ReceiptDbOpenHelper(Context context)
	{
		this.mCtx = context;
	}

	public ReceiptDbOpenHelper open() throws SQLException {
		mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
		mDB = mDBHelper.getWritableDatabase();    
		return this;
	}

	public void close() {
		mDB.close();
	}
	
	// Insert DB
	public long insertColumn(int _receiptnumber, String _receiptdata)
	{
		ContentValues values = new ContentValues();
		values.put("receiptnumber", _receiptnumber);
		values.put("receiptdata", _receiptdata);
		// Returns the new row ID, or -1 if SQLite rejects the insert.
		return mDB.insert("receipt_table", null, values);
	}

	// Update DB
	public boolean updateColumn(long rowId, int _receiptnumber, String _receiptdata)
	{
		ContentValues values = new ContentValues();
		values.put("receiptnumber", _receiptnumber);
		values.put("receiptdata", _receiptdata);
		// True when at least one row with that _id changed.
		return mDB.update("receipt_table", values, "_id=" + rowId, null) > 0;

	}

	// Delete DB column
	public boolean deleteColumn(long rowId)
	{
		return mDB.delete("receipt_table", "_id=" + rowId, null) > 0;
	}
	
	public boolean deleteColumnByN(int receiptNumber)
	{
		// Deletes every row with that receiptnumber, since the column is not unique.
		return mDB.delete("receipt_table", "receiptnumber=" + receiptNumber, null) > 0;
	}
	
	// Select All
	public Cursor getAllColumns()
	{
		return mDB.query("receipt_table", null, null, null, null, null, null);
	}
			
	// Select row by _id, cursor set to first row
	public Cursor getColumn(long rowId)
	{
		Cursor c = mDB.query("receipt_table", null, "_id="+rowId, null, null, null, null);
		// The cursor is moved to the first row only when a match exists; otherwise it comes back
		// unmoved with a count of 0.
		if ( (c != null) && (c.getCount() != 0) ) {
			c.moveToFirst();
		}
		return c;
	}



	// Select rows by name
	public Cursor getMatchName(String name)	{
		return mDB.rawQuery ("select * from address where name=?", new String[] { name });
	}
}
