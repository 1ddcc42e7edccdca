/*
 * Lets the user pick an installed, launchable app from a spinner and turns the choice into a
 * one-record NDEF message holding its package name. onResume fills the spinner once per activity
 * instance. The create button hands the message, a type label and the app name to
 * NfcTagCreateActivity through its static setters, then starts it. A tag held by the base activity
 * is forwarded in the intent when present.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NfcAALActivity extends BaseActivity implements View.OnClickListener {
    ImageView mCreate = null;
    Spinner mSelectapp;
    Button mSelect = null;
    AppListAdapter mAdapter;
    /**
     * Guards the package scan so returning to the activity does not rebuild the list; onCreate
     * resets it for each new instance.
     */
    private boolean blistloaded = false;
    public ArrayList<AppInfo> mAppInfoList = new ArrayList<AppInfo>();
    private static final String RTD_TYPE = "android.com:pkg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfctag_applauncher);

        Prepare_Nfc_Intent();

        mCreate = (ImageView) findViewById(R.id.imageView_Create);
        mCreate.setOnClickListener(this);

        mSelect = (Button) findViewById(R.id.ibSelectApp);
        mSelect.setOnClickListener(this);

        mSelectapp = (Spinner) findViewById(R.id.view_aal);

        blistloaded = false;

        setMenuListener();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (blistloaded == false) {
            AppInfo mAppInfo;

            // Cleared before scanning so a rebuild cannot leave earlier entries or duplicates.
            mAppInfoList.clear();

            final PackageManager pm = getPackageManager();
            if (pm != null) {
                // This flag also returns apps that were uninstalled but kept their data; entries
                // without a launch intent are dropped below.
                List<ApplicationInfo> appsList = pm
                        .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

                if (appsList != null) {
                    for (ApplicationInfo packageInfo : appsList) {

                        mAppInfo = new AppInfo();
                        mAppInfo.mIcon = packageInfo.loadIcon(pm);
                        mAppInfo.mAppName = packageInfo.loadLabel(getPackageManager()).toString();
                        mAppInfo.mAppPackge = packageInfo.packageName;

                        // Only apps that can be launched are listed
                        Intent LaunchIntent = pm
                                .getLaunchIntentForPackage(packageInfo.packageName);
                        if (LaunchIntent != null) {
                            mAppInfoList.add(mAppInfo);
                        }
                    }
                }
            }

            // sort
            Collections.sort(mAppInfoList, AppInfo.ALPHA_COMPARATOR);
            // Set list
            mAdapter = new AppListAdapter(this);
            mAdapter.setData(mAppInfoList);
            mSelectapp.setAdapter(mAdapter);

            blistloaded = true;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_Create: {
                // The message, type code 8, label and app name are passed through
                // NfcTagCreateActivity's static state, all set before the activity is started.
                NfcTagCreateActivity.SetNdefMessage(createNdefMessage());
                NfcTagCreateActivity.SetMsgType(8);
                NfcTagCreateActivity.SetCurrentType("App Launcher");
                NfcTagCreateActivity.SetCurrentInfo(((AppInfo) mSelectapp.getSelectedItem()).mAppName);

                Intent i = new Intent(this, NfcTagCreateActivity.class);

                if (mtag != null) {
                    i.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }
                startActivity(i);
                break;
            }
            case R.id.ibSelectApp: {
                mSelectapp.performClick();
                break;
            }
            default:
                break;
        }

    }

    public NdefMessage createNdefMessage() {
        byte[] textBytes = ((AppInfo) mSelectapp.getSelectedItem()).mAppPackge.getBytes();
        // An external-type record with type "android.com:pkg" is the platform's Android
        // Application Record, which makes a reading device open the named package. The id is empty
        // and the payload is the package name in the default charset. For example, a package
        // com.example.app gives those characters' bytes as the payload.
        NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, RTD_TYPE.getBytes(),
                new byte[0], textBytes);

        return new NdefMessage(new NdefRecord[]{textRecord});
    }
}
