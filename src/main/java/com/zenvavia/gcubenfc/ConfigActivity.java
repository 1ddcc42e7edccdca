/*
 * Lets the user set a shared group of 19 integer settings, switch between three page fragments,
 * save and load the settings in five named preference slots, and write them to an NFC tag. Tapping
 * the main image or the message arms the activity. The next tag that arrives through onNewIntent
 * is read, its password area is checked or changed according to lock_operation_mode, and the
 * settings encoded by GetConfigParameter are written back. The static CofigurationParam array is
 * the only copy that every path reads and writes, so a load, a page change and a tag write all see
 * the same values. The key chosen in the lock dialog is saved to preferences and held in
 * _stored_key for the next exchange.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own click listener for every view it wires. It is also the Runnable posted after a
 * tag exchange to put the prompt text back.
 */
public class ConfigActivity extends BaseActivity implements View.OnClickListener, Runnable{

	/**
	 * When the stored key equals this constant, unlock mode clears the tag's password area without
	 * comparing it to the password read from the tag.
	 */
	private static final String _master_key = "AmaEtFacQuodVis";

	ImageButton mConfiLoad, mConfigSave;
	TextView tConfiLoad, tConfigSave;

	static final int emulation_epson = 0;
	static final int emulation_star = 1;

	static final int usb_virtual_com = 0;
	static final int usb_printer_class = 1;
	
	/**
	 * Page indices accepted by fragmentReplace and getFragment; any other value gives a null
	 * fragment.
	 */
	public static final int FRAGMENT_ONE 		= 0;
	public static final int FRAGMENT_TWO 		= 1;
	public static final int FRAGMENT_THREE 	= 2;
	/**
	 * Index of the page last passed to fragmentReplace, reused after a load so the same page is
	 * rebuilt.
	 */
	int mCurrentFragmentIndex;

	/**
	 * Nineteen settings shared by every instance through this static array. Index 18 starts at 0
	 * here, while resetConfig leaves it unchanged and GetSavedSettings falls back to 1 for it.
	 * GetConfigParameter turns each index into a two-byte code.
	 */
	public static int [] CofigurationParam = new int[] { 
		7,
		8,
		1,
		0,
		3,
		1,
		1,
		0,
		1,
		0,
		0,
		0,
		0,
		1,
		0,
		0,
		0,
		0,
		0,
	};	
	
	ImageView nfcWavesImg;

	AnimationDrawable nfcWavesAnim;
        
   ImageView mMenuLock = null;

	TextView mMessage;



	// restores the first 18 parameters; the last one keeps its value
	public static void resetConfig()
	{
		int [] Defaults = new int[] { 
				7,
				8,
				1,
				0,
				3,
				1,
				1,
				0,
				1,
				0,
				0,
				0,
				0,
				1,
				0,
				0,
				0,
				0,
		};			
		// Copies Defaults.length entries, so changing the size of Defaults changes how many
		// leading settings are reset.
		System.arraycopy(Defaults, 0, CofigurationParam, 0, Defaults.length);		
	}

	public static int[] GetConfig()
	{
		// Returns a copy, so a caller that changes the returned array does not alter the shared
		// settings; writes must go through SetConfig.
		return CofigurationParam.clone();
	}

	public static void SetConfig(int position, int value)
	{
		// Positions outside 0..18 are ignored silently. The value itself is not range-checked
		// here, and GetConfigParameter drops values it has no case for.
		if(position >=0 && position <= 18)
			CofigurationParam[position] = value;
	}	

	LinearLayout mMenuLayout = null;

	RadioButton mSelect1 = null;
	RadioButton mSelect2 = null;
	RadioButton mSelect3 = null;

	DrawerLayout mDrawerLayout = null;

	/**
	 * True while armed, when the waves animation should run; onResume and onPause use it to
	 * restart or stop the animation.
	 */
	boolean bAnimationEnable = false;
	/**
	 * True while a tag exchange is wanted. onNewIntent ignores tags while it is false and clears
	 * it once an exchange reaches one of the handled results.
	 */
	boolean bNfcOperation = false;

	/**
	 * Preference file names for the five save slots; a slot position from the dialogs indexes this
	 * array directly.
	 */
	public String [] Gcube_Pref = new String [] 
			{
		"Gcube_Pref0",
		"Gcube_Pref1",
		"Gcube_Pref2",
		"Gcube_Pref3",
		"Gcube_Pref4"
			}; 

	/**
	 * Lock key loaded from preferences in onCreate (empty when none was stored) and replaced by
	 * StoreCurrentKey. The tag password is compared against it, or written from it.
	 */
	private String _stored_key;

	private String _current_key;                                                

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);


		//NFC get tag intent
		Prepare_Nfc_Intent();

		//Set Listener
		setMenuListener();

		mMenuLock = (ImageView)findViewById(R.id.imageView_lock);
		mMenuLock.setOnClickListener(this);

		// The main image is both the arm/disarm toggle and the view that shows the waves
		// animation.
		nfcWavesImg = (ImageView) findViewById(R.id.imageView_main);
		nfcWavesImg.setOnClickListener(this);

		mMenuLayout = (LinearLayout)findViewById(R.id.sidemenu01);
		mDrawerLayout =  (DrawerLayout)findViewById(R.id.DrawerLayout01);

		mSelect1 = (RadioButton)findViewById(R.id.ib_select01);
		mSelect1.setOnClickListener(this);
		mSelect2 = (RadioButton)findViewById(R.id.ib_select02);
		mSelect2.setOnClickListener(this);
		mSelect3 = (RadioButton)findViewById(R.id.ib_select03);
		mSelect3.setOnClickListener(this);


		// The message text is clickable too and behaves the same as the main image.
		mMessage = (TextView)findViewById(R.id.textViewMessage);
		mMessage.setText(getResources().getString(R.string.Text_ifcompletedconfiguration));
		mMessage.setOnClickListener(this);

		// Every creation starts on the first page; fragmentReplace stores the index again.
		mCurrentFragmentIndex = FRAGMENT_ONE;
		fragmentReplace(mCurrentFragmentIndex);

		mConfigSave = (ImageButton)findViewById(R.id.ib_configsave);
		mConfigSave.setOnClickListener(this);
		mConfiLoad =(ImageButton)findViewById(R.id.ib_configload);
		mConfiLoad.setOnClickListener(this);
			

		tConfigSave = (TextView)findViewById(R.id.tv_configsave);
		tConfiLoad =(TextView)findViewById(R.id.tv_configload);
		tConfigSave.setOnClickListener(this);
		tConfiLoad.setOnClickListener(this);
		
		// Loaded last so that _stored_key is ready before any tag or lock dialog is handled.
		GetStoredKey();
	}

	/**
	 * Replaces whatever fills the container with a fresh fragment, so choosing the current page
	 * again still builds a new one. The index must be 0..2, or getFragment returns null.
	 */
	public void fragmentReplace(int index) {

		Fragment newFragment = getFragment(index);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.RelativeLayout02, newFragment);
		transaction.commit();

		mCurrentFragmentIndex = index;
	}

	/**
	 * Creates a new fragment on each call; positions other than the three page indices return
	 * null.
	 */
	private Fragment getFragment(int position){

		Fragment fragment = null;

		switch(position){
		case FRAGMENT_ONE:
			fragment = new ConfigActivityFragment();
			break;
		case FRAGMENT_TWO:
			fragment = new ConfigActivity2Fragment();
			break;
		case FRAGMENT_THREE:
			fragment = new ConfigActivity3Fragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	/**
	 * Hides the save and load controls while waiting for a tag. It must run before animationstop,
	 * which stops the drawable fetched here.
	 */
	void animationstart()
	{
		nfcWavesImg.setImageResource(R.drawable.nfc_waves_anim);
		nfcWavesAnim = (AnimationDrawable) nfcWavesImg.getDrawable();
		nfcWavesAnim.start();

		mConfigSave.setVisibility(View.INVISIBLE);
		mConfiLoad.setVisibility(View.INVISIBLE);
		tConfigSave.setVisibility(View.INVISIBLE);
		tConfiLoad.setVisibility(View.INVISIBLE);
	}


	/**
	 * Stops the drawable set by animationstart, then restores the static icon and the four save
	 * and load controls.
	 */
	void animationstop()
	{
		nfcWavesAnim.stop();
		nfcWavesImg.setImageResource(R.drawable.nfc_big_icon);

		mConfigSave.setVisibility(View.VISIBLE);
		mConfiLoad.setVisibility(View.VISIBLE);
		tConfigSave.setVisibility(View.VISIBLE);
		tConfiLoad.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the animation on return to the foreground if still armed; pause and resume
		// never change bAnimationEnable itself.
		if (bAnimationEnable==true)
			animationstart();

	}

	@Override
	protected void onPause() {
		super.onPause();


		if (bAnimationEnable==true)
			animationstop();
	}



	/**
	 * Posted 3000 ms after a tag exchange result to put back the idle prompt.
	 */
	@Override
	public void run() {
		mMessage.setText(getResources().getString(R.string.Text_ifcompletedconfiguration));

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The tag field is updated even when not armed; only the exchange is gated by
		// bNfcOperation.
		mtag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if(bNfcOperation==true)
		{
			/* Payload read and write, retried up to two more times */
			int iret = 0;
			
			// Only negative results are retried; codes 1, 2, 3 and 4 are final on the first
			// attempt.
			iret = NfcExchageFunction();
	
			if(iret < 0){
				iret = NfcExchageFunction();
			}
	
			if(iret < 0){
				iret = NfcExchageFunction();
			}
			/* end */

			if(iret == 0){
				// Success disarms, shows the move-away message and schedules run() to restore the
				// prompt after 3000 ms.
				bNfcOperation = false;
				mMessage.setText(getResources().getString(R.string.Text_recedingfromtag));
				Handler mHandler = new Handler();
				mHandler.postDelayed(this, 3000);
				animationstop();
				bAnimationEnable = false;
			}
			else if(iret == 3)
			{
				// Code 3: in check mode, the tag holds a password that differs from the stored
				// key.
				bNfcOperation = false;
				mMessage.setText(getString(R.string.text_settings_locked));
				Handler mHandler = new Handler();
				mHandler.postDelayed(this, 3000);
				animationstop();
				bAnimationEnable = false;						
			}
			else if(iret == 2)
			{
				// Code 2: a new lock was requested but the tag already holds a password.
				bNfcOperation = false;
				mMessage.setText(getString(R.string.text_tag_locked));

				Handler mHandler = new Handler();
				mHandler.postDelayed(this, 3000);
				animationstop();
				bAnimationEnable = false;	
			}
			else if(iret == 1)
			{
				// Code 1: unlock mode with a key that matches neither the tag's password nor the
				// master key.
				bNfcOperation = false;
				mMessage.setText(getString(R.string.text_unable_unlock));

				Handler mHandler = new Handler();
				mHandler.postDelayed(this, 3000);
				animationstop();
				bAnimationEnable = false;							
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Routes every listened view by id; each image-and-text pair for save or load opens the
		// same dialog.
		switch (v.getId()) {
		case R.id.ib_select01:
			fragmentReplace(FRAGMENT_ONE);
			break;
		case R.id.ib_select02:
			fragmentReplace(FRAGMENT_TWO);
			break;
		case R.id.ib_select03:
			fragmentReplace(FRAGMENT_THREE);
			break;
		case R.id.ib_configsave:
		case R.id.tv_configsave:
			SaveConfigDialog();
			break;

		case R.id.ib_configload:
		case R.id.tv_configload:
			LoadConfigDialog();
			break;

		case R.id.imageView_lock:


			GcubeLock mPasswordDialog = new GcubeLock(
					this, 
					getString(R.string.text_lock_config));

				// When a key is stored, it is passed to the dialog as its message.
				if(_stored_key != null)
					mPasswordDialog.setMessage(_stored_key);


			mPasswordDialog.setPositiveButton(getResources().getString(R.string.text_setup) , new GcubeLock.OnBtnClickListener() 
			{
				@Override
				public void onClick(int selected_tab_position, String etText) {

					// Tab 0 checks, tab 1 sets a new lock and tab 2 unlocks. Each stores the
					// entered text as the key at once, but the tag is only touched on the next
					// armed exchange.
					switch(selected_tab_position)
					{
					case 0:
						StoreCurrentKey(etText);
						lock_operation_mode = 0;
						break;
					case 1: //new lock
						StoreCurrentKey(etText);
						lock_operation_mode = 1;
						break;
					case 2:	//Unlock
						StoreCurrentKey(etText);
						lock_operation_mode = 2;
						break;						
					}
					showToast(getString(R.string.text_tag_to_apply));
				}
			});

			mPasswordDialog.show();

			break;
		case R.id.imageView_main:
		case R.id.textViewMessage:
			// Each tap toggles arming. Disarming also resets the prompt, while arming keeps
			// whatever lock_operation_mode the lock dialog set.
			if (bAnimationEnable==true) 
			{
				animationstop();
				bAnimationEnable = false;
				bNfcOperation = false;
				mMessage.setText(getResources().getString(R.string.Text_ifcompletedconfiguration));
			}
			else 
			{
				animationstart();
				bAnimationEnable=true;
				bNfcOperation = true;				
				mMessage.setText(getResources().getString(R.string.Text_TaggingToGiantPro));

			}
			break;

		default:
			break;
		}

	}

	void LoadConfigDialog()
	{

		// Each slot shows its saved name, or the default name when the slot is empty; delete
		// compares against that default.
		String[] str_itemlist = new String[5]	; 

		str_itemlist[0] = getSharedPreferences(Gcube_Pref[0], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));

		str_itemlist[1] = getSharedPreferences(Gcube_Pref[1], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));

		str_itemlist[2] = getSharedPreferences(Gcube_Pref[2], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));

		str_itemlist[3] = getSharedPreferences(Gcube_Pref[3], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));	

		str_itemlist[4] = getSharedPreferences(Gcube_Pref[4], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));							

		GcubeSelect mLoadDialog 
		= new GcubeSelect(this, getResources().getString(R.string.Text_LoadSavedConfig), true);

		mLoadDialog.setStringArray(this, str_itemlist);

		mLoadDialog.setPositiveButton(getResources().getString(R.string.Text_Load) , 
				new GcubeSelect.OnBtnClickListener() {
			@Override
			public void onClick(int position, String title) 
			{
				// Loading an empty slot still runs and fills every setting with GetSavedSettings'
				// fallbacks; the default-name check only chooses which toast is shown.
				GetSavedSettings(position);			

				if(str_itemlist[position].equals(getString(R.string.text_preferences_configname_default))){
					Toast toast = Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.Text_DefaultConfig), 
							Toast.LENGTH_LONG);
					toast.show();
				}
				else{
					Toast toast = Toast.makeText(
							getApplicationContext(), 
							getResources().getString(R.string.Text_SavedConfigloaded), 
							Toast.LENGTH_LONG);
					toast.show();
				}

				// Rebuilds the current page fragment after the shared settings change.
				fragmentReplace(mCurrentFragmentIndex);
			}
		});

		mLoadDialog.setNeutraleButton(getResources().getString(R.string.Text_delete) , 
				new GcubeSelect.OnBtnClickListener() {
			@Override
			public void onClick(int position, String text) {
				// Clearing an empty slot does nothing harmful; the toast is skipped when the slot
				// had no saved name.
				RemoveCurrentSettings(position);

				if(str_itemlist[position].equals(getString(R.string.text_preferences_configname_default)))
				{}
				else{
					Toast toast = Toast.makeText(
							getApplicationContext(), 
							getResources().getString(R.string.Text_SelectedConfigRemoved), 
							Toast.LENGTH_LONG);
					toast.show();
				}						
			}
		});

		mLoadDialog.show();
	}

	void SaveConfigDialog()
	{

		String[] str_itemlist = new String[5]	; 

		str_itemlist[0] = getSharedPreferences(Gcube_Pref[0], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));

		str_itemlist[1] = getSharedPreferences(Gcube_Pref[1], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));

		str_itemlist[2] = getSharedPreferences(Gcube_Pref[2], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));

		str_itemlist[3] = getSharedPreferences(Gcube_Pref[3], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));	

		str_itemlist[4] = getSharedPreferences(Gcube_Pref[4], Activity.MODE_PRIVATE)
				.getString(getString(R.string.text_preferences_param_configname), 
						getString(R.string.text_preferences_configname_default));							

		GcubeSelect mSaveDialog 
		= new GcubeSelect(this, getResources().getString(R.string.Text_SaveCurrentConfig), false);

		mSaveDialog.setStringArray(this, str_itemlist);

		mSaveDialog.setPositiveButton(getResources().getString(R.string.Text_Save), 
				new GcubeSelect.OnBtnClickListener() {
			@Override
			public void onClick(int slected_tab_position, String etText) 
			{
				// The dialog's position and text go straight to SaveCurrentSettings, which also
				// handles a null title.
				SaveCurrentSettings(slected_tab_position,etText);

				Toast toast = Toast.makeText(
						getApplicationContext(), 
						getResources().getString(R.string.Text_CurrentConfigSaved), 
						Toast.LENGTH_LONG);
				toast.show();	
			}
		});

		mSaveDialog.show();
	}
	
	/**
	 * Exchange mode set from the lock dialog: 0 checks the tag password, 1 writes a new one, 2
	 * removes it. It returns to 0 after a successful write and after the code 1 and 2 failures.
	 */
	private int lock_operation_mode = 0;

	/**
	 * Builds the ASCII command written to the tag. Each setting adds a letter and a digit, in the
	 * order 16, 17, 0 to 15, then 18, and a value with no case adds nothing. With the initial
	 * array the result is the 36 bytes V0Z0B0R8F1A0S1P2U1E0W1D0O0T0K0M2L0 followed by C and the
	 * table's first entry; index 18 is 0, so no Q pair is added. At most 19 pairs fit, well within
	 * the 64-byte buffer.
	 */
	public byte [] GetConfigParameter()
	{
		int i = 0;
		byte [] tcData = new byte [64];
		byte [] result;

		switch (CofigurationParam[16])
		{
		case 0:
			tcData[i++] = 'V';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'V';
			tcData[i++] = '1';						
			break;			
		}

		//Staple
		switch (CofigurationParam[17])
		{
		case 0:
			tcData[i++] = 'Z';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'Z';
			tcData[i++] = '1';			
			break;			
		}

		//Invertion
		switch (7 - CofigurationParam[0])
		{
		case 0:
			tcData[i++] = 'B';
			tcData[i++] = '0';
			break;
		case 1:				
			tcData[i++] = 'B';
			tcData[i++] = '1';
			break;
		case 2:
			tcData[i++] = 'B';
			tcData[i++] = '2';
			break;
		case 3:
			tcData[i++] = 'B';
			tcData[i++] = '3';
			break;		

		case 4:				
			tcData[i++] = 'B';
			tcData[i++] = '4';
			break;
		case 5:
			tcData[i++] = 'B';
			tcData[i++] = '5';
			break;
		case 6:
			tcData[i++] = 'B';
			tcData[i++] = '6';
			break;
		case 7:				
			tcData[i++] = 'B';
			tcData[i++] = '7';
			break;		
		}

		//feed after cutting
		switch (CofigurationParam[1])
		{
		case 7:
			tcData[i++] = 'R';
			tcData[i++] = '7';					
			break;
		case 8:				
			tcData[i++] = 'R';
			tcData[i++] = '8';			
			break;			
		}

		//position intervel		
		switch (CofigurationParam[2])
		{
		case 0:
			tcData[i++] = 'F';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'F';
			tcData[i++] = '1';			
			break;
		case 2:		
			tcData[i++] = 'F';
			tcData[i++] = '2';			
			break;			
		}

		//Auto staple
		switch (CofigurationParam[3])
		{
		case 0:
			tcData[i++] = 'A';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'A';
			tcData[i++] = '1';			
			break;
		case 2:				
			tcData[i++] = 'A';
			tcData[i++] = '2';			
			break;			
		}

		//spinning
		switch (CofigurationParam[4])
		{
		// The digit runs backward: setting 0 sends S4 and setting 3 sends S1.
		case 0:
			tcData[i++] = 'S';
			tcData[i++] = '4';					
			break;
		case 1:				
			tcData[i++] = 'S';
			tcData[i++] = '3';			
			break;
		case 2:				
			tcData[i++] = 'S';
			tcData[i++] = '2';			
			break;		
		case 3:				
			tcData[i++] = 'S';
			tcData[i++] = '1';			
			break;			
		}

		//pin position 
		switch (CofigurationParam[5])
		{
		// The digit is the setting plus one, so 0 sends P1.
		case 0:
			tcData[i++] = 'P';
			tcData[i++] = '1';					
			break;
		case 1:				
			tcData[i++] = 'P';
			tcData[i++] = '2';			
			break;
		case 2:				
			tcData[i++] = 'P';
			tcData[i++] = '3';			
			break;		
		case 3:				
			tcData[i++] = 'P';
			tcData[i++] = '4';			
			break;			
		}

		//pin 
		switch (CofigurationParam[6])
		{
		case 0:
			tcData[i++] = 'U';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'U';
			tcData[i++] = '1';			
			break;
		}

		//spindle down
		switch (CofigurationParam[7])
		{
		case 0:
			tcData[i++] = 'E';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'E';
			tcData[i++] = '1';			
			break;
		}

		//Cutting control
		switch (CofigurationParam[8])
		{
		// Only 1 to 3 are accepted; a 0 adds no W pair.
		case 1:
			tcData[i++] = 'W';
			tcData[i++] = '1';					
			break;
		case 2:				
			tcData[i++] = 'W';
			tcData[i++] = '2';			
			break;		
		case 3:				
			tcData[i++] = 'W';
			tcData[i++] = '3';			
			break;			
		}

		//Destroyer
		switch (CofigurationParam[9])
		{
		// Only 0 and 4 are encoded for this setting.
		case 0:
			tcData[i++] = 'D';
			tcData[i++] = '0';					
			break;
		case 4:				
			tcData[i++] = 'D';
			tcData[i++] = '4';			
			break;			
		}

		//Offset x
		switch (CofigurationParam[10])
		{
		case 0:
			tcData[i++] = 'O';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'O';
			tcData[i++] = '1';			
			break;			
		}

		//Offset y
		switch (CofigurationParam[11])
		{
		case 0:
			tcData[i++] = 'T';
			tcData[i++] = '0';					
			break;
		// Setting 1 sends T2, not T1.
		case 1:				
			tcData[i++] = 'T';
			tcData[i++] = '2';			
			break;			
		}

		//cutting mode
		switch (CofigurationParam[12])
		{
		case 0:
			tcData[i++] = 'K';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'K';
			tcData[i++] = '1';			
			break;
		case 2:				
			tcData[i++] = 'K';
			tcData[i++] = '2';			
			break;		
		}

		//Copy mode
		switch (CofigurationParam[13])
		{
		// The digit is the setting plus one, so the default 1 sends M2.
		case 0:
			tcData[i++] = 'M';
			tcData[i++] = '1';					
			break;
		case 1:				
			tcData[i++] = 'M';
			tcData[i++] = '2';			
			break;
		case 2:				
			tcData[i++] = 'M';
			tcData[i++] = '3';			
			break;
		case 3:				
			tcData[i++] = 'M';
			tcData[i++] = '4';			
			break;
		case 4:				
			tcData[i++] = 'M';
			tcData[i++] = '5';			
			break;			
		}

		//divide line
		switch (CofigurationParam[14])
		{
		case 0:
			tcData[i++] = 'L';
			tcData[i++] = '0';					
			break;
		case 1:				
			tcData[i++] = 'L';
			tcData[i++] = '1';			
			break;
		case 2:				
			tcData[i++] = 'L';
			tcData[i++] = '2';			
			break;		
		case 3:				
			tcData[i++] = 'L';
			tcData[i++] = '3';			
			break;
		case 4:				
			tcData[i++] = 'L';
			tcData[i++] = '4';			
			break;
		case 5:				
			tcData[i++] = 'L';
			tcData[i++] = '5';			
			break;
		}

		//staple control
		if(CofigurationParam[15] >= 0 && CofigurationParam[15] < 31)
		{
			// Only indices 0..30 reach this table; the selected byte follows 'C' unchanged.
			byte [] staple_param = { '0', '1', '2', '3', '4', '5' ,0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x45, 0x4A , 0x4B , 0x4E, 0x4F, 0x51, 0x52, 0x54, 0x55, 0x5D,
					0x5E, 0x5F, 0x61, 0x62, 0x63, 0x64, -1*0x71, -1*0x70 , -1*0x6F , -1*0x6E , -1*0x6D, 0x2E, -1*0x08}; 
			tcData[i++] = 'C';
			tcData[i++] = staple_param[CofigurationParam[15]];				
		}

		//dark
		switch (CofigurationParam[18])
		{
		// Only 1 and 2 are encoded; the initial value 0 leaves the Q pair out, while loaded slots
		// fall back to 1.
		case 1:
			tcData[i++] = 'Q';
			tcData[i++] = '1';					
			break;
		case 2:				
			tcData[i++] = 'Q';
			tcData[i++] = '2';			
			break;			
		}

		// Trims the buffer to the i bytes actually filled.
		result = new byte[i];

		for(int j = 0; j < i; j++)
			result[j] = tcData[j];

		return result;
	}

	/**
	 * Reads the tag's page data and applies lock_operation_mode to the password area, whose length
	 * is at byte 47 with up to 16 bytes from byte 48. It then writes the updated page data and the
	 * settings payload. Returns 0 on a successful write; -1 when the read fails or the write does
	 * not return 0, clearing mtag; 1, 2 or 3 for the lock outcomes; and 4 when the key is longer
	 * than 16 bytes.
	 */
	int NfcExchageFunction()
	{	
		int ret_value = -1;
		int payload_length = 0;
		byte [] data;

		NfcPageData mNfcPageData = NfcExchageRD(0,1);



		// A null result or a non-zero status counts as a read failure.
		if(mNfcPageData!= null && mNfcPageData.getStatus()==0)
		{
			data = mNfcPageData.getNfcPageData();

			//check lock state if tag is locked - returns 3
			if(lock_operation_mode == 0)
			{

				// A length of 0, or above 16, is treated as no password, and the exchange goes on
				// to the write.
				payload_length = data[47]&0xFF;	

				if(payload_length > 0 && payload_length <= 16)
				{
					String password = new String(data,48,payload_length);

					Log.d( "NfcExcahnge","tag password length " + payload_length);


					// A matching password falls through to the write.
					if(password.equals(_stored_key))
					{

					}
					else
					{
						//locked tag
						return 3;
					}
				}
			}
			else if(lock_operation_mode == 1)
			{
				// Same length rule as check mode: any length from 1 to 16 means the tag is already
				// locked.
				payload_length = data[47]&0xFF;	

				if(payload_length > 0 && payload_length <= 16)
				{
					//if tag already locked return error 2
					lock_operation_mode = 0;
					return 2;
				}
				else
				{
					// getBytes uses the platform default charset, so the 16 limit counts encoded
					// bytes, not characters.
					byte [] buffer = _stored_key.getBytes();

					if(buffer.length > 16) // cancel cause of password is too long
					{
						return 4;
					}
					else //store the password 
					{
						// Zeroes bytes 47..63, then writes the length and the key. For example,
						// key "abc" gives data[47]=3, the key in bytes 48..50 and zeros after it.
						for(int i = 0; i < (16+1); i++)//clear exist memory
						{
							data[i+47] = 0;
						}
						data[47] = (byte)(buffer.length & 0xFF);

						System.arraycopy(buffer, 0, data, 48, buffer.length);
					}
				}

			}
			else if(lock_operation_mode == 2)
			{
				// The master key skips the password comparison and clears bytes 47..63 whatever
				// the tag holds.
				if(_stored_key.equals(_master_key))
				{
					//unlock tag using master key , proceed	
					lock_operation_mode = 0;
					for(int i = 0; i < (16+1); i++)//clear exist memory
					{
						data[i+47] = 0;
					}
				}
				else
				{
					// Without the master key, a tag with no valid password length is left as is
					// and the write still goes ahead, with the mode staying at 2 until that write
					// succeeds.
					payload_length = data[47]&0xFF;	

					if(payload_length > 0 && payload_length <= 16)
					{
						String password = new String(data,48,payload_length);

						Log.d( "NfcExcahnge","tag password length " + payload_length);


						if(password.equals(_stored_key))
						{
							//setting unlocked proceed
							lock_operation_mode = 0;
							for(int i = 0; i < (16+1); i++)//clear exist memory
							{
								data[i+47] = 0;
							}
						}
						else
						{
							//unable to unlock : locked tag
							lock_operation_mode = 0;
							return 1;
						}
					}
				}
			}

			// The low seven bits of byte 5, raised to at least 16. For example, 0x8A gives 10, so
			// 16 is used and 17 is passed to MakePayload.
			int tag_row_count = data[5]&0x7F; 

			if(tag_row_count < 16)
			{
				tag_row_count = 16;
			}

			byte [] payload = GetConfigParameter();

			// This call, MakePayload and the write address all take the same 0x21 argument.
			byte [] ret = PayloadUtil.UpdateServiceFlag((byte)0x21, (byte)tag_row_count, data);

			//copy payload
			byte [] ret_payload = PayloadUtil.MakePayload((byte)0x21, (byte)(tag_row_count+1), payload.length, payload);

			int iresut = NfcExchageWR(PayloadUtil.GetPayloadAddress(0x21), ret, ret_payload);

			// Only a successful write resets the lock mode, so a retry after a failed write reuses
			// the same mode.
			if(iresut == 0)
			{
				lock_operation_mode = 0;
				ret_value = 0;
			}
			else
			{
				mtag = null;
				ret_value = -1;
			}				      	
		}
		else
		{
			mtag = null;
			ret_value = -1;
		}

		return ret_value;
	}

	/**
	 * Clears the slot file before writing all 19 settings, so no old keys survive. A given title
	 * is stored with a one-based slot prefix: position 1 and "Shop" give "2 : Shop". A null title
	 * keeps the existing name, or for an unnamed slot uses a yyMMdd_HHmmss timestamp with the same
	 * prefix.
	 */
	void SaveCurrentSettings(int position, String configtitle)
	{
		SharedPreferences LoadPreferences = getSharedPreferences(Gcube_Pref[position], Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = LoadPreferences.edit();
		editor.clear();

		editor.putInt(getString(R.string.text_preferences_param0),CofigurationParam [0]);
		editor.putInt(getString(R.string.text_preferences_param1),CofigurationParam [1]);
		editor.putInt(getString(R.string.text_preferences_param2),CofigurationParam [2]);
		editor.putInt(getString(R.string.text_preferences_param3),CofigurationParam [3]);
		editor.putInt(getString(R.string.text_preferences_param4),CofigurationParam [4]);
		editor.putInt(getString(R.string.text_preferences_param5),CofigurationParam [5]);
		editor.putInt(getString(R.string.text_preferences_param6),CofigurationParam [6]);
		editor.putInt(getString(R.string.text_preferences_param7),CofigurationParam [7]);
		editor.putInt(getString(R.string.text_preferences_param8),CofigurationParam [8]);		
		editor.putInt(getString(R.string.text_preferences_param9),CofigurationParam [9]);
		editor.putInt(getString(R.string.text_preferences_param10),CofigurationParam [10]);
		editor.putInt(getString(R.string.text_preferences_param11),CofigurationParam [11]);
		editor.putInt(getString(R.string.text_preferences_param12),CofigurationParam [12]);
		editor.putInt(getString(R.string.text_preferences_param13),CofigurationParam [13]);
		editor.putInt(getString(R.string.text_preferences_param14),CofigurationParam [14]);
		editor.putInt(getString(R.string.text_preferences_param15),CofigurationParam [15]);
		editor.putInt(getString(R.string.text_preferences_param16),CofigurationParam [16]);
		editor.putInt(getString(R.string.text_preferences_param17),CofigurationParam [17]);
		editor.putInt(getString(R.string.text_preferences_param18),CofigurationParam [18]);

		if(configtitle != null){
			configtitle  = (position+1) + " : " +configtitle; 
			editor.putString(getString(R.string.text_preferences_param_configname), configtitle);
		}
		else
		{
			// Read from the preferences, not the editor, so it still sees the name that the
			// pending clear will remove.
			String tempconfigname = LoadPreferences.getString(getString(R.string.text_preferences_param_configname), "");

			if(tempconfigname.length() == 0) // none
			{
				SimpleDateFormat sdf = null;
				long systime = System.currentTimeMillis();
				Date date = new Date(systime);

				sdf = new SimpleDateFormat("yyMMdd_HHmmss");
				configtitle = sdf.format(date); 
				configtitle  = (position + 1) + " : " +configtitle; 
				editor.putString(getString(R.string.text_preferences_param_configname), configtitle);
			}
			else //exist
			{
				editor.putString(getString(R.string.text_preferences_param_configname), tempconfigname);
			}
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next dialog already sees the new name.
		editor.apply();
	}

	void GetSavedSettings(int position)
	{
		// Fallbacks match the initial array for indices 0..17 and use 1 for index 18, so loading
		// an empty slot acts as a reset that also adds a Q1 pair.
		SharedPreferences GetPreferences = getSharedPreferences(Gcube_Pref[position], Activity.MODE_PRIVATE);

		SetConfig(0, GetPreferences.getInt(getString(R.string.text_preferences_param0), 7));

		SetConfig(1,GetPreferences.getInt(getString(R.string.text_preferences_param1),8));
		SetConfig(2,GetPreferences.getInt(getString(R.string.text_preferences_param2),1));
		SetConfig(3,GetPreferences.getInt(getString(R.string.text_preferences_param3),0));
		SetConfig(4,GetPreferences.getInt(getString(R.string.text_preferences_param4),3));		
		SetConfig(5,GetPreferences.getInt(getString(R.string.text_preferences_param5),1));
		SetConfig(6,GetPreferences.getInt(getString(R.string.text_preferences_param6),1));
		SetConfig(7,GetPreferences.getInt(getString(R.string.text_preferences_param7),0));

		SetConfig(8,GetPreferences.getInt(getString(R.string.text_preferences_param8),1));
		SetConfig(9,GetPreferences.getInt(getString(R.string.text_preferences_param9),0));
		SetConfig(10,GetPreferences.getInt(getString(R.string.text_preferences_param10),0));
		SetConfig(11,GetPreferences.getInt(getString(R.string.text_preferences_param11),0));
		SetConfig(12,GetPreferences.getInt(getString(R.string.text_preferences_param12),0));
		SetConfig(13,GetPreferences.getInt(getString(R.string.text_preferences_param13),1));
		SetConfig(14,GetPreferences.getInt(getString(R.string.text_preferences_param14),0));
		SetConfig(15,GetPreferences.getInt(getString(R.string.text_preferences_param15),0));
		SetConfig(16,GetPreferences.getInt(getString(R.string.text_preferences_param16),0));
		SetConfig(17,GetPreferences.getInt(getString(R.string.text_preferences_param17),0));		
		SetConfig(18,GetPreferences.getInt(getString(R.string.text_preferences_param18),1));
	}

	void RemoveCurrentSettings(int position)
	{
		// Empties the slot's file, so the dialogs show the default name for it again.
		SharedPreferences LoadPreferences = getSharedPreferences(Gcube_Pref[position], Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = LoadPreferences.edit();
		editor.clear();
		editor.apply();
	}

	void GetStoredKey()
	{
		SharedPreferences GetPreferences = getSharedPreferences(getString(R.string.text_preferences_title), Activity.MODE_PRIVATE);
		// Falls back to an empty string when no key has been stored.
		_stored_key = GetPreferences.getString(getString(R.string.text_preferences_storedkey), "");
	}		

	void StoreCurrentKey(String key)
	{
		// A null key is ignored. Otherwise the key file is cleared, the key is written, and the
		// field is updated so the next exchange uses it without reading preferences again.
		if( key!= null)
		{
			SharedPreferences LoadPreferences = getSharedPreferences(getString(R.string.text_preferences_title), Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = LoadPreferences.edit();
			editor.clear();
			editor.putString(getString(R.string.text_preferences_storedkey), key);
			editor.apply();

			_stored_key = key;
		}	
	}

	void ClearStoredKey()
	{
		// Empties the key file; _stored_key keeps its current value until GetStoredKey runs again.
		SharedPreferences LoadPreferences = getSharedPreferences(getString(R.string.text_preferences_title), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = LoadPreferences.edit();
		editor.clear();
		editor.apply();
	}
}
