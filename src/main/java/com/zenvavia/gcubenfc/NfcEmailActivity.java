/*
 * Builds a mailto URI record from the address, subject and body fields and hands it to
 * NfcTagCreateActivity for writing. A tap on the create image calls createNdefMessage. It stores
 * the result in NfcTagCreateActivity's static setters with message type _ID, the label Email and
 * the subject as info, then starts that screen with mtag attached when present.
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

public class NfcEmailActivity extends BaseActivity implements View.OnClickListener {

    ImageView mCreate = null;

    String mContact;
    String mSubject;
    String mMessage;

    EditText contactview;
    EditText subjectview;
    EditText messageview;

    /**
     * Also passed as the message type to NfcTagCreateActivity.
     */
    private final byte _ID = 0x06;		//Email Message(mailto URI RFC2368)


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_email);
        Prepare_Nfc_Intent();

        mCreate = (ImageView) findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        contactview = (EditText) findViewById(R.id.view_email);
        subjectview = (EditText) findViewById(R.id.view_subject);
        messageview = (EditText) findViewById(R.id.view_msg);

        setMenuListener();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imageView_Create:

                NdefMessage msg = createNdefMessage();

                // An empty address makes createNdefMessage return null, so nothing is launched.
                if ( msg != null ) {

                    NfcTagCreateActivity.SetNdefMessage ( msg );
                    NfcTagCreateActivity.SetMsgType(_ID);
                    NfcTagCreateActivity.SetCurrentType("Email");
                    NfcTagCreateActivity.SetCurrentInfo( mSubject );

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
        mContact = contactview.getText().toString();
        mSubject = subjectview.getText().toString();
        mMessage = messageview.getText().toString();

        if ( mContact.isEmpty() ) return null;

        String strRecord = mContact + "?subject=" + android.net.Uri.encode(mSubject) + "&body=" + android.net.Uri.encode(mMessage);
        // One extra leading byte holds the URI identifier code, so the example payload is 33
        // bytes; the mailto prefix is implied by that code and not written.
        byte[] payload = new byte[ strRecord.getBytes( java.nio.charset.Charset.forName("UTF-8")).length + 1];
        payload[0] = _ID;		//RTD URI Mailto Record
        System.arraycopy( strRecord.getBytes( java.nio.charset.Charset.forName("UTF-8")), 0,
                payload, 1,
                strRecord.getBytes( java.nio.charset.Charset.forName("UTF-8")).length );

        // A single well-known URI record with an empty id forms the whole message.
        NdefRecord[] records =
                {
                        new NdefRecord( NdefRecord.TNF_WELL_KNOWN,  NdefRecord.RTD_URI, new byte[0], payload),
                };

        return new NdefMessage(records);
    }

}
