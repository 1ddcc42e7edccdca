/*
 * Screen that writes stored Wi-Fi configuration bytes to an NFC tag. Set_WiFi_Config must first
 * store the bytes in a static field. Each tag delivered through onNewIntent triggers up to three
 * read-then-write exchanges: page data is read, the service flag for 65 is updated at the current
 * page, and a payload is built for the page after it. Success closes the screen, and failure
 * clears mtag. The wave animation runs from onResume until onPause.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class WiFiCreateActivity extends BaseActivity implements View.OnClickListener {
	TextView mMessage;
	ImageView nfcWavesImg;
	AnimationDrawable nfcWavesAnim;
	boolean bNfcOperation = true;
	
	/**
	 * Static, so it is shared across instances. While null, every exchange returns false and
	 * writes nothing.
	 */
	public static byte[] WIFi_CONFIG_Data;
	
	public static void Set_WiFi_Config( byte[] data )
	{
		// A clone is stored, so later changes to the caller's array do not alter what is written.
		WIFi_CONFIG_Data = data.clone();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wificreate);
        
        Prepare_Nfc_Intent();
        
        nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);

        nfcWavesImg.setOnClickListener(this);

        mMessage = (TextView) findViewById(R.id.textViewMessage);
        mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));
        
        setMenuListener();
    }
    
    void animationstart( )
    {
        nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
        nfcWavesAnim = (AnimationDrawable) nfcWavesImg.getDrawable();
        nfcWavesAnim.start();        
    }

    void animationstop( )
    {
        // Relies on animationstart having run first to set nfcWavesAnim.
        nfcWavesAnim.stop();
        nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);        
    }
    
    @Override
    protected void onResume( )
    {
    	super.onResume();
    	animationstart();
    }
    
    @Override
    protected void onPause( )
    {
    	super.onPause();
    	animationstop();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stops at the first attempt that succeeds, after at most three.
        boolean bFinish = NfcExchageFunction();
        if( !bFinish ) bFinish = NfcExchageFunction();
        if( !bFinish ) bFinish = NfcExchageFunction();

        if( bFinish == true ) finish();
        else mtag = null;
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId() ) {
		}
		
	}
	
	boolean NfcExchageFunction( )
	{
		boolean bResult = false;
		
		NfcPageData nfcpagedata = NfcExchageRD( 0, 1 );
		if( nfcpagedata != null )
		{
			if( nfcpagedata.getStatus() == 0 )
			{
				if( WIFi_CONFIG_Data == null )
				{
					return bResult;
				}
				
				// current page is kept in byte 17 of the header, never below page 16
				byte b = nfcpagedata.getNfcPageData()[17];
				// The top bit is masked off and the value is clamped to at least 16. For example,
				// 0x85 gives 5, which becomes 16, and 0x94 gives 20.
				byte nCurPage = (byte) ( (b&0x7F) < 16 ? 16 : (b&0x7F) );
				
				byte[] sendbuffer = PayloadUtil.UpdateServiceFlag( (byte)65, nCurPage, nfcpagedata.getNfcPageData() );
				byte[] payload = PayloadUtil.MakePayload( (byte)65, (byte)(nCurPage+1), WIFi_CONFIG_Data.length, WIFi_CONFIG_Data );
				
				// Only a return of 0 from the write counts as success.
				if( NfcExchageWR( PayloadUtil.GetPayloadAddress( 65 ), sendbuffer, payload ) == 0 )
				{
					bResult = true;
				}
				else
					mtag = null;
			}
			else
				mtag = null;
		}
		else
			mtag = null;
				
		return bResult;
	}
}
