/*
 * Stores NDEF history entries in one SQLite table, each row holding a history number, the raw
 * message bytes and two text fields for its type and info. open() creates or upgrades the database
 * and keeps the writable handle in a static field that every query, insert, update and delete
 * uses. open() must therefore be called before any of them, and close() shuts that handle for all
 * instances. Rows are addressed either by their autoincrement _id or by HistoryNumber.
 */
package com.zenvavia.gcubenfc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NdefDbOpenHelper {

    private static final String DATABASE_NAME = "ndefhistory.db";
    private static final int DATABASE_VERSION = 4; //ndef 히스토리당 4개 데이터사용

    /**
     * Static, so it is shared by every instance; a later open() replaces the handle the others
     * use.
     */
    private static SQLiteDatabase mDB;
    private Context mCtx;

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name,
                       SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // 최초 DB를 만들때 한번만 실행됩니다.
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + "Ndef_Table" + "(" + "_id"
                    + " integer primary key autoincrement, " + "HistoryNumber"
                    + " integer default 0, " + "NdefData"
                    + " blob not null, " + "NdefType"
                    + " text not null, " + "NdefInfo"
                    + " text not null " + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and all saved history before recreating it empty.
            db.execSQL("DROP TABLE IF EXISTS Ndef_Table");
            onCreate(db);
        }
    }

    NdefDbOpenHelper(Context ctx) {
        this.mCtx = ctx;
    }

    // DB를 오픈한다.
    public NdefDbOpenHelper open() throws SQLException {
        mDB = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION)
                .getWritableDatabase();
        return this;
    }

    // DB를 닫는다.
    public void close() {
        mDB.close();
    }

    // DB에 입력한다.
    public long insertColumn(int HNumber, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("HistoryNumber", HNumber);
        values.put("NdefData", data);
        values.put("NdefType", "");
        values.put("NdefInfo", "");

        // Returns the new row id, or -1 when SQLite rejects the insert.
        return mDB.insert("Ndef_Table", null, values);
    }

    public long insertColumn(int HNumber, byte[] data, String NdefType, String NdefInfo) {
        ContentValues values = new ContentValues();
        values.put("HistoryNumber", HNumber);
        values.put("NdefData", data);
        values.put("NdefType", NdefType);
        values.put("NdefInfo", NdefInfo);

        return mDB.insert("Ndef_Table", null, values);
    }

    // DB를 수정한다.
    public boolean updateColumn(long _id, int HNumber, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("HistoryNumber", HNumber);
        values.put("NdefData", data);
        // True only if at least one row with that _id was changed.
        return mDB.update("Ndef_Table", values, "_id=" + _id, null) > 0;
    }

    public boolean updateColumn(long _id, int HNumber, byte[] data, String NdefType, String NdefInfo) {
        ContentValues values = new ContentValues();
        values.put("HistoryNumber", HNumber);
        values.put("NdefData", data);
        values.put("NdefType", NdefType);
        values.put("NdefInfo", NdefInfo);
        return mDB.update("Ndef_Table", values, "_id=" + _id, null) > 0;
    }

    // 지정한 ROW를 삭제한다.
    public boolean deleteColumn(long _id) {
        return mDB.delete("Ndef_Table", "_id=" + _id, null) > 0;
    }

    public boolean deleteColumnByN(int _HNumber) {
        // Removes every row sharing the history number; there can be more than one, since
        // HistoryNumber is not unique.
        return mDB.delete("Ndef_Table", "HistoryNumber=" + _HNumber, null) > 0;
    }

    // 테이블의 모든 데이터를 가져와 cursor 에 담아서 리턴한다.
    public Cursor getAllColumns() {
        return mDB.query("Ndef_Table", null, null, null, null, null, null);
    }

    // table 에서 rowId 에 해당하는 Data 를 가져와 cursor 에 담아서 리턴한다.
    public Cursor getColumn(long rowId) {
        Cursor c = mDB.query("Ndef_Table", null, "_id=" + rowId, null,
                null, null, null);
        // Positions a non-empty cursor on its row so callers can read columns right away; an empty
        // cursor is returned unmoved.
        if ((c != null) && (c.getCount() != 0)) {
            c.moveToFirst();
        }
        return c;
    }

    // table 에서 name 에 해당하는 Data 를 가져와 cursor 에 담아서 리턴한다.
    public Cursor getMatchName(String name) {
        if (mDB != null) {
            // Matches NdefInfo exactly, and String.valueOf turns a null name into the text "null".
            // Returns null when open() has not set the handle.
            return mDB.rawQuery("select * from Ndef_Table where NdefInfo=?", new String[]{String.valueOf(name)});
        }else return null;
    }
}
