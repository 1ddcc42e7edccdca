/*
 * Shows the printer report menu and, when a tag intent arrives, reads the tag and decodes the
 * result into static fields that ReportResultActivity reads afterwards. onNewIntent calls
 * NfcExchageFunction up to three times; on success it opens the result screen and finishes itself.
 * NfcExchageFunction checks two blocks of the reply. It fills StatusWord from the first and
 * macaddr from the second, and it records how far it got in PrinterStatus. Menu taps open other
 * screens, passing the held tag along if there is one, and then finish this screen.
 */
package com.zenvavia.gcubenfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ReportActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Each of the nine buttons has a matching text label (ib_mainmenuNN and tv_mainmenuNN), and
     * both lead to the same case in onClick.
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
    ImageView nfcWavesImg;
    TextView mMessage;
    AnimationDrawable nfcWavesAnim;
    boolean bAnimationEnable = true;
    /**
     * Gates onNewIntent; the tap handler on the main image sets it back to true.
     */
    boolean bNfcOperation = true;
    private static final String LOG_TAG = "SAM4S_NFC";

    /**
     * Static so that ReportResultActivity can read the last decoded counters; NfcExchageFunction
     * clamps each entry to zero or more.
     */
    public static int[] StatusWord = {0x00, 0x00, 0x00, 0x00};
    /**
     * 0 means nothing usable was read, 1 means only StatusWord is valid, and 2 means StatusWord
     * and macaddr were both processed.
     */
    public static int PrinterStatus = 0;
    /**
     * 17 bytes: either text copied from the reply or all zeros when the separator check fails.
     */
    public static byte[] macaddr = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Returns the shared array itself, so callers see later reads and can change it.
     */
    public static int[] GetStatusWord() {
        return StatusWord;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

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

        IB_DeviceSetting5 = (ImageButton) findViewById(R.id.ib_mainmenu05);
        IB_DeviceSetting5.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu05).setOnClickListener(this);

        IB_DeviceSetting6 = (ImageButton) findViewById(R.id.ib_mainmenu06);
        IB_DeviceSetting6.setOnClickListener(this);
        // Only menu 6 takes long presses; they go to onLongClick and open a different screen from
        // a short tap.
        IB_DeviceSetting6.setOnLongClickListener(this);
        findViewById(R.id.tv_mainmenu06).setOnClickListener(this);
        findViewById(R.id.tv_mainmenu06).setOnLongClickListener(this);

        IB_DeviceSetting7 = (ImageButton) findViewById(R.id.ib_mainmenu07);
        IB_DeviceSetting7.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu07).setOnClickListener(this);

        IB_DeviceSetting8 = (ImageButton) findViewById(R.id.ib_mainmenu08);
        IB_DeviceSetting8.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu08).setOnClickListener(this);

        IB_DeviceSetting9 = (ImageButton) findViewById(R.id.ib_mainmenu09);
        IB_DeviceSetting9.setOnClickListener(this);
        findViewById(R.id.tv_mainmenu09).setOnClickListener(this);

        nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
        nfcWavesImg.setOnClickListener(this);
        mMessage = (TextView) findViewById(R.id.textViewMessage);
        findViewById(R.id.imageView_logo).setOnClickListener(this);
        setMenuListener();

    }

    void animationstart() {
        // Setting the resource again on each start makes getDrawable return the animation
        // drawable; the cast needs this resource to be an animation list.
        nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
        nfcWavesAnim = (AnimationDrawable) nfcWavesImg.getDrawable();
        nfcWavesAnim.start();
    }

    void animationstop() {
        // Uses nfcWavesAnim, which is only assigned in animationstart, so animationstart must have
        // run first.
        nfcWavesAnim.stop();
        nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(bAnimationEnable)
        animationstart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the animation and puts back the still icon while the screen is not in front.
        animationstop();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(bNfcOperation){
            // Up to three read attempts
            boolean result = NfcExchageFunction();
            if(!result)
                result = NfcExchageFunction();

            if(!result)
                result = NfcExchageFunction();

            // On success the decoded data is already in the static fields, so the result screen
            // only needs the tag.
            if (result) {
                Intent tLoadTReport;
                tLoadTReport = new Intent(this, ReportResultActivity.class);
                if (mtag != null)
                    tLoadTReport.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                startActivity(tLoadTReport);
                finish();
            } else {
                // Drops the held tag after three failures so that later menu taps do not forward
                // it.
                mtag = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each menu case opens its screen, adds the tag as EXTRA_TAG if one is held, and finishes
        // this activity so it leaves the back stack.
        Intent intent = null;
        SharedPreferences tPref;
        SharedPreferences.Editor tEdit;
        switch (v.getId()) {
            case R.id.ib_mainmenu01:
            case R.id.tv_mainmenu01:
                intent = new Intent(this, DeviceActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu02:
            case R.id.tv_mainmenu02:
                intent = new Intent(this, ErrorCheckTagActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu04:
            case R.id.tv_mainmenu04:
                intent = new Intent(this, NfcTagActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu05:
            case R.id.tv_mainmenu05:
                intent = new Intent(this, EthernetActivity.class);
                if(mtag!=null) {
                    intent.putExtra(NfcAdapter.EXTRA_TAG, mtag);
                }
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu06:
            case R.id.tv_mainmenu06:
                intent = new Intent(this, BluetoothCheckActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu09:
            case R.id.tv_mainmenu09:
                intent = new Intent(this, WiFiActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu07:
            case R.id.tv_mainmenu07:
                intent = new Intent(this, CouponActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;
            case R.id.ib_mainmenu08:
            case R.id.tv_mainmenu08:
                intent = new Intent(this, ReceiptActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                break;

            case R.id.imageView_logo:
                // The preference file name and the key that is read both come from string
                // resources.
                tPref = getSharedPreferences(getString(R.string.text_maintenance_title), MODE_PRIVATE);

                if (!tPref.getBoolean(getString(R.string.text_maintenance_enable), false)) {
                    tEdit = tPref.edit();
                    // clear() wipes every other entry in this file before the single flag is
                    // written under a literal key.
                    tEdit.clear();
                    tEdit.putBoolean("Maintenance_Enable", true);
                    tEdit.apply();
                }
                break;
            case R.id.imageView_main:
                // Arms reading again and restarts the waves animation together with the tagging
                // prompt.
                bAnimationEnable=true;
                bNfcOperation = true;
                mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));
                animationstart();

                break;
        }
    }

    /**
     * Returns true once the first block passes its checksum, even if the second block then fails.
     */
    boolean NfcExchageFunction() {

        NfcPageData receivedData = null;
        // Asks for start page 3 and a page count of 2.
        receivedData = NfcExchageRD(3/*StartPage*/, 2/*PageCount*/);

        // A missing reply or a nonzero status counts as a failed attempt and resets PrinterStatus,
        // so the result screen shows no values.
        if ((receivedData == null) || (receivedData.getStatus() != 0x00)) {
            mtag = null;
            PrinterStatus = 0;
            return false;
        }

        byte[] data = receivedData.getNfcPageData();

        // Reset before parsing so that a failed first checksum leaves 0.
        PrinterStatus = 0;
        if (PayloadUtil.VerifyChecksum(data) == 0) {
                // Little-endian: bytes 0x10,0x27,0x00,0x00 at 4..7 give 0x2710 = 10000.
                StatusWord[0] = (data[4] & 0x0ff) + ((data[5] & 0x0ff) << 8) + ((data[6] & 0x0ff) << 16) + ((data[7] & 0x0ff) << 24);//소모량

                // If the top byte is 0x80 or more, the sum is a negative int, and it is clamped to
                // 0.
                if (StatusWord[0]< 0)
                    StatusWord[0]=0;

                StatusWord[1] = (data[8] & 0x0ff) + ((data[9] & 0x0ff) << 8) + ((data[10] & 0x0ff) << 16) + ((data[11] & 0x0ff) << 24);

                if (StatusWord[1]< 0)
                    StatusWord[1]=0;

                StatusWord[2] = (data[12] & 0x0ff) + ((data[13] & 0x0ff) << 8) + ((data[14] & 0x0ff) << 16) + ((data[15] & 0x0ff) << 24);

                if (StatusWord[2]< 0)
                    StatusWord[2]=0;

                StatusWord[3] = (data[16] & 0x0ff) + ((data[17] & 0x0ff) << 8) + ((data[18] & 0x0ff) << 16) + ((data[19] & 0x0ff) << 24);

                if (StatusWord[3]< 0)
                    StatusWord[3]=0;

                PrinterStatus = 1;

                byte []tempbyte = new byte[64];
                // Copies bytes 64..127 as the second block, so data must be at least 128 bytes
                // long.
                System.arraycopy(data,64,tempbyte,0,64);

                // If the second block fails, the result is still success with PrinterStatus 1, and
                // macaddr keeps whatever it held before.
                if (PayloadUtil.VerifyChecksum(tempbyte, 0) != 0) {
                    return true;
                }

                // Relative to offset 4, the colons sit at 2, 5, 8, 11 and 14, after every pair of
                // characters in the 17-byte text.
                if( tempbyte[6]==':' && tempbyte[9]==':' && tempbyte[12]==':' && tempbyte[15]==':' && tempbyte[18]==':' ) {
                    System.arraycopy(tempbyte, 4, macaddr, 0, 17);
                }else{
                    for( int i =0; i< 17; i++)
                        macaddr[i] =0x00;
                }
                PrinterStatus = 2;
                return true;
            }

        // The first checksum failed: PrinterStatus stays 0, and onNewIntent decides whether mtag
        // is cleared.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            case R.id.ib_mainmenu06:
            case R.id.tv_mainmenu06:
                intent = new Intent(this, BluetoothActivity.class);
                if(mtag!=null)intent.putExtra(NfcAdapter.EXTRA_TAG,mtag);
                startActivity(intent);
                finish();
                return true;
            default:
                return false;
        }
    }
}
