/*
 * Writes a Bluetooth name and/or PIN to a tagged device in a single NFC tap. onCreate takes both
 * values from extras of baseIntent and closes the screen at once when neither is present. Each tag
 * delivered to onNewIntent then runs NfcExchageFunction, which builds a text payload, writes it
 * under service flag 0x42 and finishes the activity when the write returns 0. A failed tap clears
 * the inherited mtag and leaves the screen waiting for another tag.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BluetoothCreateActivity extends BaseActivity implements View.OnClickListener{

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
	
	boolean bNfcOperation = true;	
	boolean bRequested = false;
	String mBluetoothName;
	String mBluetoothPin;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetoothcreate);

		Prepare_Nfc_Intent();

		// Either extra may be absent; the payload builder below handles name only, PIN only or
		// both.
		mBluetoothName = baseIntent.getStringExtra("extBluetoothName");
		mBluetoothPin = baseIntent.getStringExtra("extBluetoothPin");
		if(mBluetoothName!=null)
		{
			Log.d("mBluetoothName", mBluetoothName);
		}

		nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
		nfcWavesImg.setOnClickListener(this);
		
		mMessage = (TextView) findViewById( R.id.textViewMessage );
		mMessage.setText( getResources().getString(R.string.Text_TaggingToGiantPro));
		
		setMenuListener();

		// With both values missing there is nothing to write, so the screen closes.
		if(mBluetoothName == null && mBluetoothPin == null) {
			finish();
		}

	}
	
	void animationstart()
	{
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
		nfcWavesAnim  = (AnimationDrawable) nfcWavesImg.getDrawable();
		nfcWavesAnim.start();
	}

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
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean exchageResult = false;
		// There is no second tap here: one successful write ends the activity.
		if(bNfcOperation){
			
				exchageResult=NfcExchageFunction(bRequested);
				if(exchageResult == true)
				{
					finish();
				}
				else
				{
					mtag=null;
				}
		}
	}
	

	/*
	 * Payload: "W+D" + name, "W+C" + pin, or "W+D" + name + "+C" + pin
	 */
	boolean NfcExchageFunction(boolean bRequested)
	{
		NfcPageData nfcReadPageData;
		boolean bRes = false;

		nfcReadPageData = NfcExchageRD(0,1);
		if(nfcReadPageData!=null)
		{
			if(nfcReadPageData.getStatus() == 0)
			{
				byte[] szPayloadData;
				// Three layouts: "W+C"+pin, "W+D"+name, or "W+D"+name+"+C"+pin; the case with both
				// values null returns false before any write.
				if(mBluetoothName == null)
				{
					if(mBluetoothPin == null)
					{
						return false;
					}
					else
					{
						byte[] btPin = mBluetoothPin.getBytes();
						szPayloadData = new byte[3+btPin.length];
						szPayloadData[0] = (byte)0x57;
						szPayloadData[1] = (byte)'+';
						szPayloadData[2] = (byte)'C';
						System.arraycopy(btPin,0,szPayloadData,3, btPin.length);
					}
				}
				else
				{
					// Sizes come from getBytes lengths in the platform default charset, so
					// multi-byte characters make the payload longer than the character count.
					byte[] btName = mBluetoothName.getBytes();
					if(mBluetoothPin == null)
					{
						szPayloadData = new byte[3+btName.length];
						szPayloadData[0] = (byte)0x57;
						szPayloadData[1] = (byte)'+';
						szPayloadData[2] = (byte)'D';
						System.arraycopy(btName,0,szPayloadData,3, btName.length);
					}
					else
					{
						byte[] btPin = mBluetoothPin.getBytes();
						// Combined layout: e.g. name "Bike" and pin "1234" give 3+2+4+4 = 13
						// bytes, with '+' and 'C' at offsets 7 and 8 and the PIN starting at
						// offset 9.
						szPayloadData = new byte[3+2+btName.length+btPin.length];
						szPayloadData[0] = (byte)0x57;
						szPayloadData[1] = (byte)'+';
						szPayloadData[2] = (byte)'D';
						System.arraycopy(btName,0,szPayloadData,3, btName.length);
						szPayloadData[3+btName.length] = (byte)'+';
						szPayloadData[4+btName.length] = (byte)'C';

						System.arraycopy(btPin,0,szPayloadData,5+btName.length, btPin.length);
					}

				}

				// Header byte 21 is kept in the flag update while the payload is stamped with byte
				// 21 plus one, as on the check screen.
				byte[] headPage = PayloadUtil.UpdateServiceFlag((byte)0x42, nfcReadPageData.getNfcPageData()[21], nfcReadPageData.getNfcPageData());
				byte[] write_data = PayloadUtil.MakePayload((byte)0x42, (byte)(nfcReadPageData.getNfcPageData()[21] + 1), szPayloadData.length, szPayloadData);
				int nfcPayloadAddress = PayloadUtil.GetPayloadAddress((byte) 0x42);
				int writeResult = NfcExchageWR(nfcPayloadAddress,headPage,write_data);
				if(writeResult == 0)
				{
					bRes = true;	
				}
				else
				{
					mtag=null;
					bRes = false;
				}
			}
			else
			{
				mtag=null;
				bRes = false;
			} 
		}
		else
		{
			mtag=null;
			bRes = false;
		}
		
		return bRes;
		
	}
	
}
