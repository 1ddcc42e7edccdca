/*
 * The main menu: each of nine entries, an image button plus its label wired to the same onClick,
 * opens a feature screen and passes along the NFC tag held in mtag when one is known. Long presses
 * are handled only for entries 3 and 6. Entry 6 opens BluetoothActivity instead of its tap target,
 * BluetoothCheckActivity; entry 3 opens ReportActivity with a LongClick flag only when mClickEvent
 * is 72. Taps on the logo step mClickEvent, which gates that long press.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MainActivity extends BaseActivity implements  View.OnClickListener, View.OnLongClickListener{
	 

	private static final String LOG_TAG = "SAM4S_NFC";

	ImageButton	IB_DeviceSetting1	= null;	
	ImageButton	IB_DeviceSetting2	= null;
	ImageButton	IB_DeviceSetting3	= null;
	ImageButton	IB_DeviceSetting4	= null;
	ImageButton	IB_DeviceSetting5	= null;
	ImageButton	IB_DeviceSetting6	= null;
	ImageButton	IB_DeviceSetting7	= null;
	ImageButton	IB_DeviceSetting8	= null;
	ImageButton	IB_DeviceSetting9	= null;

	boolean bMaintenanceEnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	

		Prepare_Nfc_Intent();

		IB_DeviceSetting1	= (ImageButton)findViewById(R.id.ib_mainmenu01);
		IB_DeviceSetting1.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu01).setOnClickListener(this);		

		IB_DeviceSetting2	= (ImageButton)findViewById(R.id.ib_mainmenu02);
		IB_DeviceSetting2.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu02).setOnClickListener(this);		

		IB_DeviceSetting3	= (ImageButton)findViewById(R.id.ib_mainmenu03);			

		IB_DeviceSetting3.setOnClickListener(this);
		// Entries 3 and 6 get a long-click listener on both the icon and the label; the other
		// seven entries respond to taps only.
		IB_DeviceSetting3.setOnLongClickListener(this);
		findViewById(R.id.tv_mainmenu03).setOnClickListener(this);
		findViewById(R.id.tv_mainmenu03).setOnLongClickListener(this);

		IB_DeviceSetting4	= (ImageButton)findViewById(R.id.ib_mainmenu04);
		IB_DeviceSetting4.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu04).setOnClickListener(this);

		IB_DeviceSetting5	= (ImageButton)findViewById(R.id.ib_mainmenu05);
		IB_DeviceSetting5.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu05).setOnClickListener(this);

		IB_DeviceSetting6	= (ImageButton)findViewById(R.id.ib_mainmenu06);
		IB_DeviceSetting6.setOnClickListener(this);
		IB_DeviceSetting6.setOnLongClickListener(this);
		findViewById(R.id.tv_mainmenu06).setOnClickListener(this);
		findViewById(R.id.tv_mainmenu06).setOnLongClickListener(this);

		IB_DeviceSetting7	= (ImageButton)findViewById(R.id.ib_mainmenu07);
		IB_DeviceSetting7.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu07).setOnClickListener(this);

		IB_DeviceSetting8	= (ImageButton)findViewById(R.id.ib_mainmenu08);
		IB_DeviceSetting8.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu08).setOnClickListener(this);

		IB_DeviceSetting9	= (ImageButton)findViewById(R.id.ib_mainmenu09);
		IB_DeviceSetting9.setOnClickListener(this);
		findViewById(R.id.tv_mainmenu09).setOnClickListener(this);

		setMenuListener();
		findViewById(R.id.imageView_logo).setOnClickListener(this);
	}

	@Override
    protected void onResume() {
        super.onResume();    

        // Reread on every resume, so a value changed while another screen was on top is picked up
        // on return.
        bMaintenanceEnable = getMaintenanceEnable();
	}
	
	public void onClick(View view) {

		switch(view.getId()){

		case R.id.ib_mainmenu01:
		case R.id.tv_mainmenu01:	
			Intent intent1 = new Intent(MainActivity.this, DeviceActivity.class);
			
			// The tag is attached only when known, so a screen opened before any tag has been read
			// gets no EXTRA_TAG.
			if( mtag != null ) {
				intent1.putExtra(NfcAdapter.EXTRA_TAG, mtag);										
			}
			
			startActivity(intent1);

			break;
		case R.id.ib_mainmenu02:
		case R.id.tv_mainmenu02:
			Intent intent2 = new Intent(MainActivity.this, ErrorCheckTagActivity.class);

			if( mtag != null ) {
				intent2.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent2);
			break;
		case R.id.ib_mainmenu03:				
		case R.id.tv_mainmenu03:
			Intent intent3 = new Intent(MainActivity.this, ReportActivity.class);

			if( mtag != null ) {
				intent3.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent3);

		    break;
		case R.id.ib_mainmenu04:
		case R.id.tv_mainmenu04:
			Intent intent4 = new Intent(MainActivity.this, NfcTagActivity.class);

			if( mtag != null ) {
				intent4.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent4);
			break;
		case R.id.ib_mainmenu05:
		case R.id.tv_mainmenu05:
			Intent intent5 = new Intent(MainActivity.this, EthernetActivity.class);

			if( mtag != null ) {
				intent5.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent5);
			
			break;
		case R.id.ib_mainmenu06:	
		case R.id.tv_mainmenu06:
			Intent intent6 = new Intent(MainActivity.this, BluetoothCheckActivity.class);	
			
			if( mtag != null ) {
				intent6.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}
			
			startActivity(intent6);
			break;
		case R.id.ib_mainmenu07:
		case R.id.tv_mainmenu07:
			Intent intent7 = new Intent(MainActivity.this, CouponActivity.class);

			if( mtag != null ) {
				intent7.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent7);
			
			break;
		case R.id.ib_mainmenu08:
		case R.id.tv_mainmenu08:
			Intent intent8 = new Intent(MainActivity.this, ReceiptActivity.class);

			if( mtag != null ) {
				intent8.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent8);
			
			break;
			
		case R.id.ib_mainmenu09:
		case R.id.tv_mainmenu09:
			Intent intent9 = new Intent(MainActivity.this, WiFiActivity.class);

			if( mtag != null ) {
				intent9.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent9);
			
			break;	
			
		// Each logo tap moves 16 to 32 and 64 to 72; any other value, including 32 and 72, resets
		// to 0. So 72 lasts only until the next logo tap, and the entry 3 long press works only
		// while it holds.
		case R.id.imageView_logo:				
			if( mClickEvent == 16 ){
				mClickEvent = 32;
			} else if ( mClickEvent == 64 ){
				mClickEvent = 72;
			} else {
				mClickEvent = 0;
			}
			break;
		}					
	}

	@Override
	public boolean onLongClick(View view) {
		
		switch(view.getId()){
		
		case R.id.ib_mainmenu06:
		case R.id.tv_mainmenu06:
			Intent intent6 = new Intent(MainActivity.this, BluetoothActivity.class);

			if( mtag != null ) {
				intent6.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			}

			startActivity(intent6);
			// Consumed, so the release does not also click and open BluetoothCheckActivity.
			return true;
		case R.id.ib_mainmenu03:
		case R.id.tv_mainmenu03:
			// When mClickEvent is not 72 this breaks to return false, so the framework still
			// performs the normal click on release and ReportActivity opens without the flag.
			if( mClickEvent == 72) {
				Intent intent7 = new Intent(MainActivity.this, ReportActivity.class);

				if (mtag != null) {
					intent7.putExtra(NfcAdapter.EXTRA_TAG, mtag);
					// The LongClick extra is added only alongside a tag; with no tag held, the
					// intent matches the one a plain click builds.
					intent7.putExtra("LongClick", true);
				}

				startActivity(intent7);
				return true;
			}
			break;
		}
		
		return false;
	}
	
	@Override
	protected void onDestroy() {
		ConfigActivity.resetConfig();
		super.onDestroy();
	}
}
