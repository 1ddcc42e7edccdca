/*
 * Waits for an NFC tag and writes the receipt bytes held in mPrintReceipt to it, finishing once a
 * write succeeds. SetPrintData must be called before any tag is handled, because
 * NfcExchageFunction copies mPrintReceipt. A tag already present at resume is tried up to three
 * times, and tags arriving through onNewIntent get the same retry.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ReceiptPrintActivity extends BaseActivity implements View.OnClickListener {
	
	public static byte[] mPrintReceipt;
	
	public static void SetPrintData(byte[] data)
	{
		// Copied so that later changes to the caller's array don't alter what is written.
		mPrintReceipt = data.clone();
	}
	
	AnimationDrawable   nfcWavesAnim;
	ImageView  nfcWavesImg;

	boolean 	  bNfcOperation		= true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipttagging);

		Prepare_Nfc_Intent();
		
		nfcWavesImg = (ImageView)findViewById(R.id.imageView_main);
        nfcWavesImg.setOnClickListener(this);

		setMenuListener();
	}
		
	void animationstart() {
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
        nfcWavesAnim = (AnimationDrawable)nfcWavesImg.getDrawable();
        nfcWavesAnim.start();
	}
	
	/**
	 * Relies on animationstart having set nfcWavesAnim. onResume calls animationstart on every
	 * path, so it has run before onPause.
	 */
	void animationstop() {
    	nfcWavesAnim.stop();
    	nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		if (mtag == null) {
			animationstart();
			return;
		}

		boolean isFind = NfcExchageFunction();
		if (isFind == false) {
			isFind = NfcExchageFunction();
		}

		if (isFind == false) {
			isFind = NfcExchageFunction();
		}

		if (isFind == true) {
			finish();
		} else {
			mtag = null;
		}
		
		animationstart();
	}
		
	@Override
	protected void onPause() {
		super.onPause();	
		
		animationstop();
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
		
		if (isFind == true) {
			finish();
		} else {
			mtag = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.imageView_main:
			break;
		}
	}
	
    boolean NfcExchageFunction() {
		boolean isFind = false;
		
		byte writeUserCmd = (byte)0x70;
		byte[] userWriteData = null;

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

		byte[] serviceWriteData = new byte[mPrintReceipt.length];
		System.arraycopy(mPrintReceipt, 0, serviceWriteData, 0, serviceWriteData.length);
		
		int status;
		// sequence number is kept in the low 7 bits of byte 29
		byte sequenceNum = (byte)(nfcPageDataRd.getNfcPageData()[29] & 0x7f);
		// Values below 0x10 are raised to 0x10. For example, a stored 0x85 masks to 0x05 and
		// becomes 0x10. The flag block carries that value, and the payload gets the next one,
		// 0x11.
		if ( sequenceNum < 0x10 ) {
			sequenceNum = 0x10;
		}

		userWriteData = PayloadUtil.UpdateServiceFlag(writeUserCmd, sequenceNum, nfcPageDataRd.getNfcPageData());

		// make payload
		byte[] payloadTransmitData = {};
		
		sequenceNum = (byte)(sequenceNum+1);
		payloadTransmitData = PayloadUtil.MakePayload((byte)0x50, sequenceNum, serviceWriteData.length, serviceWriteData );
		int paloadAddress = PayloadUtil.GetPayloadAddress(0x50);

		// Write Receipt
		status = NfcExchageWR(paloadAddress, userWriteData, payloadTransmitData);
		if ( status == 0) {
			isFind = true;
		} else {
			isFind = false;
			mtag = null;
		}
		
		return isFind;
	}
}
