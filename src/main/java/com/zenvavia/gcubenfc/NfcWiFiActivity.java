/*
 * Lets the user pick a Wi-Fi network and password and turns them into a one-record NDEF message
 * for writing to an NFC tag. On creation, LoadApList fills the SSID spinner and records each
 * network's security code in mNetworkList. On a click of the create image, convertToNdefMessage
 * reads the selected SSID and password and looks up that network's code in mNetworkList. It packs
 * them into a nested type-length-value payload. The message and its display details are handed to
 * NfcTagCreateActivity through static setters before that activity is started.
 */
package com.zenvavia.gcubenfc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NfcWiFiActivity extends BaseActivity implements View.OnClickListener {
	private static final String LOG_TAG = "SAM4S_NFC";
	/**
	 * Used as the MIME type of the single record that convertToNdefMessage builds.
	 */
	private static final String RTD_TYPE = "application/vnd.wfa.wsc";

	/**
	 * Each array below is either a complete type-length-value element or only its two-byte type.
	 * Type-only arrays get a two-byte big-endian length and the value appended at build time.
	 */
	private static final byte[] VERSION_TLV = new byte[]{0x10, 0x4a, 0x0, 0x1, 0x10};
	private static final byte[] NETWORK_INDEX_TLV = new byte[]{0x10, 0x26, 0x0, 0x01, 0x01};

	private static final byte[] SSID_T = new byte[]{0x10, 0x45};
	private static final byte[] ENCRYPTION_TYPE_T = new byte[]{0x10, 0x0f};
	private static final byte[] ENCRYPTION_TYPE_WPA = new byte[]{0x10, 0x0f, 0x0, 0x2, 0x0, 0x08};
	private static final byte[] ENCRYPTION_TYPE_WEP = new byte[]{0x10, 0x0f, 0x0, 0x2, 0x0, 0x02};
	private static final byte[] ENCRYPTION_TYPE_NONE = new byte[]{0x10, 0x0f, 0x0, 0x2, 0x0, 0x01};
	private static final byte[] NETWORK_KEY_T = new byte[]{0x10, 0x27};

	private static final byte[] MAC_ADDRESS_TL = new byte[]{0x10, 0x20, 0x0, 0x06};
	private static final byte[] NOT_ENCRYPT_PWD_TLV = new byte[]{(byte) 0xff, (byte) 0xff, 0x0, 0x1, 0x0};
	private static final byte[] ENCRYPT_PWD_NEW_ALGORITHM_TLV = new byte[]{(byte) 0xff, (byte) 0xff, 0x0, 0x1, 0x2};

	private static final byte[] ENCRYPT_PWD_T = new byte[]{(byte) 0xff, (byte) 0xff};


	private static final byte[] AUTHENTICATION_TYPE_FLAGS_T = new byte[]{0x10, 0x04};
	private static final byte[] AUTHENTICATION_TYPE_TLV = new byte[]{0x10, 0x03, 0x0, 0x2, 0x0, 0x20};
	private static final byte[] AUTHENTICATION_TYPE_T = new byte[]{0x10, 0x03};

	private static final byte[] CREDENTIAL_T = new byte[]{0x10, 0x0E};


	String strSSID;
	String strPadsswd;


	ImageView mCreate = null;

	EditText mPassword;

	/**
	 * Spinner rows in insertion order. The position of an entry here is the index used to
	 * preselect the current network.
	 */
	private ArrayList<String> m_aplist = new ArrayList<String>();
	Spinner spSSID;
	private ArrayAdapter<String> m_adapter;
	/**
	 * Maps each listed SSID to its security code. Duplicate SSIDs keep only the last one put,
	 * while m_aplist keeps every copy.
	 */
	private HashMap<String, NetworkInfo> mNetworkList;
	private WifiManager wfManager = null;

	/**
	 * Only the value 2 selects the new-algorithm flag element. Nothing shown here changes it from
	 * 0.
	 */
	private int encryptPwd = 0;

	/**
	 * spSSID must be assigned before LoadApList runs, because LoadApList sets the spinner's
	 * adapter and selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfctag_wifi_ssid);

		Prepare_Nfc_Intent();

		mCreate = findViewById(R.id.imageView_Create);
		mCreate.setOnClickListener(this);

		spSSID = findViewById(R.id.spinnerSSID);
		mPassword = findViewById(R.id.editTextPin);


		setMenuListener();

		LoadApList();
	}

	/**
	 * Integer security codes stored in NetworkInfo and mapped to an encryption-type element in
	 * convertToNdefMessage.
	 */
	public final static int SECURITY_NONE = 0;
	public final static int SECURITY_WEP = 1;
	public final static int SECURITY_PSK = 2;
	public final static int SECURITY_EAP = 3;

	public final static String WPA = "WPA";
	public final static String WPA_EAP = "WPA-EAP";
	public final static String IEEE8021X = "IEEE8021X";
	public final static String WPA2 = "WPA2";
	public final static String WEP = "WEP";
	public final static String OPEN = "Open";


	/**
	 * Checks are ordered: WPA_PSK is tested first, so a configuration that also allows EAP still
	 * counts as PSK. With neither, a non-null first WEP key means WEP, otherwise open.
	 */
	public int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SECURITY_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return SECURITY_EAP;
		}
		return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	}

	public int getSecurityType(WifiConfiguration config) {
		int nSecurity = getSecurity(config);
		switch (nSecurity) {
			case SECURITY_WEP:
				return SECURITY_WEP;
			case SECURITY_PSK:
				if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
					return SECURITY_EAP;
				else
					return SECURITY_PSK;
			case SECURITY_NONE:

				break;
		}

		return SECURITY_NONE;
	}

	/**
	 * Classifies a scan result's capabilities string by substring search. For example, a string
	 * containing both "WPA2" and "WPA" resolves to index 1, because the downward loop overwrites
	 * secure with each smaller matching index. No match leaves secure at -1, and any index without
	 * a case returns SECURITY_NONE.
	 */
	public int getSecurityTypeV3(String mSSID_Info) {
		int security = SECURITY_NONE;
		int secure = -1;
		String[] secType = new String[]{WEP, WPA2, WPA, WPA_EAP, IEEE8021X};

		// The lowest matching index wins
		for (int i = secType.length - 1; i >= 0; i--) {
			if (mSSID_Info.contains(secType[i])) {
				secure = i;
			}
		}

		switch (secure) {
			case 0:
				security = SECURITY_WEP;
				break;
			case 1:
				security = SECURITY_EAP;
				break;
			case 2:
				security = SECURITY_PSK;
				break;
		}

		return security;
	}

	/**
	 * Enables Wi-Fi temporarily if needed, lists known networks (below Android Q) or scan results
	 * (Q and later), and restores the Wi-Fi state afterwards.
	 */
	void LoadApList() {
		int nWifiSet = 0;
		boolean bWifiEnabledHere = false;

		Context context = getApplicationContext();
		this.wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Polls every 10 ms, up to 500 times (about 5 s) if enabling was accepted, or 20 times if
		// it was refused or threw.
		if (!this.wfManager.isWifiEnabled()) {
			nWifiSet = 20;
			try {
				if (this.wfManager.setWifiEnabled(true)) {
					nWifiSet = 500;
					bWifiEnabledHere = true;
				}
			} catch (Exception e) {
				nWifiSet = 20;
			}

			// Wait until Wi-Fi is up
			while (nWifiSet-- > 0) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				if (this.wfManager.isWifiEnabled())
					break;
			}
		}


		int SSID_CurrentIndex = 0;
		int i = 0;
		String info;
		int security;
		mNetworkList = new HashMap<String, NetworkInfo>();

		if (this.wfManager.getConnectionInfo() != null) {
			m_aplist.clear();

			// Any exception ends collection early. The entries gathered up to that point still
			// reach the spinner.
			try {
				if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					Log.d(LOG_TAG, "Has ACCESS_FINE_LOCATION permission");
				}

				if (this.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
					Log.d(LOG_TAG, "Have ACCESS_WIFI_STATE permission");
				}

				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					List<WifiConfiguration> wifiList = null;
					wifiList = this.wfManager.getConfiguredNetworks();

					for (final WifiConfiguration result : wifiList) {
						// Configured SSIDs are stored wrapped in double quotes, so the first and
						// last characters are cut off.
						info = result.SSID.substring(1, result.SSID.length() - 1);
						m_aplist.add(info);

						security = getSecurityType(result);
						mNetworkList.put(info, new NetworkInfo(info, security));

						// i counts only the entries added, so SSID_CurrentIndex stays a valid
						// position in m_aplist.
						if (result.status == WifiConfiguration.Status.CURRENT) {
							SSID_CurrentIndex = i;
						}
						i++;
					}
				} else {
					WifiInfo mWifiConnectionInfo = this.wfManager.getConnectionInfo();
					String strCurrentConnected = null;

					SupplicantState mSupplicantState = mWifiConnectionInfo.getSupplicantState();

					// Only a fully associated connection (supplicant COMPLETED) marks a current
					// network. Its SSID has its quotes removed so it can match the scan-result
					// names.
					strCurrentConnected = SupplicantState.COMPLETED == mSupplicantState ?
							mWifiConnectionInfo.getSSID() : null;
					if (strCurrentConnected != null)
						strCurrentConnected = strCurrentConnected.replace("\"", "");

					List<ScanResult> scanResults = this.wfManager.getScanResults();

					for (final ScanResult result : scanResults) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							info = result.getWifiSsid().toString().replace("\"", "");
						} else {
							info = result.SSID.substring(0, result.SSID.length());
						}

						if (info != null) {
							// Empty names, such as those of hidden networks, are skipped and do
							// not advance i.
							if (info.length() > 0) {
								m_aplist.add(info);
								security = getSecurityTypeV3(result.capabilities);
								mNetworkList.put(info, new NetworkInfo(info, security));

								if (strCurrentConnected != null) {
									if (info.equals(strCurrentConnected)) {
										SSID_CurrentIndex = i;
									}
								}

								i++;
							}
						}
					}
				}
			} catch (Exception e) {
				// Keep the entries collected so far
			}
		}

		// Turns Wi-Fi back off only when this method was the one that turned it on.
		if (bWifiEnabledHere) {
			try {
				this.wfManager.setWifiEnabled(false);
			} catch (Exception e) {

			}
		}


		// With no entries, the spinner keeps no adapter and getSsid returns null.
		if (i > 0) {
			m_adapter = new ArrayAdapter<String>(this, R.layout.custom_simple_dropdown2, m_aplist);
			spSSID.setAdapter(m_adapter);

			spSSID.setSelection(SSID_CurrentIndex);
		}
	}

	@Override
	public void onClick(View v) {

		// A null message means the SSID could not be read or encoded, and nothing is started. The
		// message and its labels are stored statically before the next activity starts, and the
		// tag held by BaseActivity is forwarded when one is present.
		switch (v.getId()) {
			case R.id.imageView_Create:

				NdefMessage message = this.convertToNdefMessage();
				if (message != null) {
					NfcTagCreateActivity.SetNdefMessage(message);
					NfcTagCreateActivity.SetMsgType(7);

					NfcTagCreateActivity.SetCurrentType("WiFI Link");
					NfcTagCreateActivity.SetCurrentInfo(this.getSsid());
					Intent intent = new Intent(this, NfcTagCreateActivity.class);
					if (super.mtag != null)
						intent.putExtra(NfcAdapter.EXTRA_TAG, super.mtag);
					startActivity(intent);
				}
				break;
		}
	}

	String getSsid() {
		return (String) spSSID.getSelectedItem();
	}

	/**
	 * Builds the payload as: version element, then a credential element whose value is network
	 * index, SSID, authentication type, encryption type, network key, MAC address and password
	 * flag. For the SSID "Home" and an 8-byte password, that is 5+8+6+6+12+10+5 = 52 bytes. The
	 * credential element is 2+2+52 = 56 bytes, and the payload with the version is 61.
	 */
	public NdefMessage convertToNdefMessage() {
		try {
			// Sums the credential element sizes first so the array can be allocated exactly. The
			// version element is outside the credential and is not counted.
			int totalTlvLength = 0;

			byte[] version = VERSION_TLV.clone();

			byte[] netwrokIndex = NETWORK_INDEX_TLV.clone();
			totalTlvLength += netwrokIndex.length;

			//Network index 다음 SSID
			byte[] ssids = null;
			try {
				ssids = getSsid().getBytes("UTF-8");
			} catch (Exception e) {
				// Reached when nothing is selected, because getSsid then returns null.
				return null;
			}


			// Big-endian two-byte length: 4 bytes gives 0x00 0x04. Only the low 16 bits of the
			// length are kept.
			byte[] ssidlength = new byte[2];
			ssidlength[1] = (byte) ((ssids.length) & 0xff);
			ssidlength[0] = (byte) ((ssids.length >> 8) & 0xff);

			byte ssid[] = new byte[SSID_T.length + 2 + ssids.length];
			System.arraycopy(SSID_T, 0, ssid, 0, SSID_T.length);
			System.arraycopy(ssidlength, 0, ssid, SSID_T.length, 2);
			System.arraycopy(ssids, 0, ssid, SSID_T.length + 2, ssids.length);
			totalTlvLength += ssid.length;

			//SSID 다음 Authenticaion type
			byte[] autenticationType = AUTHENTICATION_TYPE_TLV.clone();
			totalTlvLength += autenticationType.length;

			int encryptType = SECURITY_NONE;
			byte[] encryptNfcType;

			String mCurrentSSID = (String) spSSID.getSelectedItem();
			// The spinner text is the key used when mNetworkList was filled, which is how the
			// selected row's security code is found.
			NetworkInfo mCurNetworkInfo = mNetworkList.get(mCurrentSSID);
			encryptType = mCurNetworkInfo.GetEncryptType();

			//Authenticaion type 다음 Encryption Type
			switch (encryptType) {
				case SECURITY_WEP:
					encryptNfcType = ENCRYPTION_TYPE_WEP.clone();
					break;
				case SECURITY_PSK:
					encryptNfcType = ENCRYPTION_TYPE_WPA.clone();
					break;
				case SECURITY_EAP:
					encryptNfcType = ENCRYPTION_TYPE_WPA.clone();
					break;
				case SECURITY_NONE:
					encryptNfcType = ENCRYPTION_TYPE_NONE.clone();
					break;
				default:
					encryptNfcType = ENCRYPTION_TYPE_NONE.clone();
					break;
			}

			totalTlvLength += encryptNfcType.length;


			//Encryption Type의 다음 Password
			byte[] passwds = mPassword.getText().toString().getBytes();

			byte[] passwdslength = new byte[2];
			passwdslength[1] = (byte) ((passwds.length) & 0xff);
			passwdslength[0] = (byte) ((passwds.length >> 8) & 0xff);

			byte passwd[] = new byte[NETWORK_KEY_T.length + 2 + passwds.length];
			System.arraycopy(NETWORK_KEY_T, 0, passwd, 0, NETWORK_KEY_T.length);
			System.arraycopy(passwdslength, 0, passwd, NETWORK_KEY_T.length, 2);
			System.arraycopy(passwds, 0, passwd, NETWORK_KEY_T.length + 2, passwds.length);
			totalTlvLength += passwd.length;


			//Password 다음 MAC aderess
			byte[] macaddrs;
			String mac = getLocalMacAddress();
			if (mac != null) {
				// Colons are removed so six two-digit groups become 12 hex digits and then 6
				// bytes. With no address available, six 0xff bytes are used instead.
				String[] macAddressByteString = mac.split(":");
				StringBuilder sb = new StringBuilder();
				for (String macStrAndroidPart : macAddressByteString) {
					sb.append(macStrAndroidPart);
				}
				macaddrs = hexStringToByteArray(sb.toString());
			} else {
				macaddrs = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
			}


			byte mac_address[] = new byte[MAC_ADDRESS_TL.length + macaddrs.length];
			System.arraycopy(MAC_ADDRESS_TL, 0, mac_address, 0, MAC_ADDRESS_TL.length);
			System.arraycopy(macaddrs, 0, mac_address, MAC_ADDRESS_TL.length, macaddrs.length);
			totalTlvLength += mac_address.length;

			// Password encryption flag TLV
			byte[] encryptPassword;
			if (encryptPwd == 2)
				encryptPassword = ENCRYPT_PWD_NEW_ALGORITHM_TLV.clone();
			else
				encryptPassword = NOT_ENCRYPT_PWD_TLV.clone();

			totalTlvLength += encryptPassword.length;

			//Network Index + SSID + Authentication Type + Encryption Type + Password + MAC Address + Encrypted password
			byte[] credential = new byte[totalTlvLength];
			// totalTlvLength is reused from here as the write offset. Each copy advances it by the
			// size of the element just written, in the same order as the sizing pass.
			totalTlvLength = netwrokIndex.length;
			System.arraycopy(netwrokIndex, 0, credential, 0, netwrokIndex.length);

			System.arraycopy(ssid, 0, credential, totalTlvLength, ssid.length);
			totalTlvLength += ssid.length;

			System.arraycopy(autenticationType, 0, credential, totalTlvLength, autenticationType.length);

			totalTlvLength += autenticationType.length;
			System.arraycopy(encryptNfcType, 0, credential, totalTlvLength, encryptNfcType.length);

			totalTlvLength += encryptNfcType.length;
			System.arraycopy(passwd, 0, credential, totalTlvLength, passwd.length);

			totalTlvLength += passwd.length;
			System.arraycopy(mac_address, 0, credential, totalTlvLength, mac_address.length);

			totalTlvLength += mac_address.length;
			System.arraycopy(encryptPassword, 0, credential, totalTlvLength, encryptPassword.length);


			//Credential T + Credential L + Credential
			byte[] credential_length = new byte[2];
			// Same big-endian two-byte length scheme as the SSID, applied to the whole credential
			// value.
			credential_length[1] = (byte) ((credential.length) & 0xff);
			credential_length[0] = (byte) ((credential.length >> 8) & 0xff);

			int totalCredentialLength = CREDENTIAL_T.length + credential_length.length + credential.length;
			byte[] credentials = new byte[totalCredentialLength];
			System.arraycopy(CREDENTIAL_T, 0, credentials, 0, CREDENTIAL_T.length);
			totalCredentialLength = CREDENTIAL_T.length;

			System.arraycopy(credential_length, 0, credentials, totalCredentialLength, 2);
			totalCredentialLength += 2;

			System.arraycopy(credential, 0, credentials, totalCredentialLength, credential.length);
			totalCredentialLength += credential.length;


			//Version + ( Credential T + Cerdential L + Credential)
			byte[] wpsExternalPayload = new byte[version.length + totalCredentialLength];
			System.arraycopy(version, 0, wpsExternalPayload, 0, version.length);
			System.arraycopy(credentials, 0, wpsExternalPayload, version.length, totalCredentialLength);


			byte[] stringToNfc = RTD_TYPE.getBytes("UTF-8");
			// The record has an empty ID, and the payload is the version element followed by the
			// credential element.
			NdefRecord rtdRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, stringToNfc, new byte[0], wpsExternalPayload);

			return new NdefMessage(new NdefRecord[]{rtdRecord});
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	/**
	 * Returns null when the Wi-Fi service or its connection info is unavailable.
	 */
	public String getLocalMacAddress() {
		Context context = getApplicationContext();

		WifiInfo info = null;
		String macAddress = null;
		WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifimgr != null) info = wifimgr.getConnectionInfo();

		if (info != null) macAddress = info.getMacAddress();

		return macAddress;
	}

	/**
	 * Decodes pairs of hex digits, high digit first. An odd-length string throws at the last pair
	 * because charAt(i + 1) runs past the end.
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
