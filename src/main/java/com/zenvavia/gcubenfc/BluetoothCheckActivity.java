/*
 * Runs a two-tap NFC exchange that asks a tagged device for its Bluetooth details. Each tag
 * arrives through onNewIntent, which calls NfcExchageFunction with bRequested. The first
 * successful tap writes a request payload under service flag 0x42 and flips bRequested. The second
 * tap reads the device's reply, stores the parsed text in the static strBluetooth and hands the
 * tag to BluetoothActivity. Static flags track a one-time Bluetooth permission check that starts
 * in onResume and ends in onRequestPermissionsResult, and a failed step clears the inherited mtag
 * so the next tap starts fresh.
 */
package com.zenvavia.gcubenfc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class BluetoothCheckActivity extends BaseActivity implements View.OnClickListener{
	
	@Override
	public void onClick(View v) {
		int vID = v.getId();
		switch ( vID )
		{

			default :
				break;
		};
		
	}
	ImageView nfcWavesImg;
	AnimationDrawable nfcWavesAnim;
	TextView mMessage;
	boolean bAnimationEnable = true;	
	
	/**
	 * Tag handling in onNewIntent runs only while this is true.
	 */
	boolean bNfcOperation = true;	
	/**
	 * False until the request write succeeds; it chooses which half of the exchange the next tap
	 * performs and is not reset here, so after a failed second tap the next tap retries the reply
	 * read.
	 */
	boolean bRequested = false;
	private Context mContext = null;
	/**
	 * Static, so the parsed reply outlives this activity instance and stays readable through
	 * getBuletoothInfo after finish(); null until a second tap succeeds.
	 */
	static public String strBluetooth;
	/**
	 * Static result of the permission check; onResume clears it before asking, and only the API
	 * 31+ path or the permission callback can set it true.
	 */
	static boolean bBluetoothPermisionGranted;
	/**
	 * Static, but reset to false in every onCreate, so the check in onResume runs once per created
	 * activity rather than on every resume.
	 */
	static boolean bBluetoothPermisionChecked;
	public static String getBuletoothInfo()
	{
		return strBluetooth;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetoothcheck);

		mContext = this;

		bBluetoothPermisionChecked = false;

		Prepare_Nfc_Intent();


		nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
		nfcWavesImg.setOnClickListener(this);
		
		mMessage = (TextView) findViewById( R.id.textViewMessage );
		mMessage.setText( getResources().getString(R.string.Text_TaggingToGiantPro));
		
		setMenuListener();
	}

	void animationstart()
	{
		// The drawable is reloaded on each start, and the cast below requires this resource to be
		// an AnimationDrawable.
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
		nfcWavesAnim  = (AnimationDrawable) nfcWavesImg.getDrawable();
		nfcWavesAnim.start();
	}

	void animationstop()
	{
		// Relies on animationstart having set nfcWavesAnim, which holds because onResume always
		// runs before onPause.
		nfcWavesAnim.stop();
		nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		animationstart();
		if(bBluetoothPermisionChecked == false) {
			bBluetoothPermisionChecked = true;
			bBluetoothPermisionGranted = false;
			chkPermissionBluetoothConnect();
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		animationstop();

	}		
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean exchageResult = false;
		if(bNfcOperation){
			// Second tap: only a successful reply read forwards the tag to BluetoothActivity and
			// closes this screen.
			if(bRequested){
				exchageResult=NfcExchageFunction(bRequested);
				if(exchageResult == true)
				{
					Intent passIntent = new Intent(this,BluetoothActivity.class);

					if(mtag!=null) {
						// Passes the same tag on so BluetoothActivity can keep using the device
						// without a new tap.
						passIntent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
					}
					startActivity(passIntent);
					finish();
				}
				else {
					// bRequested stays true here, so the next tap retries the reply read instead
					// of rewriting the request.
					mtag = null;
				}
			}
			else {
				exchageResult=NfcExchageFunction(bRequested);
				if(exchageResult == true)
				{
					// Switches to read mode only after a successful write, and prompts the user to
					// tap again.
					bRequested = true;
					mMessage.setText(getResources().getString(R.string.Text_ReapproachToGiantPro));
				}
				else {
					mtag = null;
				}
			}
		}
	}
	
	
	/*
	 * First tag: set the service flag to 'B' and write the Bluetooth request payload.
	 * Second tag: check the ESC / service flag bytes and, if the device has answered,
	 * read the Bluetooth data from the payload area.
	 */
	boolean NfcExchageFunction(boolean bRequested)
	{
		NfcPageData nfcReadPageData;
		boolean bRes = false;
		// Request half: read the header pages, update the service flag, write a two-byte payload,
		// and succeed only if the write returns 0.
		if(bRequested ==false){
			//BT Enable, Addres setting
			nfcReadPageData = NfcExchageRD(0,1);
			if(nfcReadPageData!=null)
			{
				if(nfcReadPageData.getStatus() == 0)
				{
					byte[] pageData = nfcReadPageData.getNfcPageData();
					
					byte[] szPayloadData= new byte[]{ (byte)';', (byte)'Q'};
					// Byte 21 of the header acts as a counter: the flag update keeps its current
					// value while the payload is stamped with the next one, e.g. 0x10 becomes 0x11
					// and 0x7F wraps to (byte)0x80.
					byte[] temp = PayloadUtil.UpdateServiceFlag((byte)0x42, pageData[21], pageData);
					byte[] write_data = PayloadUtil.MakePayload((byte)0x42, (byte)(pageData[21] + 1), szPayloadData.length, szPayloadData);
					// The write address comes from the same service flag rather than being fixed
					// here.
					int nfcPayloadAddress = PayloadUtil.GetPayloadAddress((byte) 0x42);
					int writeResult = NfcExchageWR(nfcPayloadAddress,temp,write_data);
					if(writeResult == 0)
					{
						bRes = true;	
					}
					else
					{
						mtag = null;
						bRes = false;
					}
				}
				else
				{
					mtag = null;
					bRes = false;
				}
			}
			else
			{
				mtag = null;
				bRes = false;
			}
			
		}else{
			//Read & Setting
			//1. Read ESC
			//2. Read Service Flag >> 0x42 Check
			//3. Check Lengths
			//4. Read Bluetooth Data
		
			//read ESC, Servcie Flag
			nfcReadPageData = NfcExchageRD(0,1);
			
			if(nfcReadPageData!=null)
			{
				if(nfcReadPageData.getStatus() == 0)
				{
					byte[] pageData = nfcReadPageData.getNfcPageData();
					int bcc = 0;
					// The reply is accepted only when bytes 20 and 22 are each 'Y' or 'N' and
					// differ, and byte 23 is 0 to 3 ahead of byte 21 modulo 256; e.g. 21=0x05,
					// 23=0x07 gives 2 and passes, and 21=0xFE, 23=0x01 gives (1-(-2)+256)&0xff =
					// 3, which also passes across the wrap.
					if((pageData[20] == 'Y'||pageData[20] == 'N')&&(pageData[22] == 'Y'||pageData[22] == 'N')&&(pageData[20] != pageData[22])&&(((pageData[23]-pageData[21]+256)&0xff)<4))
					{
						// bcc only records the outcome of that check; 0x42 means go on to the
						// payload read.
						bcc = 0x42;
					}
					else
						bcc = 0x0;
					
					if(bcc==0x42)				
					{
						//Read Bluetooth Data
						byte nAddr = (byte)0x08;
						NfcPageData nfcBluetoothData;
						nfcBluetoothData = NfcExchagePayloadRead(nAddr);
						if(nfcBluetoothData!=null)
						{
							if(nfcBluetoothData.getStatus() == 0)
							{
								byte[] payloadData = nfcBluetoothData.getNfcPageData();
								// The reply payload must start with 0xc2; any other first byte
								// fails without clearing mtag.
								if(payloadData[0] == (byte)0xc2)
								{
									// Copies byte 23 into byte 21 before rebuilding the header, so
									// the written header carries byte 23's value as its counter.
									pageData[21] = pageData[23];
									byte[] temp = PayloadUtil.UpdateServiceFlag((byte)0xc2, payloadData[1], pageData);
									
									// Writes only the updated header, with no payload, at address
									// 0x08.
									NfcExchageWR(nAddr,temp,null);
									
									// Parses the reply from offset 4 up to the length the read
									// reported.
									strBluetooth = PayloadUtil.ParseBluetoothInfo(nfcBluetoothData.getNfcPageData(), 4, nfcBluetoothData.getLength());
										
									bRes = true;
								}
								else 
								{
									bRes = false;
								}
							}
							else
							{
								mtag = null;
								bRes = false;
							}
						}
						else
						{
							mtag = null;
							bRes = false;
						}
					}
					else
					{
						bRes = false;
					}
				}
				else
				{
					mtag = null;
					bRes = false;
				}
			}
			else
			{
				mtag = null;
				bRes = false;
			}
		}
		return bRes;
		
	}
	/**
	 * Request code that ties the permission dialog's answer back to onRequestPermissionsResult.
	 */
	private static final int REQ_PERMISSION_CALLBACK_BLUETOOTH_ALL2 = 103;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == REQ_PERMISSION_CALLBACK_BLUETOOTH_ALL2) {
			// An empty result array, as when the request is interrupted, counts as refused.
			if (grantResults.length > 0) {
				boolean bluetoothPermissionsAccepted = true;
				// Every requested permission must be granted; a single refusal leaves the flag
				// false.
				for (int i = 0; i < grantResults.length; i++) {

					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						bluetoothPermissionsAccepted = false;
					}
				}

				if (!bluetoothPermissionsAccepted) {

					bBluetoothPermisionGranted = false;

				} else {
					bBluetoothPermisionGranted = true;
				}
			} else {
				bBluetoothPermisionGranted = false;
			}
		}
	}


	public void chkPermissionBluetoothConnect() {
		// Below API 31 nothing is requested, and bBluetoothPermisionGranted keeps the false value
		// onResume set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//API 31 >= 대응
			final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
			//권한이 승인된 상태
			if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
				bBluetoothPermisionGranted = true;

			} else { //권한이 거부된상태.

				//"다시 묻지 않음" 버튼이 선택되어있는지 여부를 확인
				if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
					//권한 요청을 다시 보여줘야하는 경우임.
					//then show permission request dialog
					//주로 사용자가 권한요청을 한번만 거부한 경우에 해당

					new AlertDialog.Builder(mContext)
							.setTitle(getString(R.string.text_title_bluetooth_permision))
							.setMessage(getString(R.string.text_bluetooth_permission_req))
							.setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(BluetoothCheckActivity.this, PERMISSIONS, REQ_PERMISSION_CALLBACK_BLUETOOTH_ALL2);
								}
							})
							.setNegativeButton(getString(R.string.text_no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(mContext, getString(R.string.text_bluetooth_permission_deny), Toast.LENGTH_SHORT).show();
								}
							})
							.show();
				} else {
					//권한을 한번도 물어본적이 없거나, 다시 묻지 않음" 버튼이 선택된경우

					ActivityCompat.requestPermissions(this, PERMISSIONS, REQ_PERMISSION_CALLBACK_BLUETOOTH_ALL2);
				}
			}
		}
	}

}
