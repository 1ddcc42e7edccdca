/*
 * Edits a second group of printer settings in ConfigActivity's shared int array: slot 9 (interface
 * or memory), slot 11 (self or hex test), slot 12 (bell off, bell on or buzzer), slot 13 (bell
 * count) and slots 14 and 15 (bell type and codepage spinners). onCreateView makes this fragment
 * the listener for each checkbox, its row label, the slider and both spinners, fills the spinners
 * from string arrays, then calls LoadConfiguration to copy the slots into the widgets. Every later
 * change writes its slot straight back through ConfigActivity.SetConfig.
 */
package com.zenvavia.gcubenfc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class ConfigActivity3Fragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener  {

View rootView;
	
	CheckBox mdninterface = null,mdnmemory = null;
	CheckBox mtestself = null, mtesthex = null;
	CheckBox mbelloff = null, mbellon = null, mbuzzer = null;
	SeekBar sbBellCount = null;
	TextView mBellCount = null;
	String StrBellCount = "1";
	Spinner spBellType = null, spCodepage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 
    	
    	rootView = inflater.inflate(R.layout.fragment3_config, container, false);
    	
    	mdninterface = (CheckBox)rootView.findViewById(R.id.rb_dn_interface);
		mdninterface.setOnClickListener(this);

		// Each row label shares its checkbox's handler, so tapping the text runs the same onClick
		// case as tapping the box.
		rootView.findViewById(R.id.textviewconfig01A).setOnClickListener(this);

		mdnmemory = (CheckBox)rootView.findViewById(R.id.rb_dn_memory);
		mdnmemory.setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig01B).setOnClickListener(this);

		mtestself = (CheckBox)rootView.findViewById(R.id.rb_test_self);
		mtestself.setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig02A).setOnClickListener(this);

		mtesthex = (CheckBox)rootView.findViewById(R.id.rb_test_hex);
		mtesthex.setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig02B).setOnClickListener(this);

		mbelloff= (CheckBox)rootView.findViewById(R.id.rb_bell_off);
		mbelloff.setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig03A).setOnClickListener(this);

		mbellon= (CheckBox)rootView.findViewById(R.id.rb_bell_on);
		mbellon.setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig03B).setOnClickListener(this);

		mbuzzer= (CheckBox)rootView.findViewById(R.id.rb_buzzer);
		mbuzzer.setOnClickListener(this);
		rootView.findViewById(R.id.textviewconfig03C).setOnClickListener(this);

		sbBellCount = (SeekBar)rootView.findViewById(R.id.seekBar_bellcount);
		sbBellCount.setOnSeekBarChangeListener(this);
		mBellCount = (TextView)rootView.findViewById(R.id.textView5);

		spBellType = (Spinner)rootView.findViewById(R.id.spinner_belltype);
		// Spinner positions index R.array.confBellType and R.array.confCodepage, so slots 14 and
		// 15 hold positions into these arrays.
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), R.layout.custom_simple_dropdown, rootView.getResources().getStringArray(R.array.confBellType));
		spBellType.setAdapter(adapter1);
		spBellType.setOnItemSelectedListener(this);

		spCodepage = (Spinner)rootView.findViewById(R.id.spinner_codepage);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.custom_simple_dropdown, rootView.getResources().getStringArray(R.array.confCodepage));
		spCodepage.setAdapter(adapter2);
		spCodepage.setOnItemSelectedListener(this);

		// Runs after the listeners are attached, so setProgress and setSelection during loading
		// can report back through onProgressChanged and onItemSelected, writing the loaded values
		// into slots 13 to 15 again.
		LoadConfiguration();

    	return rootView;
	    }

	public void LoadConfiguration()
	{
		int[] configParameter = ConfigActivity.GetConfig();

		// Slot 9: 4 means memory, any other value interface; onClick stores 0 for interface.
		if (configParameter[9] == 4)
		{
			mdninterface.setChecked(false);
			mdnmemory.setChecked(true);
		}

		else
		{
			mdninterface.setChecked(true);
			mdnmemory.setChecked(false);
		}

		// Slot 11: 1 is hex test, any other value self test.
		if (configParameter[11] == 1)
		{
			mtestself.setChecked(false);
			mtesthex.setChecked(true);
		}
		else
		{
			mtestself.setChecked(true);
			mtesthex.setChecked(false);
		}

		// Slot 12: 2 is buzzer, 1 bell on, any other value bell off.
		if (configParameter[12] == 2)
		{
			mbelloff.setChecked(false);
			mbellon.setChecked(false);
			mbuzzer.setChecked(true);
		}
		else
			if (configParameter[12] == 1)
			{
				mbelloff.setChecked(false);
				mbellon.setChecked(true);
				mbuzzer.setChecked(false);
			}
		else
		{
			mbelloff.setChecked(true);
			mbellon.setChecked(false);
			mbuzzer.setChecked(false);
		}

		// Values outside 0 to 4 leave the slider where it is. The count label is only rewritten by
		// onProgressChanged, which fires only when the position actually changes, so loading 0
		// onto a slider already at 0 keeps the layout's text.
		if ((configParameter[13] >= 0)&&(configParameter[13] < 5))
		{
			sbBellCount.setProgress(configParameter[13]);
		}

		// Slots 14 and 15 are used directly as spinner positions into the arrays set in
		// onCreateView.
		spBellType.setSelection(configParameter[14]);
		spCodepage.setSelection(configParameter[15]);

	}
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	
    	// Only the bell count slider registers this listener, so no seekBar check is made;
    	// position 2, for example, stores 2 and shows 3.
    	ConfigActivity.SetConfig(13, progress);
    	// The bell count shown is one more than the slider position
    	StrBellCount = String.valueOf(progress + 1);
    	mBellCount.setText(StrBellCount);
 
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


	/**
	 * Each group works as a radio group: every case sets all boxes in its group explicitly, so
	 * clicking an already checked box, which CheckBox first toggles off, leaves it checked.
	 */
	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{

			case R.id.rb_dn_interface:
			case R.id.textviewconfig01A:
				mdninterface.setChecked(true);
				mdnmemory.setChecked(false);
				ConfigActivity.SetConfig(9, 0);
				break;
			case R.id.rb_dn_memory:
			case R.id.textviewconfig01B:
				mdninterface.setChecked(false);
				mdnmemory.setChecked(true);
				ConfigActivity.SetConfig(9, 4);
				break;
			case R.id.rb_test_self:
			case R.id.textviewconfig02A:
				mtestself.setChecked(true);
				mtesthex.setChecked(false);
				ConfigActivity.SetConfig(11, 0);
				break;
			case R.id.rb_test_hex:
			case R.id.textviewconfig02B:
				mtestself.setChecked(false);
				mtesthex.setChecked(true);
				ConfigActivity.SetConfig(11, 1);
				break;
			case R.id.rb_bell_off:
			case R.id.textviewconfig03A:
				mbelloff.setChecked(true);
				mbellon.setChecked(false);
				mbuzzer.setChecked(false);
				ConfigActivity.SetConfig(12, 0);
				break;
			case R.id.rb_bell_on:
			case R.id.textviewconfig03B:
				mbelloff.setChecked(false);
				mbellon.setChecked(true);
				mbuzzer.setChecked(false);
				ConfigActivity.SetConfig(12, 1);
				break;
			case R.id.rb_buzzer:
			case R.id.textviewconfig03C:
				mbelloff.setChecked(false);
				mbellon.setChecked(false);
				mbuzzer.setChecked(true);
				ConfigActivity.SetConfig(12, 2);
				break;
			default:
				break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		 // Dispatches on the spinner's id: bell type writes slot 14, codepage slot 15, each
		 // storing the selected position as the value.
		 switch (parent.getId())
	        {
	        case R.id.spinner_belltype:
	        	ConfigActivity.SetConfig(14, position);
	        	break;
			case R.id.spinner_codepage:
				ConfigActivity.SetConfig(15, position);
				break;
	        default:
	        	break;
	        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

 }
