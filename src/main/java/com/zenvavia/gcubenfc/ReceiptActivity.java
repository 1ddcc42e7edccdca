/*
 * A menu screen with two entries, each opened by its icon or its text label: the first starts
 * ReceiptTaggingActivity and the second ReceiptListActivity. Setup also calls Prepare_Nfc_Intent
 * and setMenuListener, and onClick reads mtag, all from BaseActivity.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ReceiptActivity  extends BaseActivity implements View.OnClickListener {
	
	ImageButton IB_DeviceSetting1 = null;
	ImageButton IB_DeviceSetting2 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);		
		Prepare_Nfc_Intent();
		
		IB_DeviceSetting1 = (ImageButton)findViewById(R.id.ib_mainmenu01);
		IB_DeviceSetting1.setOnClickListener(this);			
		
		findViewById(R.id.tv_mainmenu01).setOnClickListener(this);

		IB_DeviceSetting2 = (ImageButton)findViewById(R.id.ib_mainmenu02);
		IB_DeviceSetting2.setOnClickListener(this);
		
		findViewById(R.id.tv_mainmenu02).setOnClickListener(this);
		
		ImageView imageView_main = (ImageView)findViewById(R.id.imageView_main);
		imageView_main.setOnClickListener(this);	
		
		setMenuListener();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
			
			switch(v.getId())
			{
			case R.id.ib_mainmenu01:
			case R.id.tv_mainmenu01:
				intent = new Intent(this, ReceiptTaggingActivity.class);		
				// When mtag holds a tag, it is passed on under the standard NfcAdapter.EXTRA_TAG
				// key, so the next screen receives it without a new scan; with no tag the extra is
				// omitted.
				if(mtag != null)
					intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
				
				startActivity(intent);
				
			break;
			case R.id.ib_mainmenu02:
			case R.id.tv_mainmenu02:
				intent = new Intent(this, ReceiptListActivity.class);
				
				if(mtag != null)
					intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
				
				startActivity(intent);
			
			break;
		}
	}
}
