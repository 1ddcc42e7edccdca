/*
 * Shows a four-entry coupon menu, where each entry is an image button paired with a text label,
 * and opens the next screen for the chosen entry. onCreate sets the layout, runs the inherited NFC
 * intent setup, then registers this activity as the click listener for all eight views. The first
 * two entries start CouponTaggingActivity and CouponUseActivity, passing along the current NFC tag
 * when one is held. The last two only show a notice.
 */
package com.zenvavia.gcubenfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class CouponActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Only the buttons are kept as fields; their paired text views get a listener without being
     * stored.
     */
    ImageButton IB_DeviceSetting1 = null;
    ImageButton IB_DeviceSetting2 = null;
    ImageButton IB_DeviceSetting3 = null;
    ImageButton IB_DeviceSetting4 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        Prepare_Nfc_Intent();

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

        setMenuListener();
    }

    private void DialogSelectOption(){
        final String[] items = new String[]{"item1","item2","item3"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Configuration Save&load");
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setNeutralButton("Load", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each image button and its label fall through to the same case, so either one starts the
        // same screen.
        switch (v.getId())
        {
            case R.id.ib_mainmenu01:
            case R.id.tv_mainmenu01:
                intent = new Intent(this, CouponTaggingActivity.class);
                // mtag is inherited state, and the extra is added only when a tag is held, so the
                // started activity must cope with NfcAdapter.EXTRA_TAG being absent.
                if(mtag != null) intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                startActivity(intent);
                break;
            case R.id.ib_mainmenu02:
            case R.id.tv_mainmenu02:
                intent = new Intent(this, CouponUseActivity.class);
                if(mtag != null) intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                startActivity(intent);
                break;
            case R.id.ib_mainmenu03:
            case R.id.tv_mainmenu03:
            case R.id.ib_mainmenu04:
            case R.id.tv_mainmenu04:
                // Entries three and four share one case and show the same notice instead of
                // starting an activity.
                new GcubeDialog(this, "The function is not yet implemented.", "").showalignbottom();
                break;
        }

    }
}
