/*
 * Holds receipt text with an id and turns the text into bytes for the printer. GetDataByByte
 * returns null while no text is set.
 */
package com.zenvavia.gcubenfc;

public class SmartReceipt {
	public String StrPrinterData = null;
	public int SmartReceiptId = 0;
	
	public SmartReceipt(String Data) {
		StrPrinterData = Data;
	}
	public SmartReceipt(String Data, int Rid) {
		StrPrinterData = Data;
		SmartReceiptId = Rid;
	}
	
	public void SetData(String Data) {
		StrPrinterData = Data;
	}
	
	public void SetRid(int Rid) {
		SmartReceiptId = Rid;
	}
	
	public String GetData() {
		return StrPrinterData;
	}
	
	public int GetRid() {
		return SmartReceiptId;
	}

	// Wraps the data with ESC @ (initialize) and ESC i (cut)
	public byte [] GetDataByByte(){
		if(StrPrinterData==null){
			return null;
		}

		// Encodes with the platform default charset.
		byte [] temp  = StrPrinterData.getBytes();
		// Adds four bytes: "AB" becomes 1b 40 41 42 1b 69.
		byte [] temp1 = new byte[temp.length+4];
		System.arraycopy(temp,0,temp1,2,temp.length);

		temp1[0]=0x1b;
		temp1[1]=0x40;
		temp1[temp.length+2] = 0x1b;
		temp1[temp.length+3] = 0x69;
		return temp1;
	}
}
