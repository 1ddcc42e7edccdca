/*
 * Waiting screen that animates NFC waves while visible and, on each NFC intent, checks whether a
 * tag's header passes the same byte 24 to 27 test used by the coupon screens. Only the header
 * pages are read; no payload is read or written here. After a passing check it opens
 * CouponRecvActivity, handing over the tag, and finishes itself. If the check fails three times
 * the tag is dropped. The animation starts in onResume and stops in onPause.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CouponTaggingActivity extends BaseActivity implements View.OnClickListener
{
	ImageView nfcWavesImg;
	TextView mMessage;
	AnimationDrawable nfcWavesAnim;
	
	boolean bNfcOperation = true;
	boolean bRequested = false;
	
	/**
	 * Returned as is by getBuletoothInfo; nothing in this class assigns it, so it holds whatever
	 * other code set, or null.
	 */
	public static String strBluetooth;
	
	public static String getBuletoothInfo()
	{
		return strBluetooth;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupontagging);
		
		Prepare_Nfc_Intent();

		nfcWavesImg = (ImageView)findViewById(R.id.imageView_main);
		nfcWavesImg.setOnClickListener(this);
        
		mMessage = (TextView)findViewById(R.id.textViewMessage);
		mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));
		
		setMenuListener();
	}
	
	void animationstart()
	{
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
		// animationstop uses this drawable, which works because onResume always runs before
		// onPause.
		nfcWavesAnim = (AnimationDrawable) nfcWavesImg.getDrawable();
		nfcWavesAnim.start();
	}
	
	void animationstop()
	{
		nfcWavesAnim.stop();
		nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
	}	
	
    @Override
    public void onClick(View v) 
    {
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        animationstart();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        animationstop();
    }
    
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		boolean result;
		
        if (bNfcOperation)
        {
        	result = NfcExchageFunction();
        	if(!result)
        		result = NfcExchageFunction();
        	
        	if(!result)
        		result = NfcExchageFunction();
            
        	if(result)
        	{
            	// The tag goes along as EXTRA_TAG so the receive screen can exchange with it, and
            	// finish keeps this screen off the back stack.
            	Intent it = new Intent(CouponTaggingActivity.this, CouponRecvActivity.class);
            	if (mtag != null)
            	{
            		it.putExtra(NfcAdapter.EXTRA_TAG, mtag);
            	}
            	startActivity(it);
            	finish();
        	}
        	else
        	{
        		mtag = null;
        	}
        }
	}
    
	boolean NfcExchageFunction() 
	{
		boolean ret = false;
		byte[] header;
		NfcPageData nfcRead;
    	
    	// Reads pages from 0 with a second argument of 1, where the coupon screens pass 3; only
    	// bytes 24 to 27 are checked.
    	nfcRead = NfcExchageRD(0, 1);
		if(nfcRead == null || nfcRead.getStatus() != 0)
		{
			mtag = null;
			return ret;
		}
		
		header = nfcRead.getNfcPageData();
		
		byte headerType = 0x00;
		
		if(header[24] == 'Y' || header[24] == 'N')
		{
			if((header[26] == 'Y' || header[26] == 'N') && header[24] != header[26])
			{
				// Unlike the coupon screens, equal counters pass here: bytes 25 and 27 both 0x05
				// give a gap of 0, which is below 4.
				if((((header[27] - header[25] + 256) & 0xFF) < 4))
					headerType = 0x60;
			}
		}
		
		if(headerType == 0x60)
		{
			ret = true;
		}	
		return ret;
	}
}
