/*
 * Builds an NDEF URI record from a prefix chosen in a spinner plus the text the user types, and
 * passes it to NfcTagCreateActivity for writing. onCreate fills the spinner from the keys of
 * SupportedURICodesList and adopts any tag passed in the launching intent. Pressing the create
 * image calls createNdefMessage, which stores its inputs in the underscore fields that onClick
 * then reads to build the saved info text. When a message is produced, it is handed over with type
 * code 1 and the URI label before the write screen starts.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class NfcUriActivity extends BaseActivity implements  View.OnClickListener{


    Spinner mUrnSelect;
    EditText mUrnField;

    ImageView mCreate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_uri);

        Prepare_Nfc_Intent();

        Intent intent = getIntent();
        if (intent.getExtras() != null)
        {
            // A tag handed in by the launching screen is kept in mtag so it can be forwarded again
            // on create.
            Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if(tag != null ) mtag = (Tag) tag;
        }

        mCreate = (ImageView)findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        mUrnSelect = (Spinner)findViewById(R.id.spinnerURN);

        // The keys are copied in the map's insertion order, so the spinner lists prefixes exactly
        // as declared below, starting with the empty no-prefix entry.
        ArrayList<String> ListURI_strArray = new ArrayList<>(Collections.synchronizedSet(SupportedURICodesList.keySet()));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_text_view);
        adapter.addAll(ListURI_strArray);

        adapter.setDropDownViewResource(R.layout.spinner_text_view);
        mUrnSelect.setAdapter(adapter);

        mUrnField = (EditText)findViewById(R.id.editTextURNField);

        setMenuListener();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if( id == R.id.imageView_Create)
        {
            // createNdefMessage must run first because it sets _URI_CODE and _URI, which are used
            // below. A null result means nothing is handed over and no activity starts.
            NdefMessage ndefMsg = createNdefMessage();

            if(ndefMsg != null)
            {
                NfcTagCreateActivity.SetNdefMessage(ndefMsg);
                NfcTagCreateActivity.SetMsgType(1);
                NfcTagCreateActivity.SetCurrentType("URI");

                String info = "Unabridged URI " + _URI;

                // Info joins the prefix and the typed text with a space; for example, tel: and
                // 12345 give tel: 12345.
                if( !_URI_CODE.isEmpty() ) {
                    info = _URI_CODE + " " + _URI;
                }

                NfcTagCreateActivity.SetCurrentInfo(info);

                Intent intent = new Intent(this, NfcTagCreateActivity.class);
                if(mtag!=null) intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                startActivity(intent);
            }
        }
    }

    /**
     * Written by createNdefMessage and read by onClick immediately afterwards, so they hold only
     * the latest attempt.
     */
    private String _URI_CODE;
    private NDEFURIIDCode _ID;
    private String _URI;

    public NdefMessage createNdefMessage()
    {
        _URI_CODE = (String)mUrnSelect.getSelectedItem();
        _ID = SupportedURICodesList.get(_URI_CODE);
        _URI = mUrnField.getText().toString();

        // An empty text field, or the empty-prefix entry, yields no message.
        if( _URI.isEmpty() ) return null;

        if(_ID == NDEFURIIDCode.NDEF_RTD_URI_ID_NO_PREFIX) return null;

        Charset utfEncoding = Charset.forName("UTF-8");

        byte[] URI_Bytes = _URI.getBytes(utfEncoding);

        // The payload is one code byte followed by the UTF-8 text, so a 10-byte text gives an
        // 11-byte payload. The code byte is the enum constant's ordinal, so the declaration order
        // of NDEFURIIDCode's constants decides which byte is written, and reordering them changes
        // what tags receive.
        byte[] payload = new byte[1 + URI_Bytes.length];

        // First payload byte is the URI identifier code (prefix abbreviation)
        payload[0] = (byte)_ID.ordinal();
        System.arraycopy(URI_Bytes, 0, payload, 1, URI_Bytes.length);

        // Uses an empty ID array and the well-known URI record type.
        NdefRecord[] records = { new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload) };
        return new NdefMessage(records);
    }

    /**
     * LinkedHashMap keeps insertion order for the spinner. The double-brace initializer creates an
     * anonymous subclass that holds the entries, and createNdefMessage looks entries up by the
     * exact selected key.
     */
    private static final LinkedHashMap<String,NDEFURIIDCode> SupportedURICodesList =
            new LinkedHashMap<String, NDEFURIIDCode>()
            {{
                // Selecting this empty key makes createNdefMessage return null.
                put("", NDEFURIIDCode.NDEF_RTD_URI_ID_NO_PREFIX);
                put("http://www.", NDEFURIIDCode.NDEF_RTD_URI_ID_HTTP_WWW);
                put("https://www.", NDEFURIIDCode.NDEF_RTD_URI_ID_HTTPS_WWW);
                put("http://", NDEFURIIDCode.NDEF_RTD_URI_ID_HTTP);
                put("https://", NDEFURIIDCode.NDEF_RTD_URI_ID_HTTPS);
                put("tel:", NDEFURIIDCode.NDEF_RTD_URI_ID_TEL);
                put("mailto:", NDEFURIIDCode.NDEF_RTD_URI_ID_MAILTO);
                put("ftp://anonymous:anonymous@", NDEFURIIDCode.NDEF_RTD_URI_ID_FTP_ANONYMOUS);
                put("ftp://ftp.", NDEFURIIDCode.NDEF_RTD_URI_ID_FTP_FTP);
                put("ftps://", NDEFURIIDCode.NDEF_RTD_URI_ID_FTPS);
                put("sftp://", NDEFURIIDCode.NDEF_RTD_URI_ID_SFTP);
                put("smb://", NDEFURIIDCode.NDEF_RTD_URI_ID_SMB);
                put("nfs://", NDEFURIIDCode.NDEF_RTD_URI_ID_NFS);
                put("ftp://", NDEFURIIDCode.NDEF_RTD_URI_ID_FTP);
                put("dav://", NDEFURIIDCode.NDEF_RTD_URI_ID_DAV);
                put("news:", NDEFURIIDCode.NDEF_RTD_URI_ID_NEWS);
                put("telnet://", NDEFURIIDCode.NDEF_RTD_URI_ID_TELNET);
                put("imap:", NDEFURIIDCode.NDEF_RTD_URI_ID_IMAP);
                put("rtsp://", NDEFURIIDCode.NDEF_RTD_URI_ID_RTSP);
                put("urn:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN);
                put("pop:", NDEFURIIDCode.NDEF_RTD_URI_ID_POP);
                put("sip:", NDEFURIIDCode.NDEF_RTD_URI_ID_SIP);
                put("sips:", NDEFURIIDCode.NDEF_RTD_URI_ID_SIPS);
                put("tftp:", NDEFURIIDCode.NDEF_RTD_URI_ID_TFTP);
                put("btspp://", NDEFURIIDCode.NDEF_RTD_URI_ID_BTSPP);
                put("btl2cap://", NDEFURIIDCode.NDEF_RTD_URI_ID_BTL2CAP);
                put("btgoep://", NDEFURIIDCode.NDEF_RTD_URI_ID_BTGOEP);
                put("tcpobex://", NDEFURIIDCode.NDEF_RTD_URI_ID_TCP_OBEX);
                put("irdaobex://", NDEFURIIDCode.NDEF_RTD_URI_ID_IRDA_OBEX);
                put("file://", NDEFURIIDCode.NDEF_RTD_URI_ID_FILE);
                put("urn:epc:id:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN_EPC_ID);
                put("urn:epc:tag:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN_EPC_TAG);
                put("urn:epc:pat:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN_EPC_PAT);
                put("urn:epc:raw:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN_EPC_RAW);
                put("urn:epc:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN_EPC);
                put("urn:nfc:", NDEFURIIDCode.NDEF_RTD_URI_ID_URN_NFC);
            }};
}
