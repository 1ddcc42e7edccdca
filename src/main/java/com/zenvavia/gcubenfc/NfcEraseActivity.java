/*
 * Erases an NFC tag delivered to this screen by writing a message made of one empty record.
 * onNewIntent picks the path from the tag's tech list. Tags that already support Ndef are
 * overwritten through writeNdefTag, and other tags are formatted through writeNdefFormatableTag.
 * On success a toast is shown and the activity finishes; on failure it stays open for another tap.
 * The waves animation runs between onResume and onPause.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

public class NfcEraseActivity extends BaseActivity implements View.OnClickListener {
    AnimationDrawable nfcWavesAnim;
    ImageView nfcWavesImg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_erase);
        Prepare_Nfc_Intent();

        nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
        nfcWavesImg.setOnClickListener( this );

        setMenuListener();
    }

    void animationstart() 
    {
        nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
        nfcWavesAnim = (AnimationDrawable)nfcWavesImg.getDrawable();
        nfcWavesAnim.start();                
    }
    
    /**
     * Relies on animationstart having run; onResume always comes before onPause, so nfcWavesAnim
     * is set by then.
     */
    void animationstop()
    {
        nfcWavesAnim.stop();
        nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
    } 
    
    
    @Override
	protected void onResume() {    
        super.onResume();
        animationstart();
    }    

    @Override
	protected void onPause() {
    	super.onPause();
    	animationstop();
    }
	
    @Override
	protected void onNewIntent(Intent iintent) {
		super.onNewIntent(iintent);

		// The record carries no type, id or payload, so the written message holds no data.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_EMPTY, new byte[0], new byte[0], new byte[0]);
		NdefMessage nmsg = new NdefMessage( new NdefRecord[] { record } );
		
		// hasTech matches the full class name, android.nfc.tech.Ndef, which is the form
		// getTechList reports.
		if ( hasTech( Ndef.class.getName(), mtag.getTechList() ) ) 
		{
			if ( writeNdefTag( nmsg, false ) ){

                showToast("Empty - Tag");
				finish();
			}
		}else {
				if( writeNdefFormatableTag( nmsg, false ) ) {
	                showToast("Format - Tag");
					finish();
				}
			}
		
		
	}  // end of onNewIntent

    /**
     * Linear scan with exact string match; a null or empty list returns false.
     */
    protected boolean hasTech( String tech, String[] techList) {
        // Search roughly O(n)
        if ( techList != null && techList.length > 0 ) {
            for(String t : techList){
                if (t.equals(tech)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * bReadOnly chooses formatReadOnly, which locks the tag permanently, over format; this
     * activity always passes false. Any IOException or FormatException yields false, and once get
     * succeeds the tag is closed on every path.
     */
    protected boolean writeNdefFormatableTag (NdefMessage msg, boolean bReadOnly ) {
        NdefFormatable tag = NdefFormatable.get( mtag );
        if ( tag == null ) return false;

        try {
                tag.connect();  
                if( bReadOnly ) 
                        tag.formatReadOnly( msg );
                else 
                        tag.format( msg );
        } catch ( IOException e2 ){
                return false;
        } catch ( FormatException e ) {
                return false;
        } finally {
                try {
                        tag.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
        }
        return true;
    } // end of writeNdefFormatableTag 
    
    protected  boolean writeNdefTag (NdefMessage msg, boolean bReadOnly ) {
        Ndef tag = Ndef.get( mtag );
 
        // A tag that reports itself read-only is rejected before connecting.
        if ( tag.isWritable() == false ) { return false; } 
    
        try {
                tag.connect(); 

                int size = tag.getMaxSize();
                int needSize = msg.toByteArray().length;
 
                // Messages larger than the tag's capacity are rejected before writing; this return
                // inside try still runs the finally block that closes the tag.
                if ( size < needSize ) return false;
 
                tag.writeNdefMessage( msg );  
        } catch (IOException e2 ) {
                return false;
        } catch ( FormatException e2) {
                return false;
        } finally {
                try {
                        tag.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
        }

        return true;
    } // end of writeNdefTag

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imageView_main:	
				break;  
		}

	}


}
