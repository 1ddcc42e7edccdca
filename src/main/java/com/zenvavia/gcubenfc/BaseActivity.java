/*
 * Shared base for the app's screens: it wires the side drawer and home button, routes NFC tag
 * discovery to the visible activity, and keeps the latest Tag in mtag. The Tag is taken from the
 * launching intent, again on each resume, and from onNewIntent. Subclasses call setMenuListener
 * after their layout is set, and Prepare_Nfc_Intent before onResume, since onResume skips
 * foreground dispatch while nfcAdapter is null. NfcExchageWR, NfcExchageRD and
 * NfcExchagePayloadRead each open a FM328DMTech connection on mtag, write or read pages, and close
 * it before returning. The class also provides toast helpers for contact and version text, and a
 * maintenance flag kept in shared preferences.
 */
package com.zenvavia.gcubenfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BaseActivity extends AppCompatActivity {
    ImageView mMenuImage = null;
    ImageView mHomeImage = null;

    LinearLayout mMenuLayout = null;
    DrawerLayout mDrawerLayout = null;

    private static final String LOG_TAG = "SAM4S_NFC";
    /**
     * Stays null when the NFC service is absent or Prepare_Nfc_Intent has not run.
     */
    public NfcAdapter nfcAdapter;

    /**
     * The most recent tag seen; every NfcExchage method returns early while it is null, and the
     * home button forwards it to MainActivity.
     */
    Tag mtag = null;
    Intent baseIntent;
    PendingIntent pendingIntent;
    String[][] techLists;
    IntentFilter[] intentFilters;

    /**
     * A version-item click moves the value 32 on to 64 and resets any other value to 0.
     */
    public int mClickEvent = 0;

    View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageView_home:
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    // Together these flags bring back an existing MainActivity by finishing the
                    // screens above it and deliver this intent to its onNewIntent instead of
                    // creating a new instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (mtag != null) {
                        intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                    }
                    startActivity(intent);
                    break;
                case R.id.imageView_menu:
                    mDrawerLayout.openDrawer(mMenuLayout);
                    break;
                case R.id.imageView01:
                case R.id.textViewS1:
                    showToast(VersionInfoString(getBaseContext()));

                    if (mClickEvent == 32) {
                        mClickEvent = 64;
                    } else {
                        mClickEvent = 0;
                    }
                    break;
                case R.id.imageView02:
                case R.id.textViewS2:
                    Intent intent2 = new Intent(getBaseContext(),
                            ManualActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.imageView03:
                case R.id.textViewS3:
                    Uri uri = Uri.parse(getString(R.string.url_sam4s_com));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    break;
                case R.id.imageView04:
                case R.id.textViewS4:
                    showContact();
                    break;
                case R.id.imageView05:
                case R.id.textViewS5:
                    PrivacyStamentActivity.show(getBaseContext());
                    break;
                case R.id.imageView06:
                case R.id.textViewS6:
                    LicenseViewActivity.show(getBaseContext());
                    break;
            }
        }
    };

    /**
     * Must be called after a layout containing every id below has been set, because any lookup
     * that finds nothing makes the following setOnClickListener call throw.
     */
    void setMenuListener() {
        mHomeImage = (ImageView) findViewById(R.id.imageView_home);
        mHomeImage.setOnClickListener(mClickListener);

        mMenuImage = (ImageView) findViewById(R.id.imageView_menu);
        mMenuImage.setOnClickListener(mClickListener);

        mMenuLayout = (LinearLayout) findViewById(R.id.sidemenu01);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout01);

        findViewById(R.id.imageView01).setOnClickListener(mClickListener);
        findViewById(R.id.imageView01).setOnClickListener(mClickListener);
        findViewById(R.id.textViewS1).setOnClickListener(mClickListener);

        findViewById(R.id.imageView02).setOnClickListener(mClickListener);
        findViewById(R.id.textViewS2).setOnClickListener(mClickListener);

        findViewById(R.id.imageView03).setOnClickListener(mClickListener);
        findViewById(R.id.textViewS3).setOnClickListener(mClickListener);

        findViewById(R.id.imageView04).setOnClickListener(mClickListener);
        findViewById(R.id.textViewS4).setOnClickListener(mClickListener);

        findViewById(R.id.imageView05).setOnClickListener(mClickListener);
        findViewById(R.id.textViewS5).setOnClickListener(mClickListener);

        findViewById(R.id.imageView06).setOnClickListener(mClickListener);
        findViewById(R.id.textViewS6).setOnClickListener(mClickListener);
    }

    void Prepare_Nfc_Intent() {

        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            nfcAdapter = manager.getDefaultAdapter();
        }

        // Android 12 (API 31) and later require a mutability flag on PendingIntent. It is mutable
        // so the system can add the tag extras to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                            getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        // Only tech-discovered dispatches are caught while this activity is in the foreground.
        intentFilters = new IntentFilter[]{new IntentFilter(
                NfcAdapter.ACTION_TECH_DISCOVERED),};

        // Each inner array is one alternative, so a tag matches if it supports NfcA, Ndef or
        // NdefFormatable.
        techLists = new String[][]{new String[]{NfcA.class.getName()},
                new String[]{Ndef.class.getName()},
                new String[]{NdefFormatable.class.getName()}};

        //Tagを保存しておく
        baseIntent = getIntent();
        if (baseIntent.getExtras() != null) {
            Parcelable mParcelable = baseIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (mParcelable != null) {
                mtag = (Tag) mParcelable;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                    intentFilters, techLists);
        }

        // Reading the intent again on each resume picks up a tag delivered through onNewIntent,
        // because that method stores the new intent with setIntent.
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Parcelable mParcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (mParcelable != null) {
                mtag = (Tag) mParcelable;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // switched off here.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // The latest intent should be kept

        // Unlike onResume, this assigns mtag unconditionally, so a new intent without a tag clears
        // it.
        mtag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    void showToast(String text) {
        TextView txtView = new TextView(this);
        txtView.setText(text);
        // A semi-transparent black background behind white text keeps the toast readable over any
        // screen.
        txtView.setBackgroundColor(0x66000000);
        txtView.setTextColor(Color.WHITE);
        txtView.setPadding(10, 10, 10, 10);

        Toast toast = new Toast(this);
        toast.setView(txtView);
        toast.setDuration(Toast.LENGTH_LONG);

        toast.show();
    }

    // Returns -1 without a tag, 4 if writing failed, 8 if closing the tag failed, 0 on success
    public int NfcExchageWR(int msgPage, byte[] data0, byte[] payloadData) {
        if (mtag == null) {
            return -1;
        }

        if (payloadData != null) {
            SystemClock.sleep(200);
        } else {
            SystemClock.sleep(5);
        }

        FM328DMTech tech = FM328DMTech.get(mtag);
        // 8 stays the result whenever closing the tag throws, both after a failed write and after
        // a successful one.
        int result = 8;

        try {
            tech.connect();

            // Page 0 always receives data0, even when there is no payload.
            tech.writePage(0, data0);

            if (payloadData != null) {
                // Only whole 64-byte blocks are sent: a 200-byte payload writes 3 pages, msgPage
                // to msgPage+2, and the last 8 bytes are not written.
                int dataLength = payloadData.length / 64;
                for (int i = 0; i < dataLength; i++) {
                    SystemClock.sleep(5);
                    tech.writePage(msgPage + i, PayloadUtil.SubBytes(payloadData, i * 64, 64));
                }

                SystemClock.sleep(20);
            }
        } catch (Exception e) {
            try {
                tech.close();
                return 4;
            } catch (Exception ex) {
                return result;
            }
        } catch (Error err) {
            try {
                tech.close();
            } catch (Exception ex) {
            }
            throw err;
        }

        try {
            tech.close();
            result = 0;
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Returns null without a tag. Status -1 means at least one page read failed while the other
     * pages were still attempted, and -2 means the connection itself failed.
     */
    public NfcPageData NfcExchageRD(int startPage, int pageCount) {
        if (mtag == null) {
            return null;
        }

        NfcPageData pageData = new NfcPageData(startPage, pageCount);

        FM328DMTech tech = FM328DMTech.get(mtag);
        try {
            tech.connect();

            for (int i = 0; i < pageCount; i++) {
                try {
                    byte[] data = tech.readPage(startPage + i);
                    pageData.setNfcPageData(i, data);
                } catch (Exception ex) {
                    pageData.setStatus(-1);
                }
            }
        } catch (Exception e) {
            pageData.setStatus(-2);
        } finally {
            try {
                // Close errors are ignored so the collected pages are still returned.
                tech.close();
            } catch (Exception ex) {
            }
        }

        return pageData;
    }

    /**
     * Reads a length-prefixed payload, sizing the read from the first page, and returns null
     * without a tag or when the connection or the first read fails.
     */
    public NfcPageData NfcExchagePayloadRead(int startPage) {
        if (mtag == null) {
            return null;
        }

        NfcPageData pageData = null;
        FM328DMTech tech = FM328DMTech.get(mtag);
        try {
            tech.connect();

            try {
                byte[] data = tech.readPage(startPage);
                // Bytes 2 and 3 form a little-endian length, so 0x10 and 0x01 give 16 + 256 = 272.
                int dataLength = (data[2] & 0xFF) + (data[3] & 0xFF) * 256;
                // A length above 16377 is treated as 64, which leads to (64 + 70) >> 6 = 2 pages.
                if (dataLength > 16320 + 57) {
                    dataLength = 64;
                }

                // The shift is a floor division by 64: for 272 it gives (272 + 70) >> 6 = 342 / 64
                // = 5 pages, counting the already-read first page.
                int readPageCount = (dataLength + 6 + 64) >> 6;
                pageData = new NfcPageData(startPage, readPageCount);
                pageData.setNfcPageData(0, data);
                pageData.setLength(dataLength);

                for (int i = 1; i < readPageCount; i++) {
                    try {
                        data = tech.readPage(startPage + i);
                        pageData.setNfcPageData(i, data);
                    } catch (Exception ex) {
                        pageData.setStatus(-1);
                        // The partial data returns at once with status -1, and the finally block
                        // still closes the tag.
                        return pageData;
                    }
                }
            } catch (Exception e) {

            }
        } catch (Exception e) {
            if (pageData != null) {
                pageData.setStatus(-2);
            }
        } finally {
            try {
                tech.close();
            } catch (Exception ex) {
            }
        }

        return pageData;
    }

    /**
     * The contact details are assembled from string resources, with a blank line after the
     * address, and shown as one long toast.
     */
    void showContact() {
        String str = "";
        str += getString(R.string.text_contact_company) + "\n";
        str += getString(R.string.text_contact_address) + "\n\n";
        str += getString(R.string.text_contact_tel) + "\n";
        str += getString(R.string.text_contact_fax) + "\n";
        str += getString(R.string.text_contact_purchase) + "\n";
        str += getString(R.string.text_contact_call_center) + "\n";
        str += getString(R.string.text_contact_email);
        showToast(str);
    }

    /**
     * Builds four "title : value" lines, each ending in a newline, with the version string coming
     * from VersionInfo.GetAppVersion.
     */
    String VersionInfoString(Context context) {
        String str = VersionInfo.GetAppVersion(context);
        String result = "";
        result += getString(R.string.text_version_description_title) + " : " +
                getString(R.string.text_version_description) + "\n";
        result += getString(R.string.text_version_version_title) + " : " +
                str + "\n";
        result += getString(R.string.text_version_package_name_title) + " : " +
                getString(R.string.text_version_package_name) + "\n";
        result += getString(R.string.text_version_details_title) + " : " +
                getString(R.string.text_version_details) + "\n";
        return result;
    }

    boolean getMaintenanceEnable() {
        // The preferences file name and the key both come from string resources, and a missing key
        // reads as false.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.text_maintenance_title), MODE_PRIVATE);

        if (preferences.getBoolean(getString(R.string.text_maintenance_enable), false)) {
            return true;
        } else {
            return false;
        }
    }
}
