/*
 * Main menu that opens nine tag-related screens. Each entry has an image button and a text label,
 * and both route to the same onClick case, which opens one target activity. Whenever mtag holds a
 * tag, it is forwarded as NfcAdapter.EXTRA_TAG, so the opened screen gets the tag known to this
 * one.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class NfcTagActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Image buttons of the nine entries, numbered like their ib_mainmenu ids; the paired text
     * labels are looked up but not kept in fields.
     */
    ImageButton IB_DeviceSetting1 = null;
    ImageButton IB_DeviceSetting2 = null;
    ImageButton IB_DeviceSetting3 = null;
    ImageButton IB_DeviceSetting4 = null;
    ImageButton IB_DeviceSetting5 = null;
    ImageButton IB_DeviceSetting6 = null;
    ImageButton IB_DeviceSetting7 = null;
    ImageButton IB_DeviceSetting8 = null;
    ImageButton IB_DeviceSetting9 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfctag);
        Prepare_Nfc_Intent();

        // Views can only be found after setContentView inflates the layout; each button and its
        // label both use this activity as listener.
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

        IB_DeviceSetting5 = (ImageButton) findViewById(R.id.ib_mainmenu05);
        IB_DeviceSetting5.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu05).setOnClickListener(this);

        IB_DeviceSetting6 = (ImageButton) findViewById(R.id.ib_mainmenu06);
        IB_DeviceSetting6.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu06).setOnClickListener(this);

        IB_DeviceSetting7 = (ImageButton) findViewById(R.id.ib_mainmenu07);
        IB_DeviceSetting7.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu07).setOnClickListener(this);

        IB_DeviceSetting8 = (ImageButton) findViewById(R.id.ib_mainmenu08);
        IB_DeviceSetting8.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu08).setOnClickListener(this);

        IB_DeviceSetting9 = (ImageButton) findViewById(R.id.ib_mainmenu09);
        IB_DeviceSetting9.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu09).setOnClickListener(this);

        setMenuListener();
    }

    @Override
    public void onClick(View v) {

        // Button and label ids fall through in pairs, so either view of an entry takes the same
        // branch.
        switch (v.getId()) {
            case R.id.ib_mainmenu01:
            case R.id.tv_mainmenu01:

                // Entry 1 opens NfcUriActivity; the tag extra is added only when mtag is not null,
                // as in every branch below.
                Intent i1 = new Intent(this, NfcUriActivity.class);
                if (mtag != null) {
                    i1.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }
                startActivity(i1);
                break;

            case R.id.ib_mainmenu02:
            case R.id.tv_mainmenu02:

                // Entry 2 opens NfcContactActivity.
                Intent i2 = new Intent(this, NfcContactActivity.class);
                if (mtag != null) {
                    i2.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }
                startActivity(i2);

                break;

            case R.id.ib_mainmenu03:
            case R.id.tv_mainmenu03:

                // Entry 3 opens NfcTextActivity.
                Intent i3 = new Intent(this, NfcTextActivity.class);
                if (mtag != null) {
                    i3.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i3);

                break;

            case R.id.ib_mainmenu04:
            case R.id.tv_mainmenu04:

                // Entry 4 opens NfcSmsActivity, whose create button passes the tag on again to
                // NfcTagCreateActivity.
                Intent i4 = new Intent(this, NfcSmsActivity.class);
                if (mtag != null) {
                    i4.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i4);

                break;

            case R.id.ib_mainmenu05:
            case R.id.tv_mainmenu05:

                // Entry 5 opens NfcEraseActivity, which erases a tag from its onNewIntent.
                Intent i5 = new Intent(this, NfcEraseActivity.class);
                if (mtag != null) {
                    i5.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i5);

                break;

            case R.id.ib_mainmenu06:
            case R.id.tv_mainmenu06:

                // Entry 6 opens NfcEmailActivity, which also forwards the tag to
                // NfcTagCreateActivity.
                Intent i6 = new Intent(this, NfcEmailActivity.class);

                if (mtag != null) {
                    i6.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i6);
                break;

            case R.id.ib_mainmenu07:
            case R.id.tv_mainmenu07:

                // Entry 7 opens NfcWiFiActivity.
                Intent i7 = new Intent(this, NfcWiFiActivity.class);
                if (mtag != null) {
                    i7.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i7);

                break;

            case R.id.ib_mainmenu08:
            case R.id.tv_mainmenu08:

                // Entry 8 opens NfcAALActivity.
                Intent i8 = new Intent(this, NfcAALActivity.class);
                if (mtag != null) {
                    i8.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i8);
                break;

            case R.id.ib_mainmenu09:
            case R.id.tv_mainmenu09:

                // Entry 9 opens NfcDatasetActivity, the saved-message list. It attaches no tag
                // when it relaunches a stored message for writing, so the extra given here is not
                // passed further.
                Intent i9 = new Intent(this, NfcDatasetActivity.class);
                if (mtag != null) {
                    i9.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }

                startActivity(i9);
                break;

        }

    }


}
