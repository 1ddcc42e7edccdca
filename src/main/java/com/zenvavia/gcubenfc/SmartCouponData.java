/*
 * Plain holder for one coupon's store number, coupon number and issue data, with a getter and a
 * setter for each field.
 */
package com.zenvavia.gcubenfc;

public class SmartCouponData {
	private String StoreNumber;
	private int CouponNumber;
	private String IssueData;
	
	/**
	 * Empty strings and 0 make GetCouponBuffer on a default entry return "0".
	 */
	public SmartCouponData() {
		StoreNumber = "";
		CouponNumber = 0;
		IssueData = "";
	}
	
	public SmartCouponData(String StrNum, int CpnNum, String Data) {
		StoreNumber = StrNum;
		CouponNumber = CpnNum;
		IssueData = Data;
	}
	
	public void SetStoreNumber(String StrNum) {
		StoreNumber = StrNum;
	}
	
	public String GetStoreNumber() {
		return StoreNumber;
	}
	
	public void SetCouponNumber(int CpnNum) {
		CouponNumber = CpnNum;
	}
	
	public int GetCouponNumber() {
		return CouponNumber;
	}
	
	public void SetIssueData(String Data) {
		IssueData = Data;
	}
	
	public String GetIssueData() {
		return IssueData;
	}
}
