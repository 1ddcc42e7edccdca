/*
 * Shows and edits the printer settings held in ConfigActivity's shared int array: print speed and
 * print level sliders, a three-way paper width choice, cutter mode and emulation. onCreateView
 * makes this fragment the listener for every widget and row label, then LoadConfiguration copies
 * slots 4, 5, 7, 8, 17 and 18 into the widgets. Each user change writes its slot back at once
 * through ConfigActivity.SetConfig. Speed is tied to level and paper width: both pass a maximum in
 * mm/s to RestrictPrintSpeed, which shrinks or widens the speed slider's range and may rewrite
 * slot 4.
 */
package com.zenvavia.gcubenfc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class ConfigActivity2Fragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener  {

/**
 * Kept so LoadConfiguration can look up the 58mm row labels after inflation.
 */
View rootView;

	SeekBar sbPrintSpeed = null, sbPrintLevel = null;
	TextView mprintspeed = null, mprintlevel = null;
	Spinner spBellType = null, spCodepage = null;
	CheckBox mPaperWidth80 = null, mPaperWidth5832 = null, mPaperWidth5830 = null;
	CheckBox mPartial = null, mFullcut = null;
	CheckBox cbEmulEpson = null, cbEmulStar = null;

	/**
	 * Replaced in onCreateView by resource strings; mStrPrintSpeed is what RestrictPrintSpeed
	 * shows whenever it does not pick a label itself.
	 */
	String mStrPrintSpeed = "200mm/s", mStrPrintLevel = "Level 2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


    	rootView = inflater.inflate(R.layout.fragment2_config, container, false);

    	sbPrintSpeed = (SeekBar)rootView.findViewById(R.id.seekBar_PrintSpeed);
    	sbPrintSpeed.setOnSeekBarChangeListener(this);
    	sbPrintLevel = (SeekBar)rootView.findViewById(R.id.seekBar_PrintLevel);
    	sbPrintLevel.setOnSeekBarChangeListener(this);
    	mprintspeed = (TextView)rootView.findViewById(R.id.textView2);
    	mprintlevel = (TextView)rootView.findViewById(R.id.textView4);
		mPaperWidth80 = (CheckBox)rootView.findViewById(R.id.rb_pw80);
		mPaperWidth80.setOnClickListener(this);
		mPaperWidth5832 = (CheckBox)rootView.findViewById(R.id.rb_pw5832);
		mPaperWidth5832.setOnClickListener(this);
		mPaperWidth5830 = (CheckBox)rootView.findViewById(R.id.rb_pw5830);
		mPaperWidth5830.setOnClickListener(this);

		mPartial = (CheckBox)rootView.findViewById(R.id.rb_cutter_on);
		mPartial.setOnClickListener(this);
		mFullcut = (CheckBox)rootView.findViewById(R.id.rb_cutter_off);
		mFullcut.setOnClickListener(this);

		cbEmulEpson = (CheckBox)rootView.findViewById(R.id.rb_emul_epson);
		cbEmulEpson.setOnClickListener(this);
		cbEmulStar = (CheckBox)rootView.findViewById(R.id.rb_emul_star);
		cbEmulStar.setOnClickListener(this);

		// The row labels share the checkbox handlers, so tapping the text beside a box runs the
		// same onClick case as tapping the box.
		rootView.findViewById(R.id.textviewconfig01A).setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig01B).setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig01C).setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig02A).setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig02B).setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig03A).setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig03B).setOnClickListener(this);

		// Resolved before LoadConfiguration because slider moves during loading may already
		// display these strings.
		mStrPrintSpeed = getString(R.string.text_speed_200);
		mStrPrintLevel = getString(R.string.text_level2);

		// Must run after the listeners are attached: setProgress during loading fires
		// onProgressChanged when the position changes, which writes slots 4 and 5 back and may
		// restrict the speed.
		LoadConfiguration();

    	return rootView;
	    }

	public void LoadConfiguration()
	{
		// Maximum speed in mm/s handed to RestrictPrintSpeed at the end: index 4 sets 100, levels
		// 2 and 3 cap it at 200, and 58mm paper overwrites it with 150.
		int iprintspeed = 250;

		int[] configParameter = ConfigActivity.GetConfig();

		// Slot 4 holds a slider index, not mm/s: 0 to 3 map to 150, 180, 200 and 250, and 4 means
		// 100mm/s. Out-of-range values leave the slider and mStrPrintSpeed untouched.
		if ((configParameter[4] >= 0) && (configParameter[4] <= 4))
		{
			sbPrintSpeed.setProgress(configParameter[4]);
			if (configParameter[4]== 0)
			{
				mStrPrintSpeed = getString(R.string.text_speed_150);
				iprintspeed = 250;

			}
			else if (configParameter[4] == 1) {
				mStrPrintSpeed = getString(R.string.text_speed_180);
				iprintspeed = 250;
			}
			else if (configParameter[4] == 2) {
				mStrPrintSpeed = getString(R.string.text_speed_200);
				iprintspeed = 250;
			}
			else if (configParameter[4] == 3) {
				mStrPrintSpeed = getString(R.string.text_speed_250);
				iprintspeed = 250;
			}
			else if (configParameter[4] == 4) {
				mStrPrintSpeed = getString(R.string.text_speed_100);
				iprintspeed = 100;
			}
		}

		// Print levels 3 and 4 limit the speed to 200mm/s
		if ((configParameter[5] >= 0) && (configParameter[5] < 4))
		{
			// If the position changes, onProgressChanged restricts the speed using the paper
			// checkboxes before slot 8 has been applied below; the final RestrictPrintSpeed call
			// corrects that.
			sbPrintLevel.setProgress(configParameter[5]);
			if (configParameter[5] == 0)
			{
				mStrPrintLevel = getString(R.string.text_level1);
			}
			else if (configParameter[5] == 1)
			{
				mStrPrintLevel = getString(R.string.text_level2);
			}
			else if (configParameter[5] == 2)
			{
				mStrPrintLevel = getString(R.string.text_level3);
				if (iprintspeed > 200)
					iprintspeed = 200;
			}
			else if (configParameter[5] == 3)
			{
				mStrPrintLevel = getString(R.string.text_level4);
				if (iprintspeed > 200)
					iprintspeed = 200;
			}
		}


		// Slot 7: 0 selects Epson, any other value Star.
		if (configParameter[7] == 0)
		{
			cbEmulEpson.setChecked(true);
			cbEmulStar.setChecked(false);
		}
		else
		{
			cbEmulEpson.setChecked(false);
			cbEmulStar.setChecked(true);
		}

		// 58mm paper widths limit the speed to 150mm/s
		if (configParameter[8] == 3)
		{
			// Slot 8 uses 3 for the 5830 box and 2 for the 5832 box; any other value falls to
			// 80mm, which onClick stores as 1. The 150 here replaces even a 100 set from index 4.
			iprintspeed = 150;
			mPaperWidth80.setChecked(false);
			mPaperWidth5832.setChecked(false);
			mPaperWidth5830.setChecked(true);
		}
		else  if (configParameter[8] == 2)
		{
			iprintspeed = 150;
			mPaperWidth80.setChecked(false);
			mPaperWidth5832.setChecked(true);
			mPaperWidth5830.setChecked(false);
		}
		else
		{
			mPaperWidth80.setChecked(true);
			mPaperWidth5832.setChecked(false);
			mPaperWidth5830.setChecked(false);
		}

		// Slot 17: 1 is full cut (rb_cutter_off), any other value partial (rb_cutter_on).
		if (configParameter[17] == 1)
		{
			mPartial.setChecked(false);
			mFullcut.setChecked(true);
		}
		else
		{
			mPartial.setChecked(true);
			mFullcut.setChecked(false);
		}

		// Slot 18 only relabels the two 58mm rows: 1 shows text_58mm_34col and text_58mm_32col, 2
		// shows text_58mm_32col and text_58mm_30col, and other values keep the layout's text.
		if (configParameter[18] == 1)
		{
			((TextView)rootView.findViewById(R.id.textviewconfig01B)).setText(getString(R.string.text_58mm_34col));
			((TextView)rootView.findViewById(R.id.textviewconfig01C)).setText(getString(R.string.text_58mm_32col));
		}
		else if (configParameter[18] == 2)
		{
			((TextView)rootView.findViewById(R.id.textviewconfig01B)).setText(getString(R.string.text_58mm_32col));
			((TextView)rootView.findViewById(R.id.textviewconfig01C)).setText(getString(R.string.text_58mm_30col));
		}

		// Applied last so the cap reflects speed, level and paper together. Example: slot 4 = 3,
		// slot 5 = 2, slot 8 = 1 gives 250, capped to 200 by the level, so RestrictPrintSpeed(200)
		// pulls the slider from 3 to 2, stores 2 in slot 4 and sets the max to 2.
		RestrictPrintSpeed(iprintspeed);

		// The speed label was already written by RestrictPrintSpeed; the level label is set here
		// from the string chosen above.
		mprintlevel.setText(mStrPrintLevel);
	}

	/**
	 * Sets the speed label and slot 4 for indexes 0 to 3 without moving the slider or checking any
	 * cap; index 3 reaches the 250 label through the final else, and index 4 (100mm/s) is
	 * rejected.
	 */
	public void ChangePrintSpeed(int index)
	{
		if ((index < 4) && (index >=0))
		{

			if (index == 0) mprintspeed.setText(getString(R.string.text_speed_150));
				else
					if (index == 1) mprintspeed.setText(getString(R.string.text_speed_180));
				else
					if (index == 2) mprintspeed.setText(getString(R.string.text_speed_200));
					else
						mprintspeed.setText(getString(R.string.text_speed_250));

			ConfigActivity.SetConfig(4, index);
		}

	}

	/**
	 * true pins the slider at index 0 (150mm/s), stores 0 and disables it; false only re-enables
	 * it, leaving its max and position as they were.
	 */
	public void FixPrintSpeed(boolean bfixed)
	{

				if (bfixed)
				{
					sbPrintSpeed.setProgress(0);
					mStrPrintSpeed = getString(R.string.text_speed_150);
					mprintspeed.setText(mStrPrintSpeed);
					ConfigActivity.SetConfig(4, 0);
					sbPrintSpeed.setEnabled(false);
				}
				else
				{
					sbPrintSpeed.setEnabled(true);
				}
	}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


    	// Speed slider: positions 0 to 3 pick the label; any other position keeps the previous
    	// label but is still stored in slot 4.
    	if (seekBar.equals(sbPrintSpeed))
    	{
			if (progress == 0) mStrPrintSpeed = getString(R.string.text_speed_150);
			else
				if (progress == 1) mStrPrintSpeed = getString(R.string.text_speed_180);
			else
				if (progress == 2) mStrPrintSpeed = getString(R.string.text_speed_200);
			else
				if (progress == 3) mStrPrintSpeed = getString(R.string.text_speed_250);

    		mprintspeed.setText(mStrPrintSpeed);
			ConfigActivity.SetConfig(4, progress);
    	}
    	else if (seekBar.equals(sbPrintLevel))
    	{
			// Levels 0 and 1 allow 250mm/s and levels 2 and 3 cap at 200. Any other progress keeps
			// 250. 58mm paper keeps its 150 cap whatever the level.
			int speed_level = 250;
    		if (progress == 0)
			{
				mprintlevel.setText(getString(R.string.text_level1));
			}
			else
				if (progress == 1)
				{
					speed_level = 250;
					mprintlevel.setText(getString(R.string.text_level2));
				}
			else
				if (progress == 2)
				{
					speed_level = 200;
					mprintlevel.setText(getString(R.string.text_level3));
				}
				else
					if (progress == 3)
					{
						speed_level = 200;
						mprintlevel.setText(getString(R.string.text_level4));
					}

			if (mPaperWidth5832.isChecked() || mPaperWidth5830.isChecked())
				speed_level = 150;
			RestrictPrintSpeed(speed_level);

				// Slot 5 is written after the restriction, so by now RestrictPrintSpeed may
				// already have clamped slot 4.
				ConfigActivity.SetConfig(5, progress);
    	}


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


	/**
	 * Each checkbox group works as a radio group: every case sets all boxes of its group
	 * explicitly, so a click on an already checked box, which CheckBox first toggles off itself,
	 * leaves it checked.
	 */
	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{

			case R.id.rb_pw80:
			case R.id.textviewconfig01A:

				mPaperWidth80.setChecked(true);
				mPaperWidth5832.setChecked(false);
				mPaperWidth5830.setChecked(false);

				ConfigActivity.SetConfig(8, 1);

				// 80mm lifts the paper cap to 250 without moving the slider, so after a 58mm lock
				// the position stays 0 and the label keeps the 150 text until the user moves it.
				RestrictPrintSpeed(250);

				break;

			case R.id.rb_pw5832:
				case R.id.textviewconfig01B:

				mPaperWidth80.setChecked(false);
				mPaperWidth5832.setChecked(true);
				mPaperWidth5830.setChecked(false);

				// 2 for 5832 and 3 for 5830 are the codes LoadConfiguration reads back from slot
				// 8; both widths lock the speed at index 0.
				ConfigActivity.SetConfig(8, 2);

				RestrictPrintSpeed(150);
				break;
			case R.id.rb_pw5830:
				case R.id.textviewconfig01C:
					mPaperWidth80.setChecked(false);
					mPaperWidth5832.setChecked(false);
					mPaperWidth5830.setChecked(true);

					ConfigActivity.SetConfig(8, 3);

					RestrictPrintSpeed(150);
					break;
			case R.id.rb_cutter_off:
				case R.id.textviewconfig02B:
				mPartial.setChecked(false);
				mFullcut.setChecked(true);

				// Full cut is the rb_cutter_off box and stores 1; partial is rb_cutter_on and
				// stores 0, matching LoadConfiguration's slot 17 test.
				ConfigActivity.SetConfig(17, 1);
				break;
			case R.id.rb_cutter_on:
				case R.id.textviewconfig02A:
				mPartial.setChecked(true);
				mFullcut.setChecked(false);
				ConfigActivity.SetConfig(17, 0);
				break;
			case R.id.rb_emul_epson:
				case R.id.textviewconfig03A:
				cbEmulEpson.setChecked(true);
				cbEmulStar.setChecked(false);
				ConfigActivity.SetConfig(7, 0);
				break;
			case R.id.rb_emul_star:
				case R.id.textviewconfig03B:
				cbEmulEpson.setChecked(false);
				cbEmulStar.setChecked(true);
				ConfigActivity.SetConfig(7, 1);

				break;
			default:
				break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// Limits the print speed slider to the given maximum speed in mm/s
	public void RestrictPrintSpeed(int ispeed)
	{
		// Caps of 100 and 150 lock the slider at position 0 and disable it. The 150 branch stores
		// 0 in slot 4. The 100 branch stores index 4 again after the reset to 0 has stored 0.
		if (ispeed == 100)
		{
			sbPrintSpeed.setProgress(0);
			sbPrintSpeed.setMax(0);
			ConfigActivity.SetConfig(4, 4);
			mStrPrintSpeed = getString(R.string.text_speed_100);
			if (sbPrintSpeed.isEnabled())
				sbPrintSpeed.setEnabled(false);

			mprintspeed.setText(mStrPrintSpeed);

			return;
		}
		else if (ispeed == 150)
		{
			sbPrintSpeed.setProgress(0);
			sbPrintSpeed.setMax(0);
			mStrPrintSpeed = getString(R.string.text_speed_150);
			ConfigActivity.SetConfig(4, 0);
			if (sbPrintSpeed.isEnabled())
				sbPrintSpeed.setEnabled(false);

			mprintspeed.setText(mStrPrintSpeed);
			return;
		}
		else
		{
			if (!sbPrintSpeed.isEnabled())
				sbPrintSpeed.setEnabled(true);
		}

		// Reached for every cap other than 100 and 150: when ConfigActivity.CofigurationParam[0]
		// is below 3, the slider just enabled above is locked at 150 exactly as in the 150 branch.
		if (ConfigActivity.CofigurationParam[0] < 3)
		{
			sbPrintSpeed.setProgress(0);
			sbPrintSpeed.setMax(0);
			mStrPrintSpeed = getString(R.string.text_speed_150);
			ConfigActivity.SetConfig(4, 0);
			if (sbPrintSpeed.isEnabled())
				sbPrintSpeed.setEnabled(false);

			mprintspeed.setText(mStrPrintSpeed);
			return;
		}
		else if (ispeed == 200)
		{
			// Under a 200 cap only index 3 (250) is out of range; it is pulled to 2, which also
			// fires onProgressChanged, and the max is cut to 2 afterwards so positions 0 to 2 stay
			// selectable.
			if (sbPrintSpeed.getProgress() > 2)
			{
				mStrPrintSpeed = getString(R.string.text_speed_200);
				sbPrintSpeed.setProgress(2);
				ConfigActivity.SetConfig(4, 2);
			}

			mprintspeed.setText(mStrPrintSpeed);

			sbPrintSpeed.setMax(2);
			return;
		}

		// Any other cap, 250 included, reopens all four positions; the position itself is not
		// moved.
		if (sbPrintSpeed.getMax() < 3)
		{
			sbPrintSpeed.setMax(3);
		}

		// The 250 label is chosen only when the cap is 250 and the slider already sits at 3;
		// otherwise the label keeps mStrPrintSpeed.
		if ((ispeed == 250) && (sbPrintSpeed.getProgress() == 3))
		{
			mStrPrintSpeed = getString(R.string.text_speed_250);
		}

		mprintspeed.setText(mStrPrintSpeed);

	}

 }
