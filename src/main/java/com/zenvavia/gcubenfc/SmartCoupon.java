/*
 * Holds a book of coupons as a list of SmartCouponData, together with a separate running count.
 * Saving appends entries and using removes them from the front, so the oldest are used first. The
 * count and the list size stay equal only while they are changed through these methods, since the
 * list is public.
 */
package com.zenvavia.gcubenfc;

import java.util.ArrayList;

public class SmartCoupon {
	private String CouponBookName = null;
	/**
	 * Changed by the constructors, SaveCoupon and UseCoupon; GetCouponAmount returns it, while
	 * GetCouponCount reads the list size.
	 */
	private int IntCouponAmount = 0;
	public ArrayList<SmartCouponData> SmartCouponList = new ArrayList<>();

	public SmartCoupon() {
		
	}
	public SmartCoupon(int Amount) {
		IntCouponAmount = 0;
		for(int i=0; i<Amount; i++) {
			SmartCouponList.add(new SmartCouponData());
		}
		IntCouponAmount += Amount;
	}
	public SmartCoupon(String Name) {
		CouponBookName = Name;
		IntCouponAmount = 0;
	}
	public SmartCoupon(String Name, int Amount) {
		for(int i=0; i<Amount; i++) {
			SmartCouponList.add(new SmartCouponData());
		}
		CouponBookName = Name;
		IntCouponAmount += Amount;
	}
	public String GetCouponBookName() {
		return CouponBookName;
	}
	
	public void SaveCoupon(int Amount, String StoreNumber, int CouponNumber, String IssueData) {
		for(int i=0; i<Amount; i++) {
			SmartCouponList.add(new SmartCouponData(StoreNumber, CouponNumber, IssueData));
		}
		IntCouponAmount += Amount;
	}
	
	public boolean UseCoupon(int UseAmount) {
		// Refuses when there are fewer stored coupons than requested, and changes nothing in that
		// case.
		if(SmartCouponList.size() < UseAmount) {
			return false;
		}
		// The count drops before the removals; each removal takes index 0.
		IntCouponAmount -= UseAmount;
		for(int i=0; i<UseAmount; i++) {
			try {
				SmartCouponList.remove(0);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	public int GetCouponCount() {
		return SmartCouponList.size();
	}
	
	public int GetCouponAmount() {
		return IntCouponAmount;
	}
	
	/**
	 * Joins store number, decimal coupon number and issue data with no separator, so "S01", 7, "A"
	 * give "S017A"; an index out of range throws.
	 */
	public String GetCouponBuffer(int idx) {
		String CouponBuffer = "";
		CouponBuffer = SmartCouponList.get(idx).GetStoreNumber();
		CouponBuffer += String.valueOf(SmartCouponList.get(idx).GetCouponNumber());
		CouponBuffer += SmartCouponList.get(idx).GetIssueData();
		return CouponBuffer;
	}
}
