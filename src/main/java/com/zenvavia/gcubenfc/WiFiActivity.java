/*
 * Shows a form for building a Wi-Fi settings record for an NFC target and hands the encoded bytes
 * to WiFiCreateActivity. On creation, LoadApList fills the SSID spinner, from saved networks below
 * Android Q or from scan results on Q and later, and pre-fills the address fields from the current
 * DHCP lease. The mode check boxes and the DHCP check box drive onClick, which calls viewinfra or
 * viewapmode to lock, unlock, fill or hide fields. getWiFiSetting turns the form into
 * semicolon-separated tagged text followed by a two-byte port. It relies on wfManager, which only
 * LoadApList sets, so the list load must happen before Create can produce anything.
 */
package com.zenvavia.gcubenfc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Create image, both mode check boxes, the DHCP check box and the three text labels all send
 * their clicks here, so each label acts like its check box.
 */
public class WiFiActivity extends BaseActivity 
						implements View.OnClickListener,AdapterView.OnItemSelectedListener  
{
	private static final String LOG_TAG = "SAM4S_NFC";

	Spinner	spSSID;
	Spinner	spChannel;
	Spinner spType;
	EditText etSSID;
	EditText etKey;
	EditText mIPAddr;
	EditText mSubnet;
	EditText mGateway;
	EditText mPortnum;

	CheckBox cbInfra;
	CheckBox cbApmode;
	CheckBox cbDHCP;
	ImageView mCreate = null;
    TextView textView01; 
    TextView textView02; 
    TextView textView03; 
    TextView textView04; 
    TextView textView05; 

    TextView tvInfra; 
    TextView tvApmode; 
    TextView tvDHCP; 

	/**
	 * LoadApList clears and refills these together. On Q and later m_aplist, m_caplist and
	 * mApinfoList share indexes with the spinner. Below Q only m_aplist is filled.
	 */
	private ArrayList<String> m_aplist = new ArrayList<String>();
	private ArrayList<String> m_caplist = new ArrayList<String>();
	
	private ArrayList<APInfo> mApinfoList = new ArrayList<>();
	
	private boolean mManualSet = false;

	/**
	 * Assigned only in LoadApList. getWiFiSetting returns null while it is still null.
	 */
	private WifiManager wfManager = null;
	private Context mContext;
	/**
	 * Any value works as long as onRequestPermissionsResult compares against the same constant.
	 */
	private static final int REQ_PERMISSION_CALLBACK_ACCESS_FINE_LOCATION = 15987;

	@Override
	protected void onCreate(
					Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifilink);

		mContext = this;
	    // One shared filter for the IP, subnet and gateway fields. It checks the text as it would
	    // look after the edit and rejects the edit if that text could not become a dotted IPv4
	    // address.
	    InputFilter[] filters = new InputFilter[]{
	    	    new InputFilter() {
	    	        @Override
	    	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    	            // Only insertions are checked. Deletions (end == start) fall through to
	    	            // null, so the user can always clear characters.
	    	            if (end > start) {
	    	                String destTxt = dest.toString();
	    	                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
	    	                if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
	    	                    return "";
	    	                } else {
	    	                    // split drops a trailing empty part, so "10.0." checks only "10"
	    	                    // and "0".
	    	                    String[] splits = resultingTxt.split("\\.");
	    	                    for (String str : splits) {
	    	                        // Each part has at most three digits, so the parse cannot
	    	                        // overflow. For example "192.168.300" is rejected because 300
	    	                        // > 255.
	    	                        if (Integer.valueOf(str) > 255) {
	    	                            return "";
	    	                        }
	    	                    }
	    	                }
	    	            }
	    	            // Returning null keeps the edit as typed. Returning "" in the branches
	    	            // above discards the inserted characters.
	    	            return null;
	    	        }
	    	    }
	    	};
		Prepare_Nfc_Intent();
		mCreate = (ImageView)findViewById(R.id.imageView_Create);
		mCreate.setOnClickListener(this);

		spSSID = (Spinner)findViewById(R.id.spinnerSSID);
		spChannel = (Spinner)findViewById(R.id.Spinner005);
		spType = (Spinner)findViewById(R.id.Spinner006);
		etSSID = (EditText)findViewById(R.id.edittextSSID);
		etKey = (EditText)findViewById(R.id.editTextKey);
		mIPAddr = (EditText)findViewById(R.id.editText001);
		mSubnet = (EditText)findViewById(R.id.editText002);
		mGateway = (EditText)findViewById(R.id.editText003);
		mPortnum = (EditText)findViewById(R.id.editText004);
		mPortnum.setEnabled(false);

		cbInfra = (CheckBox)findViewById(R.id.cb_infra);
		cbInfra.setOnClickListener(this);
		tvInfra = (TextView)findViewById(R.id.textViewIf);
		tvInfra.setOnClickListener(this);
		cbApmode = (CheckBox)findViewById(R.id.cb_apmode);
		cbApmode.setOnClickListener(this);
		tvApmode = (TextView)findViewById(R.id.textViewAp);
		tvApmode.setOnClickListener(this);

		cbDHCP = (CheckBox)findViewById(R.id.cb_dhcp);
		cbDHCP.setOnClickListener(this);
		tvDHCP = (TextView)findViewById(R.id.textViewDHCP);
		tvDHCP.setOnClickListener(this);

		textView01 = (TextView)findViewById(R.id.textView001);
		textView02 = (TextView)findViewById(R.id.textView002);
		textView03 = (TextView)findViewById(R.id.textView003);
		textView04 = (TextView)findViewById(R.id.textView004);
		textView05 = (TextView)findViewById(R.id.textView005);
	
		// The port field gets PortTextWatcher instead, which caps its value.
		mIPAddr.setFilters(filters);
		mSubnet.setFilters(filters);
		mGateway.setFilters(filters);

		mIPAddr.setEnabled(true);
		mIPAddr.setTextColor(Color.BLACK);
		mSubnet.setEnabled(true);
		mSubnet.setTextColor(Color.BLACK);
		mGateway.setEnabled(true);
		mGateway.setTextColor(Color.BLACK);

		mPortnum.setEnabled(true);
		mPortnum.setTextColor(Color.BLACK);

		PortTextWatcher ptw = new PortTextWatcher(mPortnum);
		mPortnum.addTextChangedListener(ptw);		
		
		setMenuListener();
		
		ArrayAdapter<String> adapter_Channel =
		        new ArrayAdapter<String>
		               (this, R.layout.custom_simple_dropdown3,
		        		   getResources().getStringArray(R.array.wifi_channelNumber));

		spChannel.setAdapter(adapter_Channel);
		spChannel.setEnabled(false);
		spChannel.setOnItemSelectedListener(this);
		// Position 5 is the sixth channel entry, the same default that viewapmode and
		// getWiFiSetting use.
		spChannel.setSelection(5);

		ArrayAdapter<String> adapter_type =
		        new ArrayAdapter<String>
		               (this, R.layout.custom_simple_dropdown3,
		        		   getResources().getStringArray(R.array.confsecurity));
		spType.setAdapter(adapter_type);
		spType.setEnabled(false);
		spType.setOnItemSelectedListener(this);

		// Runs before any permission prompt. On Q and later the list may come back empty and is
		// loaded again from onRequestPermissionsResult once access is granted.
		LoadApList();
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
		{
			// Checked on every resume, so the dialog reappears each time the screen returns while
			// the permission is still denied.
			if( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED )
			{
				MessageAccessFragment dialog = MessageAccessFragment.newInstance(getString(R.string.mesg_location_access));
				dialog.setConfirmable( new Confirmable(){
							@Override
							public void onConfirm(boolean result) 
							{
								// A declined dialog just closes, and the SSID list stays as
								// LoadApList left it.
								if (result) {
									String[] pre_permison = {Manifest.permission.ACCESS_FINE_LOCATION};
									requestPermissions(pre_permison,REQ_PERMISSION_CALLBACK_ACCESS_FINE_LOCATION);
								} 
							}
						});
				dialog.show(getSupportFragmentManager(),"Access Dialog");
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission in the result is examined. This matches the single-entry
        // request made in onResume.
        if( requestCode == REQ_PERMISSION_CALLBACK_ACCESS_FINE_LOCATION && grantResults.length > 0 )
        {
        	if(permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
        	{
        		if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
            	{
                	LoadApList();
            	}
        	}        	
        }
    }	
	/**
	 * Rebuilds the SSID list, chooses the current network as the selection and, when that network
	 * was found, copies gateway, subnet and a derived address from the DHCP lease into the fields.
	 * Below P it may switch Wi-Fi on for the duration and switch it off again at the end.
	 */
	void LoadApList()
	{
		boolean scanset = false;
		wfManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P )
		{
			if( wfManager != null )
			{
		    	if( !wfManager.isWifiEnabled())
		    	{
		    		// When setWifiEnabled throws, only 20 polls of 10 ms are made. When it
		    		// succeeds, up to 500 polls (about 5 s) wait for Wi-Fi to report enabled.
		    		int count = 20;
		            try {
		                wfManager.setWifiEnabled(true);
		                scanset = true;
		                count = 500;
		            } catch (Exception e) {
		            }
		            while(count-- > 0) {
		                try {
		                    Thread.sleep(10);
		                } catch (Exception e) {
		                }
		                if (wfManager.isWifiEnabled()) {
		                    break;
		                }
		            }
		    	}
			}
		}
		// count ends as the number of entries added to the list. It also serves as the index
		// recorded into ssid_sel when the connected network is met.
		int count=0;
		int ssid_sel = 0;
		boolean com_key = false;
		// Runs once. break is an early exit, and any exception leaves the lists partly filled and
		// count at the entries added so far.
		do
		{
	        try 
	        {
	        	if(wfManager == null)
	        		break;
	        	if(wfManager.getConnectionInfo() == null)
	        		break; 
			    m_aplist.clear();
			    m_caplist.clear();
			    mApinfoList.clear();
			    WifiInfo info = wfManager.getConnectionInfo();
	        	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
	        	{
	        		List<WifiConfiguration> configured = wfManager.getConfiguredNetworks();
	        		for (WifiConfiguration config : configured) 
	        		{ 
	        		    String ssid = config.SSID;
	        		    // Saved SSIDs carry surrounding quote characters. The substring drops the
	        		    // first and last character.
	        		    m_aplist.add(ssid.substring(1, ssid.length()-1));
	        		    // Marks the saved network that is currently connected, so the spinner
	        		    // starts on it and com_key enables the DHCP pre-fill below.
	        		    if( config.networkId == info.getNetworkId())
	        		    {
	        		    	ssid_sel = count;
	        		    	com_key = true;
	        		    }
	        		    count++;
	        		}
	        	}
	        	else
	        	{
	        		String conect_ssid = null;
	        	    WifiInfo connectionInfo = wfManager.getConnectionInfo();
	        	    // The connected SSID is only taken once association has completed. Otherwise
	        	    // no scan entry can match, and com_key stays false.
	        	    if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) 
	        	    {
	        	    	conect_ssid = connectionInfo.getSSID();
	        	        if(conect_ssid != null )
	        	        {
	        	        	conect_ssid = conect_ssid.replace("\"", "");
	        	        }
	        	    }
	        		List<ScanResult> scanResults = wfManager.getScanResults();
	        		for( ScanResult sresult : scanResults )
	        		{
	        			String wss;
	        			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
	        			{
	        				// The substring spans the whole string, so only the quote removal
	        				// below changes the name.
	        				wss = sresult.getWifiSsid().toString().substring(0,(sresult.getWifiSsid().toString().length()));	
	        			}
	        			else
	        			{
	        				wss = sresult.SSID.substring(0, sresult.SSID.length());
	        			}
	        			if(wss != null )
	        	        {
	        				wss = wss.replace("\"", "");
	        	        }
	        			
	        			// Hidden networks report an empty name and are skipped without advancing
	        			// count.
	        			if(wss == null || wss.length() <= 0) 				
	        			{
	        				continue;
	        			}
	        			m_aplist.add(wss);
	        			m_caplist.add(sresult.capabilities);
	        			APInfo apinfo = new APInfo(wss,sresult.capabilities);
	        			mApinfoList.add(apinfo);
	        			// If several scan results share the connected SSID, the last one wins the
	        			// selection.
	        			if( conect_ssid != null && wss.equals(conect_ssid))
	        			{
	        		    	ssid_sel = count;
	        		    	com_key = true;
	        			}
	        	    	count++;
	        		}
	        	}
	        }
	        catch (Exception e) 
	        {
	        }
		}while(false);
		// Restores the disabled state only when this method itself turned Wi-Fi on.
		if(scanset == true)
		{
			try {
		        if(wfManager != null) {
		            wfManager.setWifiEnabled(false);
		        }
		    } catch (Exception e) {
		    }
		}
		// With no entries, no adapter is set, and onClick later refuses infrastructure mode with
		// the no-SSID message.
		if(count > 0)
		{
		    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
		    {
		    	ArrayAdapter<String> adapter_ssid = new ArrayAdapter<String>(this, R.layout.custom_simple_dropdown2, m_aplist);
		    	spSSID.setAdapter(adapter_ssid);
		    }
		    else
		    {
		    	APInfosAdapter apissid = new APInfosAdapter(mContext,mApinfoList);
		    	spSSID.setAdapter(apissid);
		    }
			
			spSSID.setSelection(ssid_sel);
			
			if( com_key )
			{
	            // DhcpInfo stores addresses with the first octet in the low byte. A gateway of
	            // 0x0101A8C0 prints as 192.168.1.1.
	            DhcpInfo d = wfManager.getDhcpInfo();
	            String s_gw = String.format(
	                    "%d.%d.%d.%d",
	            (d.gateway & 0xff), (d.gateway >> 8 & 0xff), (d.gateway >> 16 & 0xff), (d.gateway >> 24 & 0xff));
	            mGateway.setText(s_gw);

	            // the first three octets are always shown as 255
	            int netmask = d.netmask | 0xffffff;
	            String s_netmask = String.format(
	            		 "%d.%d.%d.%d",
	            (netmask & 0xff), (netmask >> 8 & 0xff), (netmask >> 16 & 0xff), (netmask >> 24 & 0xff) );
	          
	            mSubnet.setText(s_netmask);
	
	            String s_ipAddress = String.format(
	                    "%d.%d.%d.192",
	                    (d.ipAddress & 0xff), (d.ipAddress >> 8 & 0xff), (d.ipAddress >> 16 & 0xff));
	            mIPAddr.setText( s_ipAddress);			
			}
			else
			{
				// No connected network was matched, so the address fields are left editable for
				// manual entry.
				mIPAddr.setEnabled(true);
				mIPAddr.setTextColor(Color.BLACK);
				mSubnet.setEnabled(true);
				mSubnet.setTextColor(Color.BLACK);
				mGateway.setEnabled(true);
				mGateway.setTextColor(Color.BLACK);
				mPortnum.setEnabled(true);
				mPortnum.setTextColor(Color.BLACK);
				spChannel.setEnabled(false);
				spType.setEnabled(false);
			}
		}
	}

	/**
	 * Formats each byte as two uppercase hex digits followed by a comma, for example {0x1F, 0xA0}
	 * gives "1F,A0,". The output keeps a trailing comma.
	 */
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex2(byte[] Fdata) {
	    char[] hexChars = new char[Fdata.length * 3];
	    for ( int j = 0; j < Fdata.length; j++ ) {
	        int v = Fdata[j] & 0xFF;
	        hexChars[j * 3] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
	        hexChars[j * 3 + 2] = ',';
	    }
	    return new String(hexChars);
	}

	@Override
	public void onClick(View v) {
		switch( v.getId()){
		case R.id.imageView_Create:
			// In ap mode with its own settings, the key must have at least 8 characters before
			// anything is built.
			if( cbApmode.isChecked() )
			{
				if( !cbDHCP.isChecked())
				{
					if( etKey.getText().length() < 8)
					{
						Toast.makeText( getApplicationContext(),
	                    getResources().getString(R.string.Text_Enterpassword),
	                    Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			else
			{
			    // In infrastructure mode a network must be picked. The adapter type depends on the
			    // SDK level, matching what LoadApList set.
			    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
			    {
					if( spSSID.getAdapter() == null || ((ArrayAdapter<String>)spSSID.getAdapter()).getCount() <= 0)
					{
						
						Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.text_no_ssid),
						Toast.LENGTH_LONG).show();
						return;
					}
			    }
			    else
			    {
					if( spSSID.getAdapter() == null || ((ArrayAdapter<APInfo>)spSSID.getAdapter()).getCount() <= 0)
					{
						Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.text_no_ssid),
						Toast.LENGTH_LONG).show();
						return;
					}			    	
			    }
			}

			// An empty field becomes 0 so that the check below refuses it rather than the parse
			// throwing.
			int port = mPortnum.getText().length() == 0 ? 0 : Integer.valueOf(mPortnum.getText().toString());

			// An empty field and ports below 3000 are refused here. PortTextWatcher keeps the value
			// at or below 65535.
			if (port < 3000) {
				Toast.makeText( getApplicationContext(),
								getResources().getString(R.string.Text_LeastPortNumber),
								Toast.LENGTH_LONG).show();
				return;
			}			
			// A null result, when wfManager was never set or building failed, simply leaves the
			// screen as it is.
			byte []ret = getWiFiSetting();
			if( ret != null )
			{				
				//inform to host					
				WiFiCreateActivity.Set_WiFi_Config(ret);
				Intent newint = new Intent( this,WiFiCreateActivity.class );
				// mtag is attached only when present. WiFiCreateActivity then gets the config
				// through the static setter either way.
				if(mtag != null )
				{
					newint.putExtra(NfcAdapter.EXTRA_TAG, mtag);
				}
				
				startActivity(newint);
			}
			break;
		case R.id.cb_infra:
		case R.id.textViewIf:
			// Forces the pair to act as exclusive choices whichever of the two was tapped.
			cbInfra.setChecked(true);
			cbApmode.setChecked(false);
			tvDHCP.setText("DHCP");
			spSSID.setVisibility( View.VISIBLE );
			etSSID.setVisibility( View.INVISIBLE );
			if( cbDHCP.isChecked())
				viewinfra(true);
			else
				viewinfra(false);
			break;
		case R.id.cb_apmode:
		case R.id.textViewAp:
			cbInfra.setChecked(false);
			cbApmode.setChecked(true);
			// In ap mode the DHCP box is relabelled and then means use the fixed default settings.
			tvDHCP.setText(getString(R.string.text_default));
			spSSID.setVisibility( View.INVISIBLE );
			etSSID.setVisibility( View.VISIBLE );
			if( cbDHCP.isChecked())
				viewapmode(true);
			else
				viewapmode(false);
			break;
		case R.id.cb_dhcp:
		case R.id.textViewDHCP:
			// the check box toggles itself, only the label needs it done here
			if( v.getId() == R.id.textViewDHCP )
			{
				if(cbDHCP.isChecked() == true )
					cbDHCP.setChecked(false);
				else
					cbDHCP.setChecked(true);
			}
			// Reapplies the field layout for the current mode with the new DHCP state.
			if(cbApmode.isChecked() == true )
			{
				if( cbDHCP.isChecked())
					viewapmode(true);
				else
					viewapmode(false);
			}
			else
			{
				if( cbDHCP.isChecked() )
					viewinfra(true);
				else
					viewinfra(false);
			}
			break;
		}
	}

    @Override
    public void onItemSelected(AdapterView<?> adp, View v, int position, long id) 
    {
    	// Child 0 is the view showing the current selection. Disabled spinners are greyed in ap
    	// mode and made invisible in infrastructure mode, where their values are not used.
    	if( adp.isEnabled() )
    		((TextView)adp.getChildAt(0)).setTextColor(Color.BLACK);
    	else
    	{
    		if( cbApmode.isChecked())
    			((TextView)adp.getChildAt(0)).setTextColor(0x80000000);
    		else
    			((TextView)adp.getChildAt(0)).setTextColor(Color.TRANSPARENT);
    	}
    }
    @Override
    public void onNothingSelected(AdapterView<?> adp) 
    {

    }

    /**
     * With enable true, fills every field with the fixed defaults that getWiFiSetting also sends
     * for this case and locks them. With enable false, unlocks the fields for manual entry without
     * changing their text.
     */
    void viewapmode(boolean enable)
    {
    	if(enable == true )
    	{
    		etSSID.setText("Gcube Wi-Fi Printer");
    		etKey.setText("1234567890");
    		mIPAddr.setText("192.168.0.192");
    		mSubnet.setText("255.255.255.0");
    		mGateway.setText("192.168.0.1");
    		mPortnum.setText("9100");
    		// default channel 6
    		spChannel.setSelection(5);
    		// default wpa2
    		spType.setSelection(3);

    		// Locked and greyed so the user sees, but cannot change, the values that will be sent.
    		etSSID.setEnabled(false);
    		etKey.setEnabled(false);
    		mIPAddr.setEnabled(false);
    		mIPAddr.setTextColor(0x80000000);
    		mSubnet.setEnabled(false);
    		mSubnet.setTextColor(0x80000000);
    		mGateway.setEnabled(false);
    		mGateway.setTextColor(0x80000000);

    		mPortnum.setEnabled(false);
    		mPortnum.setTextColor(0x80000000);
    		spChannel.setEnabled(false);
			((TextView)spChannel.getChildAt(0)).setTextColor(0x80000000);

    		spType.setEnabled(false);
			((TextView)spType.getChildAt(0)).setTextColor(0x80000000);
    	}
    	else
    	{
    		etSSID.setEnabled(true);
    		etKey.setEnabled(true);
    		mIPAddr.setEnabled(true);
    		mIPAddr.setTextColor(Color.BLACK);
    		mSubnet.setEnabled(true);
    		mSubnet.setTextColor(Color.BLACK);
    		mGateway.setEnabled(true);
    		mGateway.setTextColor(Color.BLACK);

    		mPortnum.setEnabled(false);
    		mPortnum.setTextColor(Color.BLACK);
    		spChannel.setEnabled(true);
    		((TextView)spChannel.getChildAt(0)).setTextColor(Color.BLACK);
    		spType.setEnabled(true);
    		((TextView)spType.getChildAt(0)).setTextColor(Color.BLACK);
    	}
    }
	/**
	 * In infrastructure mode, channel and security are never editable, because getWiFiSetting
	 * takes them from the chosen network. DHCP only decides whether the address and port fields
	 * are hidden (transparent text) or editable.
	 */
	void viewinfra(boolean enable)
	{
		if(enable)
		{
			etKey.setEnabled(true);
			mIPAddr.setEnabled(false);
			// The text is made transparent rather than cleared, so the values stay in place and
			// are still appended by getWiFiSetting, which sends D1 alongside them.
			mIPAddr.setTextColor(Color.TRANSPARENT);
			mSubnet.setEnabled(false);
			mSubnet.setTextColor(Color.TRANSPARENT);
			mGateway.setEnabled(false);
			mGateway.setTextColor(Color.TRANSPARENT);
			
			mPortnum.setEnabled(false);
			mPortnum.setTextColor(Color.TRANSPARENT);
			spChannel.setEnabled(false);
			((TextView)spChannel.getChildAt(0)).setTextColor(Color.TRANSPARENT);
			spType.setEnabled(false);
			((TextView)spType.getChildAt(0)).setTextColor(Color.TRANSPARENT);
		}
		else
		{
			etKey.setEnabled(true);
			mIPAddr.setEnabled(true);
			mIPAddr.setTextColor(Color.BLACK);
			mSubnet.setEnabled(true);
			mSubnet.setTextColor(Color.BLACK);
			mGateway.setEnabled(true);
			mGateway.setTextColor(Color.BLACK);
			
			mPortnum.setEnabled(true);
			mPortnum.setTextColor(Color.BLACK);
			spChannel.setEnabled(false);
			((TextView)spChannel.getChildAt(0)).setTextColor(Color.TRANSPARENT);
			spType.setEnabled(false);
			((TextView)spType.getChildAt(0)).setTextColor(Color.TRANSPARENT);
		}
		
		
	}
	
	/**
	 * Encodes the form as ASCII text of tagged fields, each starting with ';', with ";P" last,
	 * followed by the port as two bytes, low byte first. Returns null when wfManager is unset or
	 * an exception occurs in the infrastructure branch.
	 */
	public byte[] getWiFiSetting()
	{
		byte []pRetSet=null;
		if(wfManager != null )
		{
			boolean scanset = false;
			// Below P, Wi-Fi is turned on briefly with a single 100 ms wait and turned off again
			// at the end, but only if it was off before.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P )
			{
		    	if( wfManager.isWifiEnabled() == false)
		    	{
		            try {
		                wfManager.setWifiEnabled(true);
		                scanset = true;
		            } catch (Exception e) {
		            }
			    	try {
		                Thread.sleep(100);
		            } catch (Exception e) {
		            }
		    	}
		    }
			wfManager.getDhcpInfo();
			do
			{
				// Runs once. break ends the default-settings case early.
				if(cbApmode.isChecked())
				{
					if(cbDHCP.isChecked())
					{
						//Default Setting
						StringBuilder sb_def = new StringBuilder();
						// This fixed text must match the values viewapmode shows for the same
						// case, or the screen and the written record would disagree.
						sb_def.append(";L1");
						sb_def.append(";H" );
						sb_def.append("6");
						sb_def.append(";S");
						sb_def.append("Gcube Wi-Fi Printer");
						sb_def.append(";T300");
						sb_def.append(";K1234567890");
						sb_def.append(";D0");
					    sb_def.append(";I192.168.0.192");
						sb_def.append(";M255.255.255.0");
						sb_def.append(";G192.168.0.1");
						sb_def.append(";P");
						
						String tmp_str = sb_def.toString();
						// The text here is plain ASCII, so length() equals the byte count. The two
						// extra bytes hold the port.
						int pwsize=(tmp_str.length()+2);
						pRetSet = new byte[pwsize];
						System.arraycopy(tmp_str.getBytes(), 0, pRetSet, 0, tmp_str.length());
						//port, default 9100
						int port = 9100;
						// Little-endian port: 9100 is 0x238C, so the bytes are 0x8C then 0x23.
						pRetSet[pwsize-2] = (byte) (port & 0xff);
						pRetSet[pwsize-1] = (byte) (port >> 8 & 0xff);						
						
						break;
					}
					StringBuilder sb = new StringBuilder();
					sb.append(";L2");
					sb.append(";H" );
					// An unselected spinner reports -1, which fails the range test and falls back
					// to position 5.
					int nChannel = spChannel.getSelectedItemPosition();
					if( (nChannel + 1) < 1 || (nChannel + 1) > 13) 
						nChannel = 5;
					// Writes a single character '0' + position + 1. Position 5 gives '6'.
					sb.append( String.format("%c", '0' + nChannel+1 ));
					sb.append(";S");
					sb.append(etSSID.getText().toString().trim() );
					
					// Indexed directly by the security spinner position, so the spinner's entry
					// list must have the same five entries in the same order.
					String []security_table = {";T000",";T200",";T211",";T300",";T311"};
					sb.append(security_table[spType.getSelectedItemPosition()]);

					sb.append(";K");
					// onClick already refuses short keys in this mode, so the fallback key is only
					// reached when this method is called from elsewhere.
					if( etKey.getText().length() < 8)
					{
						String defkey = "1234567890"; 
						sb.append(defkey);
					}
					else
						sb.append(etKey.getText().toString().trim() );

					sb.append(";D0");
				    sb.append(";I");
					sb.append( mIPAddr.getText().toString() );
					sb.append(";M");
					sb.append( mSubnet.getText().toString() );
					sb.append(";G");
					sb.append( mGateway.getText().toString() );
					sb.append(";P");
					
					String tmp_str = sb.toString();
					int pwsize=(tmp_str.getBytes().length+2);
					pRetSet = new byte[pwsize];
					System.arraycopy(tmp_str.getBytes(), 0, pRetSet, 0, pwsize-2);
					//port
					int port = Integer.valueOf(mPortnum.getText().toString());
					pRetSet[pwsize-2] = (byte) (port & 0xff);
					pRetSet[pwsize-1] = (byte) (port >> 8 & 0xff);					
				}
				else
				{	
					try
					{
						// Below Q this index assumes getConfiguredNetworks still returns the
						// networks in the order LoadApList saw.
						int sid = spSSID.getSelectedItemPosition();
						StringBuilder sb = new StringBuilder();
						sb.append(";S");
					    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
					    {
							final WifiConfiguration Configurations = wfManager.getConfiguredNetworks().get(sid);
							sb.append(Configurations.SSID.substring(1, Configurations.SSID.length()-1));
							
							int i_key = 0;
							// One security tag is appended for each allowed key-management bit
							// that has a name, so a network with several bits set gets several
							// tags.
							for (; i_key < Configurations.allowedKeyManagement.size(); i_key++) 
							{
								if (Configurations.allowedKeyManagement.get(i_key)) {
								
									if( i_key < WifiConfiguration.KeyMgmt.strings.length )
									{
										String securitys = WifiConfiguration.KeyMgmt.strings[i_key].toUpperCase();
										// "WPA2_PSK" does not contain "WPA_PSK", so the first test
										// only matches plain WPA names.
										if( securitys.contains("WPA_PSK"))
										{
											if(securitys.contains("CCMP"))
											{
												sb.append(";T211");
											}
											else
											{
												sb.append(";T200");
											}
										}
										else if( securitys.contains("WPA2_PSK"))
										{
											if(securitys.contains("CCMP"))
											{
												sb.append(";T311");
											}
											else
											{
												sb.append(";T300");
											}
										}
										else
										{
											sb.append(";T000");
										}
									}
								}
							}
					    }
					    else
					    {
							APInfo apinfo = ((ArrayAdapter<APInfo>)spSSID.getAdapter()).getItem(sid);
							sb.append( apinfo.getName());
							String securitys = apinfo.getCapabilities();
							// Scan capability strings look like "[WPA2-PSK-CCMP][ESS]", which
							// yields ";T311". A network advertising both WPA-PSK and WPA2-PSK
							// takes the WPA branch first.
							if( securitys.contains("WPA-PSK"))
							{
								if(securitys.contains("CCMP"))
								{
									sb.append(";T211");
								}
								else
								{
									sb.append(";T200");
								}
							}
							else if( securitys.contains("WPA2-PSK"))
							{
								if(securitys.contains("CCMP"))
								{
									sb.append(";T311");
								}
								else
								{
									sb.append(";T300");
								}
							}
							else
							{
								sb.append(";T000");
							}
					    }
				
						sb.append( ";K");
						sb.append( etKey.getText().toString().trim() );
						// Unlike ap mode, the address fields are sent even with DHCP on, while
						// viewinfra keeps them hidden.
						if(cbDHCP.isChecked() == true )
						{
							sb.append(";D1");
						}
						else
						{
							sb.append(";D0");
						}
						sb.append(";I");
						sb.append( mIPAddr.getText().toString() );
						sb.append(";M");
						sb.append( mSubnet.getText().toString() );
						sb.append(";G");
						sb.append( mGateway.getText().toString() );
						sb.append(";P");
					
						String tmp_str = sb.toString();
						// The byte length is used because an SSID or key may contain multi-byte
						// characters.
						int pwsize=(tmp_str.getBytes().length+2);
						pRetSet = new byte[pwsize];
						System.arraycopy(tmp_str.getBytes(), 0, pRetSet, 0, pwsize-2);
						//port
						int port = Integer.valueOf(mPortnum.getText().toString());
						pRetSet[pwsize-2] = (byte) (port & 0xff);
						pRetSet[pwsize-1] = (byte) (port >> 8 & 0xff);						
					}
					catch (Exception e) 
					{
						// The exception is only printed. The caller sees whatever pRetSet held at
						// that point.
						e.printStackTrace();
					}
				}
			}while(false);
			// Restores the off state only if this call turned Wi-Fi on.
			if(scanset == true)
			{
				try {
			        wfManager.setWifiEnabled(false);
			    } catch (Exception e) {
			    }
			}
		}
		return pRetSet;
	}

	/**
	 * Caps the port field at 65535 by undoing any edit that goes past it.
	 */
	private class PortTextWatcher implements TextWatcher {
		EditText et;
		String beforeText;

		PortTextWatcher(
						EditText editText) {
			et = editText;
		}

		@Override
		public void afterTextChanged(
						Editable s) {
			if (s.toString().length() > 0) {

				int portNumber = Integer.parseInt(s.toString());
				// Setting the previous text fires the watcher again, but that text is already at
				// most 65535, so the undo stops there. For example, typing 6 after "6553" gives
				// 65536 and reverts to "6553".
				if (portNumber > 65535)
					et.setText(beforeText);

			}
		}

		@Override
		public void beforeTextChanged(
						CharSequence s,
						int start,
						int count,
						int after) {
			// Saved before every change so afterTextChanged has something to restore.
			beforeText = s.toString();
		}

		@Override
		public void onTextChanged(
						CharSequence s,
						int start,
						int before,
						int count) {
		}

	}	
}
