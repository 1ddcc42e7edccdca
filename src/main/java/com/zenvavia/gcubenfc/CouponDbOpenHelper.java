/*
 * Stores coupon records in one SQLite table, Coupon_Table, with an autoincrement _id, a store
 * number, a coupon number, a date string and a count. The inner SQLiteOpenHelper creates the table
 * on first use. open must be called before any other method, since every query goes through the
 * database handle it sets, and close releases that handle.
 */
package com.zenvavia.gcubenfc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CouponDbOpenHelper
{
    private static final String DATABASE_NAME = "coupon.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Static, so every instance shares one handle: calling open on any instance replaces it for
     * all, and close on any instance closes it for all.
     */
    private static SQLiteDatabase mDB;
    private Context mCtx = null;

    private class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                       int version) {
            super (context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            StringBuilder stringBuilderCreate = new StringBuilder();
            stringBuilderCreate.append("create table Coupon_Table(_id integer primary key autoincrement, ");
            stringBuilderCreate.append("StoreNumber text not null , ");
            stringBuilderCreate.append("CouponNumber integer default 0, ");
            stringBuilderCreate.append("Coupondate text not null , ");
            stringBuilderCreate.append("CouponCount integer default 0 );");

            db.execSQL(stringBuilderCreate.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // An upgrade drops the table and recreates it, so every stored coupon is lost when
            // DATABASE_VERSION is raised.
            db.execSQL("DROP TABLE IF EXISTS Coupon_Table");
            onCreate(db);
        }
    }

    CouponDbOpenHelper(Context context)
    {
        mCtx = context;
    }

    public CouponDbOpenHelper open() throws SQLException
    {
        mDB = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION).getWritableDatabase();

        // Returning this lets a caller write new CouponDbOpenHelper(ctx).open() in one expression.
        return this;
    }

    public void close()
    {
        mDB.close();
    }

    long insertColumn(String storeNumber, int couponNumber, String coupondate, int couponCount)
    {
        ContentValues values = new ContentValues();
        values.put("StoreNumber", storeNumber);
        values.put("CouponNumber", couponNumber);
        values.put("Coupondate", coupondate);
        values.put("CouponCount", couponCount);

        // Returns the new row's _id, or -1 if SQLite rejects the row, for example when storeNumber
        // or coupondate is null and breaks its not null constraint.
        return mDB.insert("Coupon_Table", null, values);
    }

    boolean updateColumn(long rowId, String storeNumber, int couponNumber, String coupondate, int couponCount)
    {
        ContentValues values = new ContentValues();
        values.put("StoreNumber", storeNumber);
        values.put("CouponNumber", couponNumber);
        values.put("Coupondate", coupondate);
        values.put("CouponCount", couponCount);

        // True when at least one row with that _id changed; an unknown id gives false.
        return mDB.update("Coupon_Table", values, "_id="+rowId, null) > 0;
    }

    public boolean deleteColumn(long rowId)
    {
        return mDB.delete("Coupon_Table", "_id="+rowId, null) > 0;
    }

    public boolean deleteColumn(String name)
    {
        // a null store number matches no row
        if (name == null)
            return false;
        return mDB.delete("Coupon_Table", "StoreNumber=?", new String[]{name}) > 0;
    }

    Cursor getAllColumns()
    {
        // Cursor over every row and column; the caller owns it and must close it.
        return mDB.query("Coupon_Table", null, null, null, null, null, null);
    }

    public Cursor getColumn(long rowId)
    {
        // When a row matches, the cursor is already positioned on it. An empty cursor is returned
        // unmoved, so callers should check getCount before reading.
        Cursor c = mDB.query("Coupon_Table", null, "_id="+rowId, null, null, null, null);
        if( (c != null) && (c.getCount() != 0) )
            c.moveToFirst();

        return c;
    }

    public Cursor getMatchName(String name)
    {
        return mDB.rawQuery("select * from address where name=?", new String[]{String.valueOf(name)});
    }
}
