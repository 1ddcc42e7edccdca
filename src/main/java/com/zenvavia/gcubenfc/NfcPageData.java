/*
 * Holds a zero-filled buffer of 64-byte pages with a status code and a payload length. Status is 0
 * after allocation and -1 when pageCount is not positive, and the status-only constructor leaves
 * the buffer null.
 */
package com.zenvavia.gcubenfc;

import java.util.Arrays;

public class NfcPageData {

	public int pageaddress = 0;
	public int pagecount = 0;
	public int payloadlength = 0;

	public byte[] mNfcPageData = null;
	public int mNfcDataStatus = 0;

	public NfcPageData(int status) {
		this.mNfcDataStatus = status;
	}

	public NfcPageData(int pageAddress, int pageCount) {
		this.pageaddress = pageAddress;
		this.pagecount = pageCount;

		if ( pageCount > 0 )
		{
			// allocate and zero clear
			mNfcPageData = new byte[ pageCount * 64  ];
			Arrays.fill(mNfcPageData, (byte) 0);   			
			this.mNfcDataStatus = 0;
		} else {
			this.mNfcDataStatus = -1;
		}
	}

	/**
	 * Page pageIndex starts at offset pageIndex*64, so page 2 starts at byte 128. All aData.length
	 * bytes are copied from there, and indexes at or past pagecount are ignored.
	 */
	public void setNfcPageData(int pageIndex, byte[] aData) {
		// zerofill is already done.  just set the data 
		if ( pageIndex >= this.pagecount ) return;

		System.arraycopy( aData, 0, mNfcPageData, 
				  pageIndex * 64,  // offset
				  aData.length );
	}

	public byte[] getNfcPageData() {
		return mNfcPageData;
	}

	public void setStatus(int aDataStatus) {
		this.mNfcDataStatus = aDataStatus;
	}

	public int getStatus() {
		return this.mNfcDataStatus;
	}

	public void setLength(int aLength) {
		this.payloadlength = aLength;
	}

	public int getLength() {
		return this.payloadlength;
	}	
}
