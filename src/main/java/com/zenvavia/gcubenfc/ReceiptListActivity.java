/*
 * Lists saved receipts and takes new ones from an NFC tag. onCreate loads every stored row into
 * mSmartReceiptList and hands that same list to ReceiptListAdapter, whose print and delete
 * callbacks come back here. A tag exchange checks the tag's flag bytes, reads its payload, writes
 * updated flags back and passes the parsed receipt text to AddReceipt. Each database step opens
 * and closes its own ReceiptDbOpenHelper.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class ReceiptListActivity extends BaseActivity implements View.OnClickListener{
	private ReceiptListAdapter mAdapter;
	private ReceiptDbOpenHelper mDbOpenHelper;
	
	ListView mReceiptListView;
	
		
	ImageButton   mBtnOK            = null;
	boolean 	  bNfcOperation		= true;
	
	public int mSmartReceiptCount 		 = 0;
	public int mSmartReceiptNumber 		 = 0;  // highest receipt number seen
	public int mSmartReceiptPosition 	 = 0;
	public ArrayList<SmartReceipt> mSmartReceiptList = new ArrayList<SmartReceipt>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiptlist);

		Prepare_Nfc_Intent();
		
		mBtnOK          = (ImageButton)findViewById(R.id.ib_btn_ok);		
		
		mBtnOK.setOnClickListener(this);
		
		mReceiptListView = (ListView)findViewById(R.id.main_listView);

		setMenuListener();
		mAdapter = new ReceiptListAdapter(this);
		mAdapter.setListener(new ReceiptListAdapter.OnReceiptClickListener() {
			
			@Override
			public void onPrintButtonClick(int position) {
				// The receipt bytes go into ReceiptPrintActivity's static buffer before it starts,
				// because that activity reads them from there when a tag arrives.
				ReceiptPrintActivity.SetPrintData(mSmartReceiptList.get(position).GetDataByByte());
				
				Intent i = new Intent(ReceiptListActivity.this, ReceiptPrintActivity.class);
				if (mtag != null) {
					i.putExtra(NfcAdapter.EXTRA_TAG, mtag);
				}
				startActivity(i);
			}				
			
			@Override
			public void onDeleteButtonClick(int position) {
				DeleteReceipt(position);
			}
			
		});
		
		mSmartReceiptList.clear();
		LoadReceipt();
				
		mAdapter.setData(mSmartReceiptList);
		mReceiptListView.setAdapter(mAdapter);
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		// Without a tag there is nothing to exchange. Otherwise up to three attempts are made,
		// stopping at the first that returns true.
		if (mtag == null) return;
		boolean isFind = NfcExchageFunction();
		if (isFind == false) {
			if (NfcExchageFunction() == false) {
				NfcExchageFunction();
			}
		}
	}
			
	@Override
	protected void onPause() {
		super.onPause();	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (bNfcOperation == false) return;
			
		boolean isFind = NfcExchageFunction();
		if (isFind == false) {
			isFind = NfcExchageFunction();
		} 
		
		if (isFind == false) {
			isFind = NfcExchageFunction();
		}
		
		// On success a fresh ReceiptListActivity is started with the tag and this one finishes, so
		// the new instance reloads the list from the database in onCreate. On failure mtag is
		// cleared.
		if (isFind == true) {
			Intent i = new Intent(this, ReceiptListActivity.class);
			if (mtag != null) {
				i.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}
			startActivity(i);
			
			finish();
		} else {
			mtag = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.ib_btn_ok:
			finish();
			break;
		}
	}
	
	public void LoadReceipt()	{	
		
	    mDbOpenHelper = new ReceiptDbOpenHelper(this);
		mDbOpenHelper.open();
		
		Cursor iCursor = mDbOpenHelper.getAllColumns();
		
		mSmartReceiptCount = 0;
	    while(iCursor.moveToNext()){
	    	int rN = iCursor.getInt(iCursor.getColumnIndex("receiptnumber"));
	    	String rD = iCursor.getString(iCursor.getColumnIndex("receiptdata"));
	    	
			if (mSmartReceiptNumber < rN) {
				mSmartReceiptNumber = rN;
	    	}
			
	    	// Inserting at index 0 reverses read order, so rows read as 1, 2, 3 are listed 3, 2,
	    	// 1.
	    	mSmartReceiptList.add(0, new SmartReceipt(rD, rN));
	    	mSmartReceiptCount++;
	    }
	    
	    iCursor.close();
		
		mDbOpenHelper.close();
		mDbOpenHelper = null;
	}
	
	public void AddReceipt(String receipt)
	{
		// The new receipt is numbered one above the highest seen. For example, after loading 3, 5
		// and 4 it gets 6, and the list and the database use the same number.
		++ mSmartReceiptNumber;
		mSmartReceiptList.add(0, new SmartReceipt(receipt, mSmartReceiptNumber));
		
		mSmartReceiptCount = mSmartReceiptList.size();
		mDbOpenHelper = new ReceiptDbOpenHelper(this);
		mDbOpenHelper.open();
		
		mDbOpenHelper.insertColumn(mSmartReceiptNumber, receipt);
		
		mDbOpenHelper.close();
		mDbOpenHelper = null;
		
		ViewReceipt();
	}
	
	public void DeleteReceipt(int position)
	{
		// Out-of-range positions are ignored. The row is deleted by the receipt's own number
		// rather than by its position.
		if (position < 0) return;
		if (mSmartReceiptList.size() <= position) return;
		
		int Rid; 
		
		Rid = mSmartReceiptList.get(position).GetRid();
		
		mDbOpenHelper = new ReceiptDbOpenHelper(this);
		mDbOpenHelper.open();
		
		mDbOpenHelper.deleteColumnByN(Rid);
		
		mDbOpenHelper.close();
		mDbOpenHelper = null;
		
		// 리스트 삭제
		mSmartReceiptList.remove(position);
		
		if (mSmartReceiptCount > 0)
		{
			-- mSmartReceiptCount;
		}
		
		ViewReceipt();
	}
	
	public void ViewReceipt()
	{
		mAdapter.setData(mSmartReceiptList);
		mReceiptListView.setAdapter(mAdapter);	
	}
	
	
    boolean NfcExchageFunction() {
		boolean isFind = false;
		
		// check nfc exist
		NfcPageData nfcPageDataRd = NfcExchageRD(0, 1);
		if (nfcPageDataRd == null) {
			mtag = null;
			return isFind;
		}
		if (nfcPageDataRd.getStatus() != 0) {
			mtag = null;
			return isFind;
		}

		byte[] userReadData = nfcPageDataRd.getNfcPageData();

		// service bits: flags at 28 and 30 must be 'Y'/'N' and differ, with a sequence gap (31 - 29) under 4
		int service = 0;
		// The gap is taken modulo 256, so sequences wrap. For example, byte 29 = 0xFE and byte 31
		// = 0x01 give (1 - (-2) + 256) & 0xff = 3, which passes.
		byte serviceFlag = userReadData[28];
		if (serviceFlag == 'Y' || serviceFlag == 'N') {
			byte ackFlag = userReadData[30];
			if ((ackFlag == 'Y' || ackFlag == 'N') && serviceFlag != ackFlag
					&& ((userReadData[31] - userReadData[29] + 256) & 0xff) < 4) {
				service = 0x50;
			}
		}
		if (service == 0x50) {
			isFind = true;
		}
		
		// From here isFind stays true even if the payload read fails or the payload doesn't start
		// with 0xd0, so callers stop retrying once the flags match.
		if (isFind == true) {
			// RD FUNCTION
			NfcPageData nfcPayloadRd = NfcExchagePayloadRead(55);
	      	if (nfcPayloadRd == null) {
	      		mtag = null;
	      		return isFind;
	      	}
	      	if (nfcPayloadRd.getStatus() != 0) {
	      		mtag = null;
	      		return isFind;
	      	}
	      	
	      	// Only payloads starting with 0xd0 lead to a flag write and a new receipt. Any other
	      	// payload leaves both the tag and the list unchanged.
	      	if (nfcPayloadRd.getNfcPageData()[0] != (byte)0xd0) {
	      		return isFind;
	      	}

	      	// The flag block read earlier is rebuilt from 0x50 and payload byte 1, then written at
	      	// address 2 with no service data. After that, the receipt text is parsed from byte 4
	      	// up to the payload's reported length.
	      	byte[] userWriteData = PayloadUtil.UpdateServiceFlag((byte)0x50, nfcPayloadRd.getNfcPageData()[1], userReadData);
	      	byte[] serviceWriteData = null;

			NfcExchageWR(2, userWriteData, serviceWriteData);

			// 영수증 불러오기
			String strReceipt = PayloadUtil.ParseESCPOS(nfcPayloadRd.getNfcPageData(), 4, nfcPayloadRd.getLength());
	      	AddReceipt(strReceipt);
		}
		
		return isFind;
	}
}
