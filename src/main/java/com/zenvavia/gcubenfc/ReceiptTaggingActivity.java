/*
 * Shows a tagging prompt with a wave animation and waits for an NFC tag. Each tag from onNewIntent
 * gets up to three checks of its flag bytes. On a match, this screen opens ReceiptListActivity
 * with the tag and finishes, leaving the payload read and the flag write to that screen. This
 * screen itself only reads page data and issues no NfcExchageWR.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ReceiptTaggingActivity extends BaseActivity implements View.OnClickListener{
	
	public static String strBluetooth;
	public static String getBuletoothInfo() { return strBluetooth; }
	
	AnimationDrawable   nfcWavesAnim;
	ImageView  nfcWavesImg;
	
	TextView mMessage;

	boolean 	  bNfcOperation		= true;
	boolean 	  bRequested		= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipttagging);

		Prepare_Nfc_Intent();
		
		nfcWavesImg = (ImageView)findViewById(R.id.imageView_main);
        nfcWavesImg.setOnClickListener(this);
		mMessage = (TextView)findViewById(R.id.textViewMessage);
		mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));

		setMenuListener();
	}
		
	void animationstart() {
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
        nfcWavesAnim = (AnimationDrawable)nfcWavesImg.getDrawable();
        nfcWavesAnim.start();
	}
	
	void animationstop() {
    	nfcWavesAnim.stop();
    	nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
	}
		
	@Override
	protected void onResume() {
		// No tag exchange happens here; only tags delivered through onNewIntent are checked.
		super.onResume();
	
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
			// The tag is forwarded so that ReceiptListActivity can run the read-and-write exchange
			// on it.
			Intent i = new Intent(ReceiptTaggingActivity.this, ReceiptListActivity.class);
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
		switch (id) {
		case R.id.imageView_main:
			break;
		}
	}
	
    boolean NfcExchageFunction() {
		boolean isFind = false;
		
		// check nfc exist
		NfcPageData nfcPageDataRd = NfcExchageRD(0, 1);
		// A missing page read or a nonzero status clears mtag and reports no match.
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
		// The check is the same as in ReceiptListActivity. For example, byte 28 'Y', byte 30 'N',
		// byte 29 0x10 and byte 31 0x12 give a gap of 2 and a match. 'Y' in both flag bytes never
		// matches.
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
						
		return isFind;
	}
}
