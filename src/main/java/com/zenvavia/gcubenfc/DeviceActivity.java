/*
 * Shows a four-entry device menu in which each image button and its text label share one click
 * handler. Two entries open the configuration or device-read screen and pass along the NFC tag
 * held in mtag when there is one. The other two save or restore the configuration array that
 * ConfigActivity keeps statically, using SharedPreferences. Saving writes CofigurationParam[0..17]
 * under the keys "param0" to "param17", and loading reads the same keys back and pushes each value
 * through ConfigActivity.SetConfig, so both methods must keep the same index-to-key mapping.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class DeviceActivity extends BaseActivity implements View.OnClickListener {
	
	public static final String KEY_MY_PREFERENCE = "preference_gcube_config";
	
	ImageButton IB_DeviceSetting1 = null;
	ImageButton IB_DeviceSetting2 = null;
	ImageButton IB_DeviceSetting3 = null;
	ImageButton IB_DeviceSetting4 = null;
	
	/**
	 * Prepare_Nfc_Intent runs before the views are wired, and setMenuListener runs last, after
	 * every menu entry already has this activity as its listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		
		Prepare_Nfc_Intent();	

		IB_DeviceSetting1 = (ImageButton) findViewById(R.id.ib_mainmenu01);
		IB_DeviceSetting1.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu01).setOnClickListener(this);
		
		IB_DeviceSetting2 = (ImageButton) findViewById(R.id.ib_mainmenu02);
		IB_DeviceSetting2.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu02).setOnClickListener(this);	
		
		IB_DeviceSetting3 = (ImageButton) findViewById(R.id.ib_mainmenu03);
		IB_DeviceSetting3.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu03).setOnClickListener(this);	
		
		IB_DeviceSetting4 = (ImageButton) findViewById(R.id.ib_mainmenu04);
		IB_DeviceSetting4.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu04).setOnClickListener(this);	
		
		setMenuListener();		
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;
		
		// Each button falls through to the same case as its text label, so tapping either one does
		// the same thing.
		switch (v.getId()){
		
		case R.id.ib_mainmenu01:
		case R.id.tv_mainmenu01://	to configuration tab
			
			intent = new Intent(this, ConfigActivity.class);
			// The tag extra is added only when a tag has been seen; otherwise the started screen
			// gets no EXTRA_TAG.
			if(mtag !=null)
				intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
			startActivity(intent);
			
			break;
		
		case R.id.ib_mainmenu02:
		case R.id.tv_mainmenu02://	to device read screen
			
			intent = new Intent(this, DeviceReadActivity.class);
			if(mtag !=null)
				intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
			startActivity(intent);
			
			break;
			
		case R.id.ib_mainmenu03:
		case R.id.tv_mainmenu03://	saving current settings
			
			SaveCurrentSettings();
			showToast(getString(R.string.text_current_conf_saved));
			
			break;
	
		case R.id.ib_mainmenu04:
		case R.id.tv_mainmenu04://	load saved settings 
			
			GetSavedSettings();
			showToast(getString(R.string.text_saved_conf_loaded));
			
			break;		
			
		}
	}	
	
	/**
	 * Only indices 0 to 17 are stored, so CofigurationParam must have at least 18 entries. apply
	 * writes asynchronously, so the toast shown by onClick does not wait for the data to reach
	 * storage.
	 */
	void SaveCurrentSettings(){
		
		SharedPreferences pref = getSharedPreferences("", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("param0", ConfigActivity.CofigurationParam[0]);
		editor.putInt("param1", ConfigActivity.CofigurationParam[1]);
		editor.putInt("param2", ConfigActivity.CofigurationParam[2]);
		editor.putInt("param3", ConfigActivity.CofigurationParam[3]);
		editor.putInt("param4", ConfigActivity.CofigurationParam[4]);
		editor.putInt("param5", ConfigActivity.CofigurationParam[5]);
		editor.putInt("param6", ConfigActivity.CofigurationParam[6]);
		editor.putInt("param7", ConfigActivity.CofigurationParam[7]);
		editor.putInt("param8", ConfigActivity.CofigurationParam[8]);	
		editor.putInt("param9", ConfigActivity.CofigurationParam[9]);	
		
		editor.putInt("param10", ConfigActivity.CofigurationParam[10]);
		editor.putInt("param11", ConfigActivity.CofigurationParam[11]);
		editor.putInt("param12", ConfigActivity.CofigurationParam[12]);
		editor.putInt("param13", ConfigActivity.CofigurationParam[13]);
		editor.putInt("param14", ConfigActivity.CofigurationParam[14]);	
		editor.putInt("param15", ConfigActivity.CofigurationParam[15]);
		editor.putInt("param16", ConfigActivity.CofigurationParam[16]);
		editor.putInt("param17", ConfigActivity.CofigurationParam[17]);

		editor.apply();
	}
	
	/**
	 * Each getInt default is used when its key was never saved. For example, with empty
	 * preferences index 0 becomes 7, index 1 becomes 8 and index 16 becomes 3. Values go through
	 * SetConfig one by one in index order and are not written into the array directly.
	 */
	void GetSavedSettings(){
		
		SharedPreferences pref = getSharedPreferences("", Activity.MODE_PRIVATE);
		
		ConfigActivity.SetConfig(0 , pref.getInt("param0", 7));
		ConfigActivity.SetConfig(1 , pref.getInt("param1", 8));
		ConfigActivity.SetConfig(2 , pref.getInt("param2", 1));		
		ConfigActivity.SetConfig(3 , pref.getInt("param3", 0));		
		ConfigActivity.SetConfig(4 , pref.getInt("param4", 3));
		ConfigActivity.SetConfig(5 , pref.getInt("param5", 1));
		ConfigActivity.SetConfig(6 , pref.getInt("param6", 1));
		ConfigActivity.SetConfig(7 , pref.getInt("param7", 0));
		ConfigActivity.SetConfig(8 , pref.getInt("param8", 1));
		ConfigActivity.SetConfig(9 , pref.getInt("param9", 0));
		
		ConfigActivity.SetConfig(10 , pref.getInt("param10", 0));
		ConfigActivity.SetConfig(11 , pref.getInt("param11", 0));
		ConfigActivity.SetConfig(12 , pref.getInt("param12", 0));
		ConfigActivity.SetConfig(13 , pref.getInt("param13", 1));
		ConfigActivity.SetConfig(14 , pref.getInt("param14", 0));		
		ConfigActivity.SetConfig(15 , pref.getInt("param15", 0));
		ConfigActivity.SetConfig(16 , pref.getInt("param16", 3));
		ConfigActivity.SetConfig(17 , pref.getInt("param17", 3));		
	}
}
