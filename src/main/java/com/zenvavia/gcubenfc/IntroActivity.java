/*
 * A splash screen that checks NFC and then hands off to MainActivity. When NFC is on, irun is
 * posted to run after 2000 ms. When NFC is off, a dialog offers the NFC settings screen, and on
 * return onResume either finishes (NFC still off) or schedules the same hand-off. While visible,
 * the screen claims NFC foreground dispatch, so a tag delivered now or in the launch intent is
 * kept in mtag and forwarded to MainActivity as EXTRA_TAG. Without an NFC adapter no hand-off is
 * scheduled.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;

public class IntroActivity extends Activity {

	private static final String LOG_TAG = "SAM4S_NFC";
	
	public static final String NFC_DISABLE   = "DISABLE";
	public static final String NFC_ACTIVE	= "ACTIVE";
	public static final String NFC_INACTIVE  = "INACTIVE";

	public NfcAdapter nfcAdapter;
	Handler h;
	
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	protected Tag mtag = null;

	/**
	 * Set when the user answers the enable-NFC dialog, telling onResume to recheck the adapter
	 * after returning from settings.
	 */
	boolean bNfcsetup = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);

		if ( nfcManager != null ) {
			nfcAdapter = nfcManager.getDefaultAdapter();
		}

		if( nfcAdapter != null ) {

			if (!nfcAdapter.isEnabled()) {
				bNfcsetup = false;
            	//dialog
        		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        		dlg.setTitle(getString(R.string.text_nfc_info_title));
        		dlg.setMessage(getString(R.string.text_nfc_info_en_message));
        		dlg.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener(){
        			public void onClick(final DialogInterface dialog, final int which){
        				Intent nfcSettings = new Intent(Settings.ACTION_NFC_SETTINGS);
        		        startActivity(nfcSettings);
        		        bNfcsetup = true;
        			}
        		});
        		dlg.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener(){
        			public void onClick(final DialogInterface dialog, final int which){

        				bNfcsetup = true;
        				IntroActivity.this.finish();
        			}
        		});           		
        		dlg.show();
        	} else {
        		h = new Handler();
		    	h.postDelayed(irun, 2000);
        	}
			
			// Android 12 and later require an explicit mutability flag, and mutable lets the
			// system add tag extras to the delivered intent; single-top makes a dispatched tag
			// arrive through onNewIntent on this instance instead of a new one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			}
	        
	        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);	        					
			intentFilters = new IntentFilter[] {tech, };
	 
			// Each inner array lists techs that must all be present, and a tag matches if any
			// inner array matches, so a tag offering NfcA alone, Ndef alone or NdefFormatable
			// alone is dispatched.
			techLists = new String[][] {		
											new String[] {NfcA.class.getName() },
											new String[] {Ndef.class.getName() },
											new String[] {NdefFormatable.class.getName() },
										   };
	        

			// Picks up a tag that launched this activity, so the tap that opened the app is passed
			// on too.
			Intent intent = getIntent();
	        if (intent.getExtras() != null) {
	        	Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	        	if(tag != null) {
	        		mtag = (Tag) tag;
	        	}
	        } 
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// True only after the dialog, so a normal resume skips this; the 2000 ms hand-off is
		// scheduled only once NFC is confirmed on.
		if (bNfcsetup) {
			if (!nfcAdapter.isEnabled()) {
				finish();
			} else {
			    bNfcsetup = false;
			    h = new Handler();
			    h.postDelayed(irun, 2000);
			}
		}
		
		if ( nfcAdapter != null ) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
		}
        
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
        	Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        	if(tag != null) {
        		mtag = (Tag) tag;
        	}
        } 
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if ( nfcAdapter != null ) {
    		nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent (Intent intent) {
    	super.onNewIntent(intent);
    	    	
    	// Storing the new intent makes getIntent in the following onResume read this tag instead
    	// of the one from the launch intent.
    	setIntent(intent);   	

		// Overwrites any earlier tag; an intent without EXTRA_TAG leaves mtag null.
		mtag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	}
	
	Runnable irun = new Runnable() {

		public void run() {	
			
			Intent intent = new Intent(IntroActivity.this, MainActivity.class);
			if( mtag != null ) {
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);										
			}			
			startActivity(intent);
			
			// The fade replaces the default transition for this start and finish pair.
			finish();				
	    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
		}
	};

	@Override
	public void onBackPressed(){		
		super.onBackPressed();
		
		
		// no handler exists when NFC is unavailable or not yet enabled
		if ( h != null ) {
		    // Removing irun stops a pending hand-off from opening MainActivity after the user has
		    // left.
		    h.removeCallbacks(irun);
		}
		
		if ( nfcAdapter != null ) {
			nfcAdapter.disableForegroundDispatch(this);
			mtag = null;
		}
	}

	@Override
	protected void onDestroy() {
		// A splash recreated while waiting schedules its own hand-off, so this one is dropped.
		if ( h != null ) {
		    h.removeCallbacks(irun);
		}
		super.onDestroy();
	}
}
