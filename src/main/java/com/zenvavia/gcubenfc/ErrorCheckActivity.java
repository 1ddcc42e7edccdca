/*
 * Shows troubleshooting text for the printer error word that ErrorCheckTagActivity read from an
 * NFC tag and left in its static buffer. onCreate binds the three text views, runs the inherited
 * NFC and menu setup, and then calls LoadTroubleShooting, which fills those views from string
 * resources. Tapping the main image returns to the tag-reading screen and carries the current tag
 * along.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.Charset;

public class ErrorCheckActivity extends BaseActivity implements View.OnClickListener {
	TextView mMessage;
	TextView mMessageStep1;
	TextView mMessageStep2;
	int state = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_check);
		
		((ImageView) findViewById(R.id.imageView_main)).setOnClickListener(this);
		
		mMessage = (TextView) findViewById(R.id.textViewMessage);
		mMessageStep1 = (TextView) findViewById(R.id.tv_step1box);
		mMessageStep2 = (TextView) findViewById(R.id.tv_step2box);
		Prepare_Nfc_Intent();
		setMenuListener();
		
		LoadTroubleShooting();
	}
	
	
	
	/**
	 * Decodes the 8-byte shared error word as UTF-16LE, which gives four characters, and compares
	 * it with six known words. A match sets the headline and two step texts from the paired
	 * resources, for example the Cover_Open set. Any other word falls to default, so the views
	 * keep whatever text the layout supplies.
	 */
	public void LoadTroubleShooting()
	{
		byte[] errorWord = ErrorCheckTagActivity.GetErrorWord();
		String s = "";
		
		s = new String(errorWord,Charset.forName("UTF-16le"));
		switch(s)
		{
		case "커버열림":
			mMessage.setText(getResources().getString(R.string.Text_Cover_Open));
			mMessageStep1.setText(getResources().getString(R.string.Step1_Cover_Open));
			mMessageStep2.setText(getResources().getString(R.string.Step2_Cover_Open));
			break;	
		case "엘이디無":
			mMessage.setText(getResources().getString(R.string.Text_LED_Error));
			mMessageStep1.setText(getResources().getString(R.string.Step1_LED_Error));
			mMessageStep2.setText(getResources().getString(R.string.Step2_LED_Error));
			break;
		case "커터에러":
			mMessage.setText(getResources().getString(R.string.Text_Cutter_Error));
			mMessageStep1.setText(getResources().getString(R.string.Step1_Cutter_Error));
			mMessageStep2.setText(getResources().getString(R.string.Step2_Cutter_Error));
			break;
		case "거의없음":
			mMessage.setText(getResources().getString(R.string.Text_Paper_Near));
			mMessageStep1.setText(getResources().getString(R.string.Step1_Paper_Near));
			mMessageStep2.setText(getResources().getString(R.string.Step2_Paper_Near));
			break;
		case "오버히트":
			mMessage.setText(getResources().getString(R.string.Text_Over_Heat));
			mMessageStep1.setText(getResources().getString(R.string.Step1_Over_Heat));
			mMessageStep2.setText(getResources().getString(R.string.Step2_Over_Heat));
			break;
		case "종이없음":
			mMessage.setText(getResources().getString(R.string.Text_Paper_Empty));
			mMessageStep1.setText(getResources().getString(R.string.Step1_Paper_Empty));
			mMessageStep2.setText(getResources().getString(R.string.Step2_Paper_Empty));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		       
		// CLEAR_TOP with SINGLE_TOP brings back an existing ErrorCheckTagActivity on the back
		// stack instead of stacking a new copy, and this screen then finishes itself.
		case R.id.imageView_main:
			Intent intent = new Intent(this, ErrorCheckTagActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			               Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			break;
		}
	}
}
