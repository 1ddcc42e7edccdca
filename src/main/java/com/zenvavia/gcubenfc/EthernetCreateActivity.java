package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class EthernetCreateActivity extends BaseActivity  implements View.OnClickListener  {

	private static final String LOG_TAG = "SAM4S_NFC";
	
	ImageView nfcWavesImg; //Waves around the NFC
	AnimationDrawable nfcWavesAnim;
	boolean bNfcOperation = true;
	TextView mMessage = null;
	
	/**
	 * Shared by every instance and kept after the activity finishes; while it is null, every write
	 * attempt fails.
	 */
	public static byte[]   Ethernet_CONFIG_Data=null;
	public static void Set_Ethernet_Config(byte[]config){
		
		// Stores a copy, so later changes to the caller's array are not seen. A null argument
		// throws.
		Ethernet_CONFIG_Data  = config.clone();	
	}
	
	//Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ethercreate);

		//setting activity to receive Nfc tag
		Prepare_Nfc_Intent();
		

		//Creating button to be clicked and animation of the waving NFC.
		nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
		nfcWavesImg.setOnClickListener(this);
		
		mMessage = (TextView)findViewById(R.id.textViewMessage);
		mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));
		
		
		setMenuListener();		
	}


	//Starts the waving animation on the main image.
	//Called in resume
	void animationstart() 
	{
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
		nfcWavesAnim = (AnimationDrawable) nfcWavesImg.getDrawable();
		nfcWavesAnim.start();
	}

	void animationstop() 
	{
		nfcWavesAnim.stop();
		nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
	} 

	// Called after onCreate
	@Override
	protected void onResume() {
		super.onResume();
		animationstart();
	}

	//Called before onStop
		@Override
		protected void onPause() {
			super.onPause();
			animationstop();
		}
	//Called when an NFC tag is delivered to the activity; tries the write up to three times.
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);		
		
		// Each attempt re-reads the tag before writing, so a retry starts from the tag's current
		// flags.
		boolean result = NfcExchageFunction();
		if(result==false)
			result = NfcExchageFunction();
		if(result==false)
			result = NfcExchageFunction();
		
		// The screen closes with RESULT_OK only if one of the three tries succeeds. Otherwise the
		// tag reference is dropped and the user is told.
		if(result==true)
		{	
			animationstop();
			setResult(RESULT_OK);
			finish();	
		}	
		else
		{	mtag = null;
			showToast("Write ethernet-setting fail");	
		}
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		
		case R.id.imageView_main:
			break;
			
		default:
		
			break;
		}
	}
	boolean  NfcExchageFunction()
	{
		NfcPageData nfcPageData  = NfcExchageRD(0,1);
		if((nfcPageData==null)||(nfcPageData.getStatus()!=0))
		{
			mtag = null;
			return false;
		}	
		// The tag is read before this check, so a missing configuration still costs one read.
		if(Ethernet_CONFIG_Data==null)//write ethernet configuration
			return false;
		
		// byte 33 of the first page holds the current service flags
		byte ServiceFlag = (nfcPageData.getNfcPageData()) [33];
		byte []Buffer = PayloadUtil.UpdateServiceFlag((byte) 67, ServiceFlag, nfcPageData.getNfcPageData());
		// Byte arithmetic wraps, so a flag of 127 gives -128.
		byte NextSequence = (byte) (ServiceFlag + 1);
		byte []Payload = PayloadUtil.MakePayload((byte) 67, NextSequence, Ethernet_CONFIG_Data.length, Ethernet_CONFIG_Data);
		if(NfcExchageWR(PayloadUtil.GetPayloadAddress(67), Buffer, Payload)==0)
		{
			return true;
		}

		// mtag is cleared after a failed read or write, but not when no configuration is set.
		mtag = null ;
		
		return false;
	}
}
