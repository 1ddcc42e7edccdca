/*
 * Reads the printer status block from an NFC tag, classifies it, and either reports the result on
 * this screen or hands off to ErrorCheckActivity. Each tag delivery reaches onNewIntent, which
 * calls NfcExchageFunction up to three times. That method reads the tag, may write back an updated
 * service flag, fills the static ErrorWord and sets PrinterStatus, and onNewIntent then switches
 * on that status. bAnimationEnable and bNfcOperation act as shared gates: a finished read clears
 * both so later tags are ignored, and tapping the main image sets them again.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.Charset;

public class ErrorCheckTagActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, Runnable {
	
	ImageButton IB_DeviceSetting1 = null; 
	ImageButton IB_DeviceSetting2 = null; 
	ImageButton IB_DeviceSetting3 = null; 
	ImageButton IB_DeviceSetting4 = null; 
	ImageButton IB_DeviceSetting5 = null; 
	ImageButton IB_DeviceSetting6 = null; 
	ImageButton IB_DeviceSetting7 = null; 
	ImageButton IB_DeviceSetting8 = null; 
	ImageButton IB_DeviceSetting9 = null;
	ImageView nfcWavesImg;
	AnimationDrawable nfcWavesAnim;
	/**
	 * Both gates start true, so the first onResume animates and the first tag is processed.
	 */
	boolean bAnimationEnable = true;
	boolean bNfcOperation = true;
	
	public int PrinterStatus = 0;
	
	/**
	 * Shared with ErrorCheckActivity through GetErrorWord, which returns this same array. It holds
	 * four UTF-16LE characters copied from tag bytes 132–139, or zeros after a detected power
	 * cycle.
	 */
	public static byte[] ErrorWord = {0,0,0,0,0,0,0,0};
	public static byte[] GetErrorWord()
	{
		return ErrorWord;
	}
	
	// Printer Status
	// 0 = No Connection
	// 1 = No Error
	// 2 = Error Word (power cycle check)
	// 3 = Error Word (service flag)
	// 4 = Sample Print
				
	TextView mMessage;
	
	NfcManager mNfcmanager = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_check_tag);
		
		IB_DeviceSetting1 = (ImageButton)findViewById(R.id.ib_mainmenu01); 
		IB_DeviceSetting1.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu01).setOnClickListener(this);
		
		IB_DeviceSetting2 = (ImageButton)findViewById(R.id.ib_mainmenu02); 
		IB_DeviceSetting2.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu02).setOnClickListener(this);
		
		IB_DeviceSetting3 = (ImageButton)findViewById(R.id.ib_mainmenu03); 
		IB_DeviceSetting3.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu03).setOnClickListener(this);
		
		IB_DeviceSetting4 = (ImageButton)findViewById(R.id.ib_mainmenu04); 
		IB_DeviceSetting4.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu04).setOnClickListener(this);
		
		IB_DeviceSetting5 = (ImageButton)findViewById(R.id.ib_mainmenu05); 
		IB_DeviceSetting5.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu05).setOnClickListener(this);
		
		IB_DeviceSetting6 = (ImageButton)findViewById(R.id.ib_mainmenu06); 
		IB_DeviceSetting6.setOnClickListener(this);
		IB_DeviceSetting6.setOnLongClickListener(this);
		findViewById(R.id.tv_mainmenu06).setOnClickListener(this);
		findViewById(R.id.tv_mainmenu06).setOnLongClickListener(this);
		
		IB_DeviceSetting7 = (ImageButton)findViewById(R.id.ib_mainmenu07); 
		IB_DeviceSetting7.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu07).setOnClickListener(this);
		
		IB_DeviceSetting8 = (ImageButton)findViewById(R.id.ib_mainmenu08); 
		IB_DeviceSetting8.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu08).setOnClickListener(this);
		
		IB_DeviceSetting9 = (ImageButton)findViewById(R.id.ib_mainmenu09); 
		IB_DeviceSetting9.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu09).setOnClickListener(this);
		
		
		nfcWavesImg = (ImageView) findViewById(R.id.imageView_main); 
		nfcWavesImg.setOnClickListener(this);
		
		
		mMessage = (TextView) findViewById(R.id.textViewMessage);
		
		Prepare_Nfc_Intent();
		setMenuListener();
	}
	
	
	/**
	 * The drawable is fetched only after setImageResource because that call replaces it.
	 */
	void animationstart()
	{
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
        nfcWavesAnim = 	(AnimationDrawable) nfcWavesImg.getDrawable();
        nfcWavesAnim.start();
	}
	
	/**
	 * onPause calls this on every pause, so it relies on an earlier animationstart having set
	 * nfcWavesAnim.
	 */
	void animationstop()
	{
		nfcWavesAnim.stop();
		nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
	} 
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(bAnimationEnable)
			animationstart();
		
	}
	
	@Override
    protected void onPause()
    {
        super.onPause();
        
        animationstop();
            
        
    }
	
	
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		boolean NfcResult = false;
		
		if(bNfcOperation)
		{
		
		// Up to three read attempts are made, and each later attempt runs only if the one before
		// returned false.
		NfcResult = NfcExchageFunction();
		
		if(!NfcResult)
			NfcResult = NfcExchageFunction();
		
		if(!NfcResult)
			NfcResult = NfcExchageFunction();
		
		
		if(NfcResult)
		{
			
			// Statuses 1 and 4 finish on this screen: tagging and animation are switched off and a
			// message is shown. Case 2 has no body and falls into case 3, so both error kinds open
			// ErrorCheckActivity, which reads ErrorWord.
			switch(PrinterStatus)
			{
			case 0:
				break;
			case 1:
				bAnimationEnable = false;
				bNfcOperation = false;
				animationstop();
				mMessage.setText(getResources().getString(R.string.Text_no_error));
				break;
			case 2:
				
			case 3:
				Intent intent2 = new Intent(this, ErrorCheckActivity.class);
				if(mtag != null)
					intent2.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
				startActivity(intent2);
				finish();
				break;
			case 4:
				bAnimationEnable = false;
				bNfcOperation = false;
				animationstop();
				mMessage.setText(getResources().getString(R.string.Text_press_feedbutton));
				break;
		
			}
			
		}
		else
		{
			// After all attempts fail, clearing the tag means the menu intents attach no
			// EXTRA_TAG.
			mtag = null;
			
		}
		
	}
	}
	
	
	
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Re-arms tagging after a finished read by setting both gates again and restoring the
		// prompt and animation.
		case R.id.imageView_main:
			bAnimationEnable = true;
			bNfcOperation = true;
			mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));
			animationstart();
			break;
		// Each menu entry opens its screen, passes the held tag as EXTRA_TAG, and finishes this
		// one; entry 2 only finishes.
		case R.id.ib_mainmenu01:
		case R.id.tv_mainmenu01:
			Intent intent = new Intent(this, DeviceActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			break;
			
		case R.id.ib_mainmenu02:
		case R.id.tv_mainmenu02:
			finish();
			break;
			
		case R.id.ib_mainmenu03:
		case R.id.tv_mainmenu03:
			intent = new Intent(this, ReportActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			break;

		case R.id.ib_mainmenu04:
		case R.id.tv_mainmenu04:
			intent = new Intent(this, NfcTagActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			break;
			
		case R.id.ib_mainmenu05:
		case R.id.tv_mainmenu05:
			intent = new Intent(this, EthernetActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			
			break;
		case R.id.ib_mainmenu06:
		case R.id.tv_mainmenu06:
			intent = new Intent(this, BluetoothCheckActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			
			break;
			
		case R.id.ib_mainmenu07:
		case R.id.tv_mainmenu07:
			intent = new Intent(this, CouponActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			
			break;
			
		case R.id.ib_mainmenu08:
		case R.id.tv_mainmenu08:
			intent = new Intent(this, ReceiptActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			break;
			
		case R.id.ib_mainmenu09:
		case R.id.tv_mainmenu09:
			intent = new Intent(this, WiFiActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);	
			startActivity(intent);
			finish();
			break;	
			
			
			
			
		}
	}
	
	/**
	 * Returns true whenever the read of pages 0–3 succeeds, even if the printer reports an error;
	 * the outcome goes into PrinterStatus (1 to 4) and, for error words, into ErrorWord. A null or
	 * non-zero-status read returns false and sets status 0.
	 */
	boolean NfcExchageFunction()
	{
		boolean tagExchage = false;
		NfcPageData nfcPageData = NfcExchageRD(0,3);  // 0~3 Page Read
		
		if(nfcPageData == null || nfcPageData.getStatus() != 0){
			tagExchage = false;
			mtag=null;
			PrinterStatus = 0;
		}
		else
		{
			tagExchage = true;
			byte[] rdData = nfcPageData.getNfcPageData();
			
			int nByte = PayloadUtil.ParseServiceFlag(rdData);
			
			if(nByte == '1')			// Get HW Error
			{
				// & binds looser than + and -, so this computes (rdData[11] - rdData[9] + 256) &
				// 0xFF, the forward distance modulo 256. For example, 11=5 and 9=3 give 2, which
				// is under 4, so byte 9 becomes 5; 11=3 and 9=5 give 254, and nothing changes.
				if((rdData[11] - rdData[9] + 256 & 0xFF) < 4)		// If Take Away tag, tag recovery Mode 
					rdData[9] = rdData[11];
				// Classification below continues from the local rdData whatever this write does.
				NfcExchageWR(2, PayloadUtil.UpdateServiceFlag((byte) '1', rdData[129], rdData), null);
				
				
				
				// Marker 0xb1 at byte 128 means bytes 132–139 carry an error word, and comparing
				// it with the sample-print word separates status 4 from status 3.
				if (rdData[128] == (byte) 0xb1)  // Error Word Exist
				{
					ErrorWord[0] = rdData[132];
					ErrorWord[1] = rdData[133];
					ErrorWord[2] = rdData[134];
					ErrorWord[3] = rdData[135];
					ErrorWord[4] = rdData[136];
					ErrorWord[5] = rdData[137];
					ErrorWord[6] = rdData[138];
					ErrorWord[7] = rdData[139];
					String test = "";
					test = new String(ErrorWord,Charset.forName("UTF-16le"));
					
					if(test.equals("샘플인쇄")) // Sample Print
						PrinterStatus = 4;
					else
						PrinterStatus = 3; // Error State
				}
				else
					PrinterStatus = 1;   // Normal State
			}
			else if((rdData[8] == rdData[10]) && (rdData[9] == rdData[11]))      // Check Power Cycle
			{
				// This path needs byte 8 to equal byte 10 and byte 9 to equal byte 11. If byte 9
				// then differs from byte 129, it counts as a power cycle: the error word is zeroed
				// and the printer is reported normal.
				if(rdData[9] != rdData[129])              // Power cycle 
				{
					ErrorWord[0] = 0;
					ErrorWord[1] = 0;
					ErrorWord[2] = 0;
					ErrorWord[3] = 0;
					ErrorWord[4] = 0;
					ErrorWord[5] = 0;
					ErrorWord[6] = 0;
					ErrorWord[7] = 0;
					PrinterStatus = 1;  // Normal State
				}
				else if (rdData[128] == (byte) 0xb1)  // Error Word Exist
				{
					// Same copy as on the service-flag path, but a non-sample word here gives
					// status 2 instead of 3.
					ErrorWord[0] = rdData[132];
					ErrorWord[1] = rdData[133];
					ErrorWord[2] = rdData[134];
					ErrorWord[3] = rdData[135];
					ErrorWord[4] = rdData[136];
					ErrorWord[5] = rdData[137];
					ErrorWord[6] = rdData[138];
					ErrorWord[7] = rdData[139];
					String test = "";
					test = new String(ErrorWord,Charset.forName("UTF-16le"));
					
					if(test.equals("샘플인쇄")) // Sample Print
						PrinterStatus = 4;
					else
						PrinterStatus = 2; // Error State
					
				}
				else
					PrinterStatus = 1;   // Normal State
			}
			else
				PrinterStatus = 1;   // Normal State
		}
		
		return tagExchage;	
	}





	@Override
	public void run() {
		// Does view work, so it must run on the UI thread.
		mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));
	}





	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()) {
		
		// A long press opens BluetoothActivity, while a short press opens BluetoothCheckActivity.
		// Returning true consumes the press so that no click follows.
		case R.id.ib_mainmenu06:
		case R.id.tv_mainmenu06:
			Intent intent = new Intent(this, BluetoothActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivity(intent);
			finish();
			return true;
		}
		
		return false;
	}
}
