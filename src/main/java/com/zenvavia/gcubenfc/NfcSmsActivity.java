/*
 * Builds an sms URI record from a phone number and message text and hands it to
 * NfcTagCreateActivity for writing. On a tap of the create image, createNdefMessage reads both
 * fields. A non-null result is stored through NfcTagCreateActivity's static setters with message
 * type 4, the label SMS and the number as info. That screen then starts with mtag attached when
 * present.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class NfcSmsActivity extends BaseActivity implements View.OnClickListener {

    ImageView mCreate = null;

    private String mContact = new String();
    private String mMessage = new String();

    EditText mPhoneNumber;
    EditText mTextMessage;

    private final byte _ID = 0x00;		//URI identifier code: no prefix

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_sms);
        Prepare_Nfc_Intent();

        mCreate = (ImageView) findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        mPhoneNumber = (EditText) findViewById(R.id.view_tel);
        mTextMessage = (EditText) findViewById(R.id.view_msg);


        setMenuListener();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imageView_Create:

                NdefMessage msg = createNdefMessage();

                if ( msg != null )
                {
                    NfcTagCreateActivity.SetNdefMessage ( msg );
                    NfcTagCreateActivity.SetMsgType(4);
                    NfcTagCreateActivity.SetCurrentType("SMS");
                    if ( ! mContact.isEmpty() )
                        NfcTagCreateActivity.SetCurrentInfo( mContact );
                    else
                        NfcTagCreateActivity.SetCurrentInfo( "Unknown" );

                    Intent intent = new Intent(this, NfcTagCreateActivity.class);
                    if (mtag != null) {
                        intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                    }
                    startActivity(intent);
                }

                break;
        }

    }

    public NdefMessage createNdefMessage()
    {
        mContact = mPhoneNumber.getText().toString();
        mMessage = mTextMessage.getText().toString();

        // No number means no message, and onClick then starts nothing.
        if ( mContact.isEmpty() ) return null;

        // With identifier code 0 the reader adds no prefix, so the sms: scheme is carried inside
        // the payload itself.
        String urlSms = "sms:";
        // The text is appended as typed, without URI encoding.
        String strRecord = mContact + "?body=" + mMessage;

        // Payload layout is one code byte, the 4 bytes of sms:, then strRecord; number 123 and
        // text hi give 123?body=hi, 11 bytes, so 16 in total.
        byte[] payload = new byte[ 1 + urlSms.getBytes( java.nio.charset.Charset.forName("UTF-8")).length +
                strRecord.getBytes( java.nio.charset.Charset.forName("UTF-8")).length ];

        payload[0] = _ID;

        System.arraycopy( urlSms.getBytes( java.nio.charset.Charset.forName("UTF-8")), // source
                0, payload, 1,
                urlSms.getBytes( java.nio.charset.Charset.forName("UTF-8")).length ); // length

        // The second copy starts right after the scheme, at offset 5.
        System.arraycopy( strRecord.getBytes( java.nio.charset.Charset.forName("UTF-8")), 0,
                payload, 1 + urlSms.getBytes( java.nio.charset.Charset.forName("UTF-8")).length,
                strRecord.getBytes( java.nio.charset.Charset.forName("UTF-8")).length );

        // Wrapped as the single well-known URI record of the message.
        NdefRecord[] records =
                {
                        new NdefRecord( NdefRecord.TNF_WELL_KNOWN,  NdefRecord.RTD_URI, new byte[0], payload),
                };

        return new NdefMessage(records);
    }


}
