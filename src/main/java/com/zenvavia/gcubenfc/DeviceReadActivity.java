/*
 * Waits for an NFC tap, then reads a header page and a payload page from the tag. It either turns
 * the payload into configuration values or writes a request back to the tag and asks the user to
 * tap again. onNewIntent drives this through NfcExchageFunction, which returns true both for
 * parsed configuration and for a written request and uses bRequested to tell the two apart. Parsed
 * values land in ConfigActivity's static array through ConvertToConfiguration, and then the
 * configuration screen opens. A wave animation runs while the screen waits.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DeviceReadActivity extends BaseActivity implements View.OnClickListener {

	boolean bNfcOperation = true;
	/**
	 * Set to true after a request was written to the tag, and cleared when the next tap is
	 * handled, so that onNewIntent can tell a written request from parsed configuration.
	 */
	boolean bRequested = false;

	TextView mMessage;
	ImageButton IB_DeviceSetting1 = null;
	ImageButton IB_DeviceSetting2 = null;
	ImageButton IB_DeviceSetting3 = null;
	ImageButton IB_DeviceSetting4 = null;

	AnimationDrawable nfcWavesAnim;
	ImageView nfcWavesImg;
	/**
	 * Is 0 while the normal waiting look is shown and 1 while the error look is shown; only the
	 * image click changes it.
	 */
	int state = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_read);

		Prepare_Nfc_Intent();

		nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
		nfcWavesImg.setOnClickListener(this);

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

		mMessage = (TextView) findViewById(R.id.textViewMessage);
		mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));

		setMenuListener();
		animationstart();
	}

	/**
	 * The animation drawable is set again on every call, because animationstop replaces it with a
	 * static icon. nfcWavesAnim must be assigned here before animationstop can run.
	 */
	void animationstart() {
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
		nfcWavesAnim = (AnimationDrawable) nfcWavesImg.getDrawable();
		nfcWavesAnim.start();
	}

	void animationstop() {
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

		// When the result is true and bRequested is set, a request was just written, so the user
		// is told to tap again and the flag is cleared. When the result is true and the flag is
		// not set, configuration was parsed, so this screen hands off to ConfigActivity and
		// finishes.
		if (NfcExchageFunction(true))
		{
			if (bRequested) {
				mMessage.setText(getResources().getString(R.string.Text_ReapproachToGiantPro));
				bRequested = false;
			} else {
				animationstop();
				Intent intentC = new Intent(this, ConfigActivity.class);
				if (mtag != null)
					intentC.putExtra(NfcAdapter.EXTRA_TAG, mtag);
				startActivity(intentC);
				finish();
			}
		} else {
			// On failure the tag is dropped, so later menu navigation does not forward it.
			mtag = null;
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;

		switch (v.getId()) {
		case R.id.ib_mainmenu01:
		case R.id.tv_mainmenu01:// to configuration tab
			intent = new Intent(this, ConfigActivity.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing ConfigActivity in the task
			// instead of stacking a new one. The device-tab case uses the same flags but does not
			// finish this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			startActivity(intent);
			finish();
			break;

		case R.id.ib_mainmenu02:
		case R.id.tv_mainmenu02:// to device tab

			intent = new Intent(this, DeviceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
			startActivity(intent);

			break;

		case R.id.imageView_main:

			// Each image tap toggles between the error look (pale red background and a retry
			// message) and the normal look (white background, tap message and a restarted
			// animation).
			if (state == 0) {
				animationstop();
				nfcWavesImg.setImageResource(R.drawable.error_big_icon);
				nfcWavesImg.setBackgroundResource(R.drawable.error_big_icon);
				((RelativeLayout) findViewById(R.id.RelativeLayout00)).setBackgroundColor(Color.parseColor("#FFEBEE"));

				((TextView) findViewById(R.id.textViewMessage)).setText(getResources().getString(
						R.string.Text_ReadErrorTryagain));
				state = 1;
			} else {
				nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
				nfcWavesImg.setBackgroundResource(R.drawable.nfc_big_icon);
				((RelativeLayout) findViewById(R.id.RelativeLayout00)).setBackgroundColor(Color.parseColor("#FFFFFF"));

				((TextView) findViewById(R.id.textViewMessage)).setText(getResources().getString(
						R.string.Text_TaggingToGiantPro));

				animationstart();
				state = 0;
			}

			break;
		}
	}

	/**
	 * Status 0 from a page read or write counts as success. A failed read or request write clears
	 * mtag and returns false, while a rejected configuration text returns false and keeps mtag.
	 */
	boolean NfcExchageFunction(boolean bCondition) {
		NfcPageData page0 = NfcExchageRD(0, 1);
		if (page0 == null || !(page0.getStatus() == 0)) {
			mtag = null;
			return false;
		}

		byte[] headerBytes = page0.getNfcPageData();

		// verify service flag in HeaderBytes

		if (PayloadUtil.ParseServiceFlag(headerBytes) == ((byte) 0x22)) // verify
		{
			NfcPageData page1 = NfcExchagePayloadRead(1);
			if (page1 == null || !(page1.getStatus() == 0)) {
				mtag = null;
				return false;
			}

			byte[] payloadBytes = page1.getNfcPageData();

			// Before parsing, header byte 15 is copied into byte 13, and the header is written
			// back with service flag 0xA1 and payload byte 1 as the count. The status of this
			// write is not checked.
			if (payloadBytes[0] == ((byte) 0xA1) || payloadBytes[0] == ((byte) 0x21)) {
				headerBytes[13] = headerBytes[15];

				NfcExchageWR(1, PayloadUtil.UpdateServiceFlag((byte) 0xA1, page1.getNfcPageData()[1], headerBytes),
						null);

				// The configuration text runs from payload byte 4 up to page1.getLength().
				if (!ConvertToConfiguration(PayloadUtil.SubBytes(page1.getNfcPageData(), 4, page1.getLength())))
					return false;

				bRequested = false;
				return true;
			}
			// failure on verification
			return false;
		} else {

			NfcPageData page1 = NfcExchagePayloadRead(1);
			if (page1 == null || !(page1.getStatus() == 0)) {
				mtag = null;
				return false;
			}

			byte[] payloadBytes = page1.getNfcPageData();

			// This local variable hides the field of the same name, so assigning it never changes
			// the image toggle.
			int state = PayloadUtil.VerifyChecksum(payloadBytes);

			if (state != 0) // checksum invalid: request configuration
			{
				// The same request is built in three places: header flag 0x22 with count 0x70,
				// payload flag 0x21 with count 0x71, service info 3 and the three action bytes.
				// The write address comes from the payload flag, and only a write status of 0 sets
				// bRequested.
				byte FlagByte = 0x22;
				byte CountByte = (byte) (0x70);

				byte payloadFlag = (byte) 0x21;
				byte payloadCount = (byte) (0x71);

				byte ServiceInfoWR = 3;

				byte[] HeaderBytes = PayloadUtil.UpdateServiceFlag(FlagByte, CountByte, page0.getNfcPageData());
				byte[] payloadBytes2 = PayloadUtil.MakePayload(payloadFlag, payloadCount, ServiceInfoWR, new byte[] { 82, 69, 81 });

				int payloadaddress = PayloadUtil.GetPayloadAddress(payloadFlag);
				state = NfcExchageWR(payloadaddress, HeaderBytes, payloadBytes2);
				if (state == 0) {
					bRequested = true;
					return true;
				}
				mtag = null;
				return false;

			} else {
				// When bytes 4 to 6 still match the request bytes this method writes, the request
				// is written again and the payload is not parsed.
				if (payloadBytes[4] == ((byte) 82) && payloadBytes[5] == ((byte) 69) && payloadBytes[6] == ((byte) 81)) // Action is 'REQ'
				{
					byte FlagByte = 0x22;
					byte CountByte = (byte) (0x70);

					byte payloadFlag = (byte) 0x21;
					byte payloadCount = (byte) (0x71);

					byte ServiceInfoWR = 3;

					byte[] HeaderBytes = PayloadUtil.UpdateServiceFlag(FlagByte, CountByte, page0.getNfcPageData());
					byte[] payloadBytes2 = PayloadUtil.MakePayload(payloadFlag, payloadCount, ServiceInfoWR, new byte[] { 82, 69, 81 });

					int payloadaddress = PayloadUtil.GetPayloadAddress(payloadFlag);
					state = NfcExchageWR(payloadaddress, HeaderBytes, payloadBytes2);
					if (state == 0) {
						bRequested = true;
						return true;
					}
					mtag = null;
					return false;
				}
				// With a valid checksum and a first byte of 0xA1 or 0x21, the payload is parsed
				// directly and the header is left unchanged.
				if (payloadBytes[0] == ((byte) 0xA1) || payloadBytes[0] == ((byte) 0x21)) {
					if (!ConvertToConfiguration(PayloadUtil.SubBytes(page1.getNfcPageData(), 4, page1.getLength())))
						return false;

					bRequested = false;
					return true;
				}

				// no configuration payload yet: request configuration
				byte FlagByte = 0x22;
				byte CountByte = (byte) (0x70);

				byte payloadFlag = (byte) 0x21;
				byte payloadCount = (byte) (0x71);

				byte ServiceInfoWR = 3;

				byte[] HeaderBytes = PayloadUtil.UpdateServiceFlag(FlagByte, CountByte, page0.getNfcPageData());
				byte[] payloadBytes2 = PayloadUtil.MakePayload(payloadFlag, payloadCount, ServiceInfoWR, new byte[] { 82, 69, 81 });

				int payloadaddress = PayloadUtil.GetPayloadAddress(payloadFlag);
				state = NfcExchageWR(payloadaddress, HeaderBytes, payloadBytes2);
				if (state == 0) {
					bRequested = true;
					return true;
				}
				mtag = null;
				return false;

			}
		}
	}

	/**
	 * Reads data as two-byte pairs made of a letter key and a value byte. It applies each pair to
	 * a copy of the current configuration and writes the copy back only after every pair has
	 * passed. An unknown key returns false and leaves ConfigActivity unchanged, a value outside a
	 * key's accepted set keeps the old setting, and an odd trailing byte is skipped. For example,
	 * "B3R8" sets index 0 to 7-3=4 and index 1 to 8.
	 */
	boolean ConvertToConfiguration(byte[] data) {
		int datalength = data.length;
		// The array has 19 slots, but only the first CofigurationParam.length slots are filled
		// from the current configuration and copied back.
		byte[] tempconfig = new byte[19];

		Log.d("ConvertToConfiguration", new String(data));

		for (int i = 0; i < ConfigActivity.CofigurationParam.length; i++) {
			tempconfig[i] = (byte) ConfigActivity.CofigurationParam[i];
		}

		for (int i = 0; i + 1 < datalength; i = i + 2) {
			switch (data[i]) {
			case (byte) 'A':
				if (data[i + 1] == (byte) '0')
					tempconfig[3] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[3] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[3] = 2;

				break;
			case (byte) 'B':
				// Digits are mapped in reverse: '0' gives 7 and '7' gives 0.
				if (data[i + 1] >= (byte) '0' && data[i + 1] < (byte) '8') {
					int value = data[i + 1] - '0';
					tempconfig[0] = (byte) (7 - value);
				}
				break;
			case (byte) 'C':
				int codepageindex;
				byte[] codepage = { '0', '1', '2', '3', '4', '5' ,0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x45, 0x4A , 0x4B , 0x4E, 0x4F, 0x51, 0x52, 0x54, 0x55, 0x5D,
						0x5E, 0x5F, 0x61, 0x62, 0x63, 0x64, -1*0x71, -1*0x70 , -1*0x6F , -1*0x6E , -1*0x6D, 0x2E, -1*0x08};
				// The position of the matching entry in codepage is stored, not the matched byte
				// itself.
				for (codepageindex = 0; codepageindex < 33; codepageindex++) {
					if (codepageindex < codepage.length && data[i + 1] == codepage[codepageindex])
						break;
				}
				if (codepageindex < 36)
					tempconfig[15] = (byte) codepageindex;
				break;
			case (byte) 'D':
				if (data[i + 1] == (byte) '0')
					tempconfig[9] = 0;
				else if (data[i + 1] == (byte) '4')
					tempconfig[9] = 4;
				break;
			case (byte) 'E':
				if (data[i + 1] == (byte) '0')
					tempconfig[7] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[7] = 1;
				break;
			case (byte) 'F':
				if (data[i + 1] == (byte) '0')
					tempconfig[2] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[2] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[2] = 2;
				break;
			case (byte) 'I':
				if (data[i + 1] == (byte) '0')
					tempconfig[17] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[17] = 1;
				break;
			case (byte) 'K':
				if (data[i + 1] == (byte) '0')
					tempconfig[12] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[12] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[12] = 2;

				break;
			case (byte) 'L':
				if (data[i + 1] == (byte) '0')
					tempconfig[14] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[14] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[14] = 2;
				else if (data[i + 1] == (byte) '3')
					tempconfig[14] = 3;
				else if (data[i + 1] == (byte) '4')
					tempconfig[14] = 4;
				else if (data[i + 1] == (byte) '5')
					tempconfig[14] = 5;

				break;
			case (byte) 'M':
				// Values are shifted down by one: '1' stores 0 and '5' stores 4.
				if (data[i + 1] == (byte) '1')
					tempconfig[13] = 0;
				else if (data[i + 1] == (byte) '2')
					tempconfig[13] = 1;
				else if (data[i + 1] == (byte) '3')
					tempconfig[13] = 2;
				else if (data[i + 1] == (byte) '4')
					tempconfig[13] = 3;
				else if (data[i + 1] == (byte) '5')
					tempconfig[13] = 4;
				break;
			case (byte) 'N':
				if (data[i + 1] == (byte) '0')
					tempconfig[16] = 1;
				else if (data[i + 1] == (byte) '1')
					tempconfig[16] = 0;

				break;

			case (byte) 'O':
				if (data[i + 1] == (byte) '0')
					tempconfig[10] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[10] = 1;

				break;

			case (byte) 'P':
				if (data[i + 1] == (byte) '1')
					tempconfig[5] = 0;
				else if (data[i + 1] == (byte) '2')
					tempconfig[5] = 1;
				else if (data[i + 1] == (byte) '3')
					tempconfig[5] = 2;
				else if (data[i + 1] == (byte) '4')
					tempconfig[5] = 3;
				break;

			case (byte) 'Q':
				if (data[i + 1] == (byte) '1')
					tempconfig[18] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[18] = 2;
				break;

			case (byte) 'R':
				if (data[i + 1] == (byte) '8')
					tempconfig[1] = 8;
				else if (data[i + 1] == (byte) '7')
					tempconfig[1] = 7;
				break;

			case (byte) 'S':
				if (data[i + 1] == (byte) '4')
					tempconfig[4] = 0;
				else if (data[i + 1] == (byte) '3')
					tempconfig[4] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[4] = 2;
				else if (data[i + 1] == (byte) '1')
					tempconfig[4] = 3;
				else if (data[i + 1] == (byte) '5')
					tempconfig[4] = 4;
				break;
			case (byte) 'T':
				if (data[i + 1] == (byte) '0')
					tempconfig[11] = 0;
				else if (data[i + 1] == (byte) '2')
					tempconfig[11] = 1;
				break;
			case (byte) 'U':
				if (data[i + 1] == (byte) '0')
					tempconfig[6] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[6] = 1;
				break;
			case (byte) 'V':
				if (data[i + 1] == (byte) '0')
					tempconfig[16] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[16] = 1;
				break;
			case (byte) 'W':
				if (data[i + 1] == (byte) '1')
					tempconfig[8] = 1;
				else if (data[i + 1] == (byte) '2')
					tempconfig[8] = 2;
				else if (data[i + 1] == (byte) '3')
					tempconfig[8] = 3;
				break;
			case (byte) 'X':
				// X is accepted but ignored, so it does not make the parse fail.
				break;
			case (byte) 'Z':
				if (data[i + 1] == (byte) '0')
					tempconfig[17] = 0;
				else if (data[i + 1] == (byte) '1')
					tempconfig[17] = 1;
				break;

			default:
				return false;
			}
		}

		for (int i = 0; i < ConfigActivity.CofigurationParam.length; i++) {
			// The 0xff mask passes each byte to SetConfig as a value from 0 to 255, never as a
			// negative number.
			ConfigActivity.SetConfig(i, tempconfig[i] & 0x000000ff);
		}

		return true;
	}
}
