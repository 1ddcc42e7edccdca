/*
 * Shows the counters and the address that ReportActivity decoded from its last tag read, chosen by
 * its static PrinterStatus. When PrinterStatus is 0, the views keep their layout text. Tapping the
 * main image goes back to ReportActivity.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ReportResultActivity extends BaseActivity implements View.OnClickListener {

    TextView mTPHCNT;
    TextView mCUTCNT;
    TextView mERRCNT;
    TextView mPWRCNT;
    TextView mMACAddr;
    ImageButton IB_DeviceSetting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reportresult);
        Prepare_Nfc_Intent();

        mTPHCNT = (TextView) findViewById(R.id.TPH_LENGTH);
        mCUTCNT = (TextView) findViewById(R.id.CUTTER_CNT);
        mERRCNT = (TextView) findViewById(R.id.CutterError);
        mPWRCNT = (TextView) findViewById(R.id.POWER_CNT);
        mMACAddr =(TextView) findViewById(R.id.view_macaddr);

        findViewById(R.id.imageView_main).setOnClickListener(this);
        setMenuListener();

        // Runs only in onCreate, so the values come from the read made just before this screen
        // opened.
        LoadTReport();

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.imageView_main:
                intent = new Intent(this, ReportActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing ReportActivity in the task instead
                // of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if(mtag!=null)
                intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
        }
    }

    public void LoadTReport() {
        // The same array that ReportActivity fills, not a copy.
        int[] tData = ReportActivity.GetStatusWord();
        if (ReportActivity.PrinterStatus == 1) {

            // Splits the value into thousands and a zero-padded remainder, so 12345 shows as
            // "12.345km" and 5 shows as "0.005km".
            mTPHCNT.setText(String.format("%d.%03dkm", tData[0] / 1000, tData[0] % 1000));
            mCUTCNT.setText(String.format("%dcnt", tData[1]));
            mERRCNT.setText(String.format("%dcnt", tData[2]));
            mPWRCNT.setText(String.format("%dcnt", tData[3]));

        } else if (ReportActivity.PrinterStatus == 2) {

            mTPHCNT.setText(String.format("%d.%03dkm", tData[0] / 1000, tData[0] % 1000));
            mCUTCNT.setText(String.format("%dcnt", tData[1]));
            mERRCNT.setText(String.format("%dcnt", tData[2]));
            mPWRCNT.setText(String.format("%dcnt", tData[3]));

            // Uses the default charset; an all-zero macaddr gives 17 NUL characters.
            mMACAddr.setText(new String(ReportActivity.macaddr,0,ReportActivity.macaddr.length));
        }
    }
}
