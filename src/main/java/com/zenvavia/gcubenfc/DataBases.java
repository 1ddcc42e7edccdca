/*
 * Holds the schema for three SQLite tables as constant column names plus one CREATE TABLE
 * statement per table. Each nested holder takes its autoincrement _ID key column from BaseColumns,
 * so code building queries can use these names together with _ID.
 */
package com.zenvavia.gcubenfc;

import android.provider.BaseColumns;

final class DataBases {

	/**
	 * Rows pair a required blob with two required text columns, and HistoryNumber falls back to 0
	 * when an insert leaves it out.
	 */
	static final class CreateNdefDB implements BaseColumns{
		static final String sNdefmsg = "NdefData";
		static final String sNdefType = "NdefType";
		static final String sNdefInfo = "NdefInfo";
		static final String sHistory = "HistoryNumber";
		static final String _TABLENAME = "Ndef_Table";
		static final String _CREATE =
			"create table "+_TABLENAME+"("
			+_ID+" integer primary key autoincrement, "
			+sHistory+" integer default 0, "
			+sNdefmsg+" blob not null, "
			+sNdefType+" text not null, "
			+sNdefInfo+" text not null "
			+");";
	}	
	
	/**
	 * StoreNumber and Coupondate must be supplied, while CouponNumber and CouponCount default to
	 * 0.
	 */
	static final class CreateCouponDB implements BaseColumns{
		static final String sStore = "StoreNumber";
		static final String sNumber = "CouponNumber";
		static final String sCount = "CouponCount";
		static final String sDate = "Coupondate";
		static final String _TABLENAME = "Coupon_Table";
		static final String _CREATE =
			"create table "+_TABLENAME+"("
			+_ID+" integer primary key autoincrement, "
			+sStore+" text not null , "
			+sNumber+" integer default 0, "
			+sDate+" text not null , "
			+sCount+" integer default 0 "
			+");"; 
	}
	
	/**
	 * Only receiptdata is required, and receiptnumber defaults to 0.
	 */
	final static class CreateDB implements BaseColumns{
		static final String NUMBER ="receiptnumber";
		static final String DATA ="receiptdata";
		static final String _TABLENAME = "receipt_table";
		static final String _CREATE =
			"create table "+_TABLENAME+"("
			+_ID+" integer primary key autoincrement, "
			+NUMBER+" integer default 0 , "
			+DATA+" text not null "
			+");";
	}
}
