/*
 * Shows the serial-port and device options as groups of checkboxes plus a seek bar, and mirrors
 * each choice into the shared settings held by ConfigActivity. onCreateView inflates the layout,
 * makes this fragment the listener for every checkbox, the seek bar and the option labels, then
 * calls LoadConfiguration to set the widgets from ConfigActivity.GetConfig. After that, each click
 * or seek-bar move updates the widgets and writes one value back with
 * ConfigActivity.SetConfig(index, value), so the config array and the screen stay in step. Each
 * checkbox group is kept exclusive by code in onClick, not by the widgets themselves.
 */
package com.zenvavia.gcubenfc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConfigActivityFragment extends Fragment  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener  {
    View rootView;

    /**
     * These widget references stay null until onCreateView runs, and LoadConfiguration and the
     * listeners dereference them, so none of those may be called before the view is created.
     */
    SeekBar sbBaudrate = null;
    TextView mbaudrate = null;
    CheckBox cbDataBit7 = null;
    CheckBox cbDataBit8 = null;
    CheckBox cbFlowHw = null;
    CheckBox cbFlowSw = null;
    CheckBox cbFlowNone = null;
    CheckBox cbParityEven = null;
    CheckBox cbParityOdd = null;
    CheckBox cbParityNone = null;
    CheckBox cbUSBVCOM = null;
    CheckBox cbUSBPRTC = null;
    CheckBox cbWlanEnable = null;
    CheckBox cbWlanDisable = null;
    CheckBox cbComboSerial = null;
    CheckBox cbComboNetwork = null;

    /**
     * Baud rates indexed by seek-bar progress and by config[0]. With 8 entries the valid index
     * range is 0 to 7; for example progress 5 maps to 38400 and the label shows "38400bps".
     */
    static int intBaudrate[] =
    {
        2400,
        4800,
        9600,
        14400,
        19200,
        38400,
        57600,
        115200,
    };

    public ConfigActivityFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would fail.
        rootView = inflater.inflate(R.layout.fragment1_config, container, false);

        cbDataBit7 = (CheckBox) rootView.findViewById(R.id.rb_databit7);
        // Every option checkbox and label routes to onClick, where the view id decides which
        // widgets change and which config value is written.
        cbDataBit7.setOnClickListener(this);
        cbDataBit8 = (CheckBox) rootView.findViewById(R.id.rb_databit8);
        cbDataBit8.setOnClickListener(this);
        cbFlowHw = (CheckBox) rootView.findViewById(R.id.rb_flowhw);
        cbFlowHw.setOnClickListener(this);
        cbFlowSw = (CheckBox) rootView.findViewById(R.id.rb_flowsw);
        cbFlowSw.setOnClickListener(this);
        cbFlowNone = (CheckBox) rootView.findViewById(R.id.rb_flownon);
        cbFlowNone.setOnClickListener(this);
        cbParityEven = (CheckBox) rootView.findViewById(R.id.rb_pareven);
        cbParityEven.setOnClickListener(this);
        cbParityOdd = (CheckBox) rootView.findViewById(R.id.rb_parodd);
        cbParityOdd.setOnClickListener(this);
        cbParityNone = (CheckBox) rootView.findViewById(R.id.rb_parnone);
        cbParityNone.setOnClickListener(this);
        cbUSBVCOM = (CheckBox) rootView.findViewById(R.id.rb_usb_vcp);
        cbUSBVCOM.setOnClickListener(this);
        cbUSBPRTC = (CheckBox) rootView.findViewById(R.id.rb_usb_prt);
        cbUSBPRTC.setOnClickListener(this);
        cbWlanEnable = (CheckBox) rootView.findViewById(R.id.rb_wlan_enable);
        cbWlanEnable.setOnClickListener(this);
        cbWlanDisable = (CheckBox) rootView.findViewById(R.id.rb_wlan_disable);
        cbWlanDisable.setOnClickListener(this);
        cbComboSerial = (CheckBox) rootView.findViewById(R.id.rb_3combo_ser);
        cbComboSerial.setOnClickListener(this);
        cbComboNetwork = (CheckBox) rootView.findViewById(R.id.rb_3combo_net);
        cbComboNetwork.setOnClickListener(this);

        sbBaudrate = (SeekBar) rootView.findViewById(R.id.seekBar_Baudrate);
        sbBaudrate.setOnSeekBarChangeListener(this);
        // Label for the chosen baud rate, refreshed by both LoadConfiguration and
        // onProgressChanged.
        mbaudrate = (TextView) rootView.findViewById(R.id.textView2);

        // The text labels beside the options go to the same onClick cases as their checkboxes, so
        // tapping a label selects that option. For example 01A pairs with 7 data bits, 02C with no
        // flow control and 03B with odd parity.
        rootView.findViewById(R.id.textviewconfig01A).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig01B).setOnClickListener(this);

        rootView.findViewById(R.id.textviewconfig02A).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig02B).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig02C).setOnClickListener(this);

        rootView.findViewById(R.id.textviewconfig03A).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig03B).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig03C).setOnClickListener(this);

        rootView.findViewById(R.id.textviewconfig04A).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig04B).setOnClickListener(this);

        rootView.findViewById(R.id.textviewconfig05A).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig05B).setOnClickListener(this);

        rootView.findViewById(R.id.textviewconfig06A).setOnClickListener(this);
        rootView.findViewById(R.id.textviewconfig06B).setOnClickListener(this);

        // Must run after all the lookups above, since it writes to every bound widget.
        LoadConfiguration();

        return rootView;
    }

    /**
     * Reads the shared config array and sets each widget group from it. The array must have at
     * least 17 entries, because index 16 is read. Each group has a fallback: any data-bit value
     * other than 7 shows 8, a flow value other than 1 or 2 shows none, and a parity value other
     * than 2 (even) or 1 (odd) shows none. Any non-zero USB, WLAN or combo value selects that
     * group's second box.
     */
    public void LoadConfiguration()
    {
        int[] config = ConfigActivity.GetConfig();

        // An out-of-range baud index leaves the seek bar and label at their layout defaults
        // instead of reading past intBaudrate. setProgress may fire onProgressChanged, which
        // writes the same index back through SetConfig.
        if(0 <= config[0] && config[0] < 8)
        {
            sbBaudrate.setProgress(config[0]);
            mbaudrate.setText(String.format("%dbps", intBaudrate[config[0]]));
        }

        if(config[1] == 7 )
        {
            cbDataBit7.setChecked(true);
            cbDataBit8.setChecked(false);
        }
        else
        {
            cbDataBit7.setChecked(false);
            cbDataBit8.setChecked(true);
        }

        if( config[2] == 1 )
        {
            cbFlowHw.setChecked(true);
            cbFlowSw.setChecked(false);
            cbFlowNone.setChecked(false);
        }
        else if( config[2] == 2 )
        {
            cbFlowHw.setChecked(false);
            cbFlowSw.setChecked(true);
            cbFlowNone.setChecked(false);
        }
        else
        {
            cbFlowHw.setChecked(false);
            cbFlowSw.setChecked(false);
            cbFlowNone.setChecked(true);
        }

        if( config[3] == 2 )
        {
            cbParityEven.setChecked(true);
            cbParityOdd.setChecked(false);
            cbParityNone.setChecked(false);
        }
        else if( config[3] == 1 )
        {
            cbParityEven.setChecked(false);
            cbParityOdd.setChecked(true);
            cbParityNone.setChecked(false);
        }
        else
        {
            cbParityEven.setChecked(false);
            cbParityOdd.setChecked(false);
            cbParityNone.setChecked(true);
        }

        if( config[6] == 0 )
        {
            cbUSBVCOM.setChecked(true);
            cbUSBPRTC.setChecked(false);
        }
        else
        {
            cbUSBVCOM.setChecked(false);
            cbUSBPRTC.setChecked(true);
        }

        if( config[16] == 0 )
        {
            cbWlanEnable.setChecked(true);
            cbWlanDisable.setChecked(false);
        }
        else
        {
            cbWlanEnable.setChecked(false);
            cbWlanDisable.setChecked(true);
        }

        if( config[10] == 0 )
        {
            cbComboSerial.setChecked(true);
            cbComboNetwork.setChecked(false);
        }
        else
        {
            cbComboSerial.setChecked(false);
            cbComboNetwork.setChecked(true);
        }
    }

    /**
     * Only the baud-rate seek bar is handled. The label is refreshed only for progress 0 to 7, but
     * SetConfig(0, progress) runs for any progress, so the seek bar's maximum must stay at 7 to
     * keep config[0] a valid intBaudrate index. Example: progress 2 shows "9600bps" and stores 2.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(seekBar.equals(sbBaudrate) == true)
        {
            if(0 <= progress && progress < 8)
            {
                mbaudrate.setText(String.format("%dbps", intBaudrate[progress]));
            }

            ConfigActivity.SetConfig(0, progress );
        }
    }

    /**
     * Touch start and stop need no handling, because the value is saved on every change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Each case selects one option of a group: it checks that box, unchecks the others in the
     * group and stores the group's code. A CheckBox toggles itself before this listener runs, so
     * re-clicking a checked box would clear it; checking it again here keeps exactly one box per
     * group checked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        // The stored codes match what LoadConfiguration reads. Index 1 holds the data bits, 7 or
        // 8. Index 2 holds flow control: 1 hardware, 2 software, 0 none. Index 3 holds parity: 2
        // even, 1 odd, 0 none.
        case R.id.rb_databit8:
        case R.id.textviewconfig01B:
            cbDataBit7.setChecked(false);
            cbDataBit8.setChecked(true);
            ConfigActivity.SetConfig(1, 8);
            break;
        case R.id.rb_databit7:
        case R.id.textviewconfig01A:
            cbDataBit7.setChecked(true);
            cbDataBit8.setChecked(false);
            ConfigActivity.SetConfig(1, 7);
            break;
        case R.id.rb_flowhw:
        case R.id.textviewconfig02A:
            cbFlowHw.setChecked(true);
            cbFlowSw.setChecked(false);
            cbFlowNone.setChecked(false);
            ConfigActivity.SetConfig(2, 1);
            break;
        case R.id.rb_flowsw:
        case R.id.textviewconfig02B:
            cbFlowHw.setChecked(false);
            cbFlowSw.setChecked(true);
            cbFlowNone.setChecked(false);
            ConfigActivity.SetConfig(2, 2);
            break;
        case R.id.rb_flownon:
        case R.id.textviewconfig02C:
            cbFlowHw.setChecked(false);
            cbFlowSw.setChecked(false);
            cbFlowNone.setChecked(true);
            ConfigActivity.SetConfig(2, 0);
            break;
        case R.id.rb_pareven:
        case R.id.textviewconfig03A:
            cbParityEven.setChecked(true);
            cbParityOdd.setChecked(false);
            cbParityNone.setChecked(false);
            ConfigActivity.SetConfig(3, 2);
            break;
        case R.id.rb_parodd:
        case R.id.textviewconfig03B:
            cbParityEven.setChecked(false);
            cbParityOdd.setChecked(true);
            cbParityNone.setChecked(false);
            ConfigActivity.SetConfig(3, 1);
            break;
        case R.id.rb_parnone:
        case R.id.textviewconfig03C:
            cbParityEven.setChecked(false);
            cbParityOdd.setChecked(false);
            cbParityNone.setChecked(true);
            ConfigActivity.SetConfig(3, 0);
            break;
        // Indexes 6, 16 and 10 store 0 for the first option of their group and 1 for the second.
        case R.id.rb_usb_vcp:
        case R.id.textviewconfig04A:
            cbUSBVCOM.setChecked(true);
            cbUSBPRTC.setChecked(false);
            ConfigActivity.SetConfig(6, 0);
            break;
        case R.id.rb_usb_prt:
        case R.id.textviewconfig04B:
            cbUSBVCOM.setChecked(false);
            cbUSBPRTC.setChecked(true);
            ConfigActivity.SetConfig(6, 1);
            break;
        case R.id.rb_wlan_enable:
        case R.id.textviewconfig05A:
            cbWlanEnable.setChecked(true);
            cbWlanDisable.setChecked(false);
            ConfigActivity.SetConfig(16, 0);
            break;
        case R.id.rb_wlan_disable:
        case R.id.textviewconfig05B:
            cbWlanEnable.setChecked(false);
            cbWlanDisable.setChecked(true);
            ConfigActivity.SetConfig(16, 1);
            break;
        case R.id.rb_3combo_ser:
        case R.id.textviewconfig06A:
            cbComboSerial.setChecked(true);
            cbComboNetwork.setChecked(false);
            ConfigActivity.SetConfig(10, 0);
            break;
        case R.id.rb_3combo_net:
        case R.id.textviewconfig06B:
            cbComboSerial.setChecked(false);
            cbComboNetwork.setChecked(true);
            ConfigActivity.SetConfig(10, 1);
            break;
        }
    }
}
