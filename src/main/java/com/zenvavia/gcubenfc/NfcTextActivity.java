/*
 * Builds an NDEF text record from the user's memo and hands it to NfcTagCreateActivity for
 * writing. Pressing the create image stores the message, type code 3, the TEXT label and the raw
 * memo in that activity's static fields, then starts it, forwarding mtag when one is held. The
 * record payload is a status byte, then the current locale's language code in ASCII, then the memo
 * in UTF-8.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class NfcTextActivity extends BaseActivity implements  View.OnClickListener{

    ImageView mCreate = null;
    EditText mTextMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_text);

        Prepare_Nfc_Intent();

        mCreate = (ImageView)findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        mTextMsg = (EditText)findViewById(R.id.textEdit_memo);

        setMenuListener();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // The static setters must run before startActivity, because NfcTagCreateActivity reads
        // them when a tag arrives.
        if( id == R.id.imageView_Create)
        {
            NfcTagCreateActivity.SetNdefMessage( createNdefMessage() );
            NfcTagCreateActivity.SetMsgType(3);
            NfcTagCreateActivity.SetCurrentType("TEXT");
            NfcTagCreateActivity.SetCurrentInfo(mTextMsg.getText().toString());

            Intent intent = new Intent(this, NfcTagCreateActivity.class);
            if(mtag!=null) intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
            startActivity(intent);
        }
    }

    public NdefMessage createNdefMessage() {

        String text = mTextMsg.getText().toString();
        // Only the locale's language code goes into the record, so a locale such as en_US is
        // written as en.
        Locale defaultLocale = getResources().getConfiguration().locale;

        return new NdefMessage(
                new NdefRecord[] {
                        createTextRecord(text,defaultLocale),
                });
    }

    public NdefRecord createTextRecord(String payload, Locale locale) {
        byte[] data = byteEncoding(payload, locale);
        // Uses an empty ID array and the well-known text record type.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0],data);
    }

    public byte[] byteEncoding(String payload, Locale locale) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = payload.getBytes(Charset.forName("UTF-8"));

        // For example, language en and memo Hi give 2 ASCII bytes and 2 UTF-8 bytes. data then has
        // 5 bytes: data[0] = 2, followed by e, n, H, i.
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        byte utfBit = 0;

        // Status byte: encoding bit (0 = UTF-8) plus language code length
        data[0] = (byte) (utfBit + langBytes.length);
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length,
                textBytes.length);

        return data;
    }

    /**
     * Writes a fixed identifier code byte followed by the ASCII bytes of payload. Characters
     * outside ASCII are replaced by the encoder's replacement byte.
     */
    public NdefRecord createUriRecord(String payload) {
        byte[] uriBytes = payload.getBytes(Charset.forName("US-ASCII"));
        byte[] data = new byte[uriBytes.length + 1];

        data[0] = 0x01;
        System.arraycopy(uriBytes, 0, data, 1, uriBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN,NdefRecord.RTD_URI, new byte[0], data);
    }

    /**
     * Reports no result. IO and format errors are caught and ignored, and only a close failure is
     * printed.
     */
    protected void writeNdefFormatableTag(NdefMessage message, boolean bReadOnly)
    {
        NdefFormatable formatable = NdefFormatable.get(mtag);

        try
        {
            formatable.connect();

            if (bReadOnly)
                formatable.formatReadOnly(message);
            else
                formatable.format(message);
        }
        catch (IOException e)
        {
        }
        catch (FormatException e)
        {
        } finally
        {
            try {
                formatable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns silently when the tag is read-only or the message exceeds the tag's capacity. After
     * connect, the finally block closes the connection on every path.
     */
    protected void writeNdefTag(NdefMessage message, boolean bReadOnly)
    {
        Ndef ndef = Ndef.get(mtag);

        if (!ndef.isWritable())
            return;

        try
        {
            ndef.connect();

            int len = message.toByteArray().length;
            int maxSize = ndef.getMaxSize();

            if (len > maxSize) {

                return;
            }

            ndef.writeNdefMessage(message);
        }
        catch (IOException e)
        {
        }
        catch (FormatException e)
        {
        }
        finally
        {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
