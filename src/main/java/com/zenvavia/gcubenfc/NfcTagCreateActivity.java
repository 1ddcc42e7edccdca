/*
 * Writes a prepared NDEF message to a tapped NFC tag and, when the write succeeds, may record it
 * in a local database. Other screens fill the static fields through the setters and then start
 * this activity, so those setters must run before a tag arrives. onNewIntent reads the shared
 * message and takes the Ndef write path when the tag lists Ndef tech, or the formatable path
 * otherwise. After a successful write, a nonzero currenttype also inserts the message bytes, type
 * and info into the database, and the activity finishes. A wave animation runs while the screen is
 * resumed.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class NfcTagCreateActivity extends BaseActivity implements  View.OnClickListener{

    /**
     * Shared across instances. 0 means a successful write is not saved to the database; the text
     * screen sets 3 and the URI screen sets 1.
     */
    static public int currenttype = 0;
    /**
     * Message that onNewIntent writes; while it is null, a scanned tag is ignored.
     */
    static public NdefMessage CurrentMsg = null;
    static public String CurrentType = "";
    static public String CurrentInfo = "";

    ImageView nfcWavesImg;
    AnimationDrawable nfcWavesAnim;
    TextView mMessage;

    boolean bNfcOperation = true;
    boolean bRequested = false;

    public static void SetNdefMessage(NdefMessage msg)
    {
        CurrentMsg = msg;
    }

    public static void SetMsgType(int type)
    {
        currenttype = type;
    }

    /**
     * Null is stored as an empty string, so the later database insert never receives a null type.
     */
    public static void SetCurrentType(String Type)
    {
        if(Type != null)
        {
            CurrentType = Type;
        }
        else
        {
            CurrentType = "";
        }
    }

    /**
     * Applies the same null-to-empty rule as SetCurrentType, here to the info text saved with the
     * message.
     */
    public static void SetCurrentInfo(String Info)
    {
        if(Info != null)
        {
            CurrentInfo = Info;
        }
        else
        {
            CurrentInfo = "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag_create);

        Prepare_Nfc_Intent();

        nfcWavesImg  = (ImageView)findViewById(R.id.imageView_main);
        nfcWavesImg.setOnClickListener(this);

        mMessage = (TextView)findViewById(R.id.textViewMessage);
        mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));

        setMenuListener();
    }

    /**
     * Swaps in the animated drawable and keeps a reference to it, so animationstop stops the same
     * instance. onResume calls this before onPause can call animationstop.
     */
    void animationstart()
    {
        nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);

        nfcWavesAnim = (AnimationDrawable)nfcWavesImg.getDrawable();
        nfcWavesAnim.start();
    }

    void animationstop()
    {
        // 애니메이션 종료
        nfcWavesAnim.stop();

        // 정지 상태 아이콘으로 화면 구성
        nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        animationstart();
    }

    @Override
    protected  void onPause()
    {
        super.onPause();
        animationstop();
    }

    /**
     * A successful write through either the Ndef or the formatable path sets writedone.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        boolean writedone = false;
        String message = "";

        if( CurrentMsg != null)
        {
            // Tech names are compared as full class names such as android.nfc.tech.Ndef, so only
            // tags listing that exact tech take the Ndef path.
            if( hasTech(Ndef.class.getName(), mtag.getTechList()) ) {
                Ndef ndef = Ndef.get(mtag);

                // Compares the serialized message size with the tag capacity; for example, a
                // 200-byte message on a 144-byte tag shows the failure toast.
                int len = CurrentMsg.toByteArray().length;
                int maxSize = ndef.getMaxSize();
                if (len > maxSize) {

                    message =  getString(R.string.text_ndef_write_fail);
                    showToast(message);
                    finish();
                }

                if (writeNdefTag(CurrentMsg,false) == true)
                {
                    message =  getString(R.string.text_write_ndef_tag);
                    showToast(message);
                    writedone = true;
                }
            }
            else
            {
                // Tags without Ndef tech land here. writeNdefFormatableTag returns false when the
                // tag is not formatable either, which leaves writedone false.
                if( writeNdefFormatableTag(CurrentMsg,false) == true)
                {
                    message =  getString(R.string.text_write_formatable_tag);
                    showToast(message);
                    writedone = true;
                }
            }
        }

        // Storing happens only after a successful write, so a failed tap leaves the database
        // unchanged.
        if (writedone) {
            if(currenttype!=0) {
                AddNdefMessage2DB(CurrentMsg, CurrentType, CurrentInfo);
            }
            finish();
        }
    }

    /**
     * Returns false for a null or empty list; otherwise returns true as soon as one entry equals
     * tech exactly.
     */
    protected boolean hasTech(String tech, String[] techList) {
        if (techList != null && techList.length > 0) {
            for (String item : techList) {
                if (item.equals(tech))
                    return true;
            }
        }
        return false;
    }

    // No exchange is performed; always reports failure
    boolean NfcExchageFunction(boolean bOpen)
    {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.imageView_main) {

        }
    }

    /**
     * The row's type code comes from the static currenttype rather than from a parameter, and the
     * message is stored as its serialized bytes. The helper is opened and closed around the single
     * insert.
     */
    public void AddNdefMessage2DB(NdefMessage ndef, String Type, String Info)
    {
        NdefDbOpenHelper m_NdefDbOpenHelper = new NdefDbOpenHelper(this);
        m_NdefDbOpenHelper.open();

        m_NdefDbOpenHelper.insertColumn(currenttype, ndef.toByteArray(), Type, Info);

        m_NdefDbOpenHelper.close();
    }

    /**
     * Returns false when the tag has no NdefFormatable tech or when connect or format throws. A
     * true bReadOnly calls formatReadOnly, which locks the tag after writing.
     */
    protected boolean writeNdefFormatableTag(NdefMessage message, boolean bReadOnly)
    {
        // NdefFormatable.get returns null for tags that lack this tech; that is the only check
        // made before connecting.
        NdefFormatable formatable = NdefFormatable.get(mtag);
        if (formatable == null)
            return false;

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
            return false;
        }
        catch (FormatException e)
        {
            return false;
        } finally
        {
            // A close failure is only logged, so it never turns a successful format into a false
            // result.
            try {
                formatable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    protected boolean writeNdefTag(NdefMessage message, boolean bReadOnly)
    {
        // Ndef.get returns null for tags without Ndef tech; onNewIntent calls this method only
        // after hasTech has confirmed that tech.
        Ndef ndef = Ndef.get(mtag);

        if (!ndef.isWritable()) {

            return false;
        }

        try
        {
            ndef.connect();

            // Capacity is checked again after connecting. An oversized message returns false
            // before any write, and the finally block still closes the connection.
            int len = message.toByteArray().length;
            int maxSize = ndef.getMaxSize();

            if (len > maxSize) {

                return false;
            }

            // writeNdefMessage replaces the NDEF message already stored on the tag.
            ndef.writeNdefMessage(message);
        }
        catch (IOException e)
        {
            return false;
        }
        catch (FormatException e)
        {
            return false;
        }
        finally
        {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
