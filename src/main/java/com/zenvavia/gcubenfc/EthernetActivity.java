/*
 * Edits an Ethernet setup (DHCP flag, IP address, subnet mask, gateway and port) and passes it on
 * as a packed byte record. onCreate puts an input filter on the three address fields and a range
 * watcher on the port, then loads the last saved values or defaults from shared preferences.
 * Tapping Create checks the port, gives getEthernetSetting's bytes to EthernetCreateActivity
 * through its static setter, and starts it for a result. A RESULT_OK reply for request 6001 is the
 * only case that saves the current fields.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class EthernetActivity extends BaseActivity implements View.OnClickListener {

	EditText mIPAddr;
	EditText mSubnet;
	EditText mGateway;
	EditText mPortnum;
	
	CheckBox cbDHCP;
	TextView tvDHCP;
	TextView textView01;
	TextView textView02;
	TextView textView03;
	TextView textView04;
	ImageView mCreate = null;
	
	private static final String LOG_TAG = "SAM4S_NFC";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_etherlink);
		
		InputFilter filter = new InputFilter()
		{

		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		        // Only insertions are checked, so deletions pass. The edit is applied to a copy of
		        // the text, which must still be a prefix of a dotted quad with one to three digits
		        // per group and each group at most 255. Returning "" rejects the keystroke and
		        // null accepts it. For example, "192.168" plus "." passes, but "25" plus "9" gives
		        // 259 and is rejected.
		        if (end > start)
		        {
		            String destTxt = dest.toString();
		            String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
		            if (!resultingTxt.matches ("^\\d{1,3}(\\." +
		                    "(\\d{1,3}(\\." +
		                    "(\\d{1,3}(\\." +
		                    "(\\d{1,3})?" +
		                    ")?" +
		                    ")?" +
		                    ")?" +
		                    ")?" +
		                    ")?")) {
		                return "";
		            } else {
		                String[] splits = resultingTxt.split("\\.");
		                for (int i=0; i<splits.length; i++) {
		                    int y = Integer.valueOf(splits[i]);
		                    if (y > 255) {
		                        return "";
		                    }
		                }
		            }
		        }
		        return null;
		    }

		};
		
		
		Prepare_Nfc_Intent();
		
		
		mCreate = (ImageView)findViewById(R.id.imageView_Create); 
		mCreate.setOnClickListener(this);
		
		mIPAddr = (EditText)findViewById(R.id.editText001); 
		mSubnet = (EditText)findViewById(R.id.editText002); 
		mGateway = (EditText)findViewById(R.id.editText003); 
		mPortnum = (EditText)findViewById(R.id.editText004); 
		cbDHCP = (CheckBox)findViewById(R.id.cb_dhcp); 
		cbDHCP.setOnClickListener(this);
		tvDHCP = (TextView)findViewById(R.id.textViewDHCP);
		tvDHCP.setOnClickListener(this);
		textView01 = (TextView)findViewById(R.id.textView001);
		textView02 = (TextView)findViewById(R.id.textView002);
		textView03 = (TextView)findViewById(R.id.textView003);
		textView04 = (TextView)findViewById(R.id.textView004);
		
		mIPAddr.setFilters(new InputFilter[]{filter});
		mSubnet.setFilters(new InputFilter[]{filter});
		mGateway.setFilters(new InputFilter[]{filter});
		
		mIPAddr.setEnabled(true);
		mIPAddr.setTextColor(Color.BLACK);
		mSubnet.setEnabled(true);
		mSubnet.setTextColor(Color.BLACK);
		mGateway.setEnabled(true);
		mGateway.setTextColor(Color.BLACK);
		mPortnum.setEnabled(true);
		mPortnum.setTextColor(Color.BLACK);
		
		
		SharedPreferences prefs = getSharedPreferences("Gcube_NFC_Ethernet", MODE_PRIVATE);
		mIPAddr.setText(prefs.getString("Ethernet_IPADDR", "192.168.0.101"));
		mSubnet.setText(prefs.getString("Ethernet_SUBNET", "255.255.255.0"));
		mGateway.setText(prefs.getString("Ethernet_GATEWAY", "192.168.0.1"));
		mPortnum.setText(prefs.getString("Ethernet_PORT", "6001"));
		
		PortTextWatcher w = new PortTextWatcher(mPortnum);
		mPortnum.addTextChangedListener(w);
		
		setMenuListener();
	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives
	 * "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Writes three characters per byte, with a comma after every pair, so {0x0A, 0xFF} gives
	 * "0A,FF,".
	 */
	public static String bytesToHex2(byte[] bytes) {
		final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 3];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = HEX_ARRAY[v >>> 4];
			hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
			hexChars[j * 3 + 2] = ',';
		}
		return new String(hexChars);
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId()) {
		// This case has no break: it flips the checkbox and then falls into the checkbox case,
		// which updates the fields for the new state.
		case R.id.textViewDHCP:
			if(cbDHCP.isChecked())
				cbDHCP.setChecked(false);
			else
				cbDHCP.setChecked(true);
		
		case R.id.cb_dhcp:
			if(cbDHCP.isChecked()) {
				viewinfra(true);
			} else {
				viewinfra(false);
			}
			break;
		case R.id.imageView_Create:
			// An empty field and ports below 3000 are refused before anything is built or sent.
			// The 65535 cap is enforced while typing.
			if(mPortnum.getText().length() == 0 || Integer.valueOf(mPortnum.getText().toString()) < 3000)
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.Text_LeastPortNumber), Toast.LENGTH_LONG).show();
				return;
			}
			
			
			// The bytes are stored before the activity starts, and the request code 6001 is
			// matched in onActivityResult.
			EthernetCreateActivity.Set_Ethernet_Config(getEthernetSetting());
			
			intent = new Intent(this, EthernetCreateActivity.class);
			if(mtag != null)
				intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);		
			startActivityForResult(intent,6001);
			break;
	    }

	}
	/**
	 * Cancelled or failed setups leave the stored values unchanged, so the next onCreate shows the
	 * last setup that succeeded.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if(requestCode == 6001) {
					SharedPreferences prefs = getSharedPreferences("Gcube_NFC_Ethernet", MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("Ethernet_IPADDR", mIPAddr.getText().toString());
					ed.putString("Ethernet_SUBNET", mSubnet.getText().toString());
					ed.putString("Ethernet_GATEWAY", mGateway.getText().toString());
					ed.putString("Ethernet_PORT", mPortnum.getText().toString());
					
					ed.apply();
			}
	    }
	}
	/**
	 * With DHCP on, the address fields are disabled and their text made transparent, but their
	 * values stay for getEthernetSetting; the port always stays editable.
	 */
	void viewinfra(boolean isDhcp) {
		if(isDhcp) {
			mIPAddr.setEnabled(false);
			mIPAddr.setTextColor(Color.TRANSPARENT);
			mSubnet.setEnabled(false);
			mSubnet.setTextColor(Color.TRANSPARENT);
			mGateway.setEnabled(false);
			mGateway.setTextColor(Color.TRANSPARENT);
			mPortnum.setEnabled(true);
			mPortnum.setTextColor(Color.BLACK);
		} else {
			mIPAddr.setEnabled(true);
			mIPAddr.setTextColor(Color.BLACK);
			mSubnet.setEnabled(true);
			mSubnet.setTextColor(Color.BLACK);
			mGateway.setEnabled(true);
			mGateway.setTextColor(Color.BLACK);
			mPortnum.setEnabled(true);
			mPortnum.setTextColor(Color.BLACK);
		}
	}
	
	
	/**
	 * Builds ;D0 or ;D1, then ;I, ;M and ;G each followed by its field text, then ;P, two
	 * little-endian port bytes and a closing ;. With DHCP off, the default addresses and port 6001
	 * (0x1771), the text is 48 characters and res_len is 51, so bytes 48 to 50 are 0x71, 0x17 and
	 * ';'. The copy length from tmpStr.length() matches the encoded length while every character
	 * is a single byte.
	 */
	public byte[] getEthernetSetting() {
		String tmpStr = "";

		tmpStr += ";";		
		if(cbDHCP.isChecked()) {
			tmpStr += "D1";
		} else {
			tmpStr += "D0";
		}
		tmpStr += ";I";
		tmpStr += mIPAddr.getText().toString();
		tmpStr += ";M";
		tmpStr += mSubnet.getText().toString();
		tmpStr += ";G";
		tmpStr += mGateway.getText().toString();
		tmpStr += ";P";
		
		
		int res_len = tmpStr.length()+2+1;
		
		byte[] res = new byte[res_len];
		System.arraycopy(tmpStr.getBytes(), 0, res, 0, tmpStr.length());
		
		int portnum = Integer.valueOf(mPortnum.getText().toString());
		
		// port number, little endian
		res[res_len-3] = (byte)(portnum & 0xFF);
		res[res_len-2] = (byte)((portnum>>8) & 0xFF);
		
		
		res[res_len-1] = (byte)(';');
		
		return res;
	}
	
/**
 * Keeps the port within 16 bits. beforeTextChanged saves the old text, and afterTextChanged puts
 * it back when the new value exceeds 0xFFFF (65535). For example, typing 7 after 6553 reverts the
 * field to 6553. The setText call runs the watcher again with a value that passes.
 */
private class PortTextWatcher implements TextWatcher {
		
		String beforeText;
		
		EditText et;
		
		PortTextWatcher(EditText _et) {
			et = _et;
		}
		

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0){
				if (Integer.parseInt(s.toString()) > 0x0000FFFF){
					et.setText(beforeText);
				}
			}
		}
		
	}
}
