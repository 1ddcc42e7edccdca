/*
 * A modal list picker: each constructor inflates a layout, hides the title, removes dimming, makes
 * the window background transparent, and fills a single-choice list from the ConfigSaveSlot string
 * array with row 0 checked. Callers then attach button captions and OnBtnClickListener callbacks
 * through the set*Button methods before showing it. Every button tap goes through the shared
 * onClickListener, which reports the checked row (and, for the save/load button, the typed name)
 * to the matching callback and then dismisses the dialog. Closing by back key, outside touch or
 * the logo dismisses without calling any callback.
 */
package com.zenvavia.gcubenfc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class GcubeSelect extends Dialog {
	protected static final String TAG = "NotiDialog";

	private Context mContext;
	private ImageView mLogoButton;

	private TextView mTvContent1;
	private Button mPositive;
	private Button mNeutral = null;		
	private Button mNegative;
	
	private EditText mCongigname = null;

	private OnBtnClickListener mPositiveListner = null;
	private OnBtnClickListener mNeutralListner = null;
	private OnBtnClickListener mNegativeListner = null;
	
	private ArrayAdapter<String> madapter;

	private ListView lv;

	public GcubeSelect(Context context) {
		super(context);
		mContext = context;

		// requestWindowFeature must run before setContentView, because Android throws if a feature
		// is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setCancelable(true);
		setCanceledOnTouchOutside(true); 

		setContentView(R.layout.dialog_gcube_select);
		mContext = context;

		mLogoButton = (ImageView) findViewById(R.id.app_icon);
		mLogoButton.setOnClickListener(onClickListener);
		
		mTvContent1 = (TextView) findViewById(R.id.Message1);

		mPositive = (Button) findViewById(R.id.ButtonSaveLoad);
		mPositive.setOnClickListener(onClickListener);

		mNegative = (Button) findViewById(R.id.ButtonClose);
		mNegative.setOnClickListener(onClickListener);

		String[] ConfigSlot_Arry = mContext.getResources().getStringArray(R.array.ConfigSaveSlot);

		lv = (ListView) findViewById(R.id.main_listView);
		madapter = new ArrayAdapter<String>(mContext,
										android.R.layout.simple_list_item_single_choice, ConfigSlot_Arry);

		lv.setAdapter(madapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Pre-checking row 0 means getCheckedItemPosition reports 0 rather than an invalid
		// position if the user confirms without touching the list.
		lv.setItemChecked(0, true);
	}
	
	public GcubeSelect(Context context, String message) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(true);
		setCanceledOnTouchOutside(true); 

		setContentView(R.layout.dialog_gcube_select);

		mContext = context;

		mLogoButton = (ImageView) findViewById(R.id.app_icon);
		mLogoButton.setOnClickListener(onClickListener);
		
		mTvContent1 = (TextView) findViewById(R.id.Message1);
		mTvContent1.setText(message);
		
		mPositive = (Button) findViewById(R.id.ButtonSaveLoad);
		mPositive.setOnClickListener(onClickListener);

		mNegative = (Button) findViewById(R.id.ButtonClose);
		mNegative.setOnClickListener(onClickListener);		
		
		String[] ConfigSlot_Arry = mContext.getResources().getStringArray(R.array.ConfigSaveSlot);

		lv = (ListView) findViewById(R.id.main_listView);
		madapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, ConfigSlot_Arry);
		
		lv.setAdapter(madapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lv.setItemChecked(0, true);
	}
	
	/**
	 * With bEdit true the delete layout is used and its Delete button becomes the neutral button;
	 * otherwise the select layout is used and its Message2 field becomes the name input. Only one
	 * of mNeutral and mCongigname is set here, and the other two constructors leave both null, so
	 * their positive callback always gets null text.
	 */
	GcubeSelect(Context context, String message, boolean bEdit) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		mContext = context;
		
		if(bEdit) {
			setContentView(R.layout.dialog_gcube_delete);
			mNeutral = (Button) findViewById(R.id.ButtonDelete);
			mNeutral.setOnClickListener(onClickListener);
		} else {
			setContentView(R.layout.dialog_gcube_select);
			mCongigname = (EditText) findViewById(R.id.Message2);			
		}
		
		mLogoButton = (ImageView) findViewById(R.id.app_icon);
		mLogoButton.setOnClickListener(onClickListener);

		mTvContent1 = (TextView) findViewById(R.id.Message1);
		mTvContent1.setText(message);
		
		mPositive = (Button) findViewById(R.id.ButtonSaveLoad);
		mPositive.setOnClickListener(onClickListener);
		
		mNegative = (Button) findViewById(R.id.ButtonClose);
		mNegative.setOnClickListener(onClickListener);
		
		String[] ConfigSlot_Arry = mContext.getResources().getStringArray(R.array.ConfigSaveSlot);
		
		lv = (ListView) findViewById(R.id.main_listView);
		madapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, ConfigSlot_Arry);
		
		lv.setAdapter(madapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lv.setItemChecked(0, true);
	}

	@Override
	public void show() {
		
		super.show();
	}
	
	/**
	 * Replaces the list contents and re-checks row 0, so a selection still exists after the data
	 * is swapped; lv must already be set, which every constructor does.
	 */
	public void setArrayAdapter(ArrayAdapter<String> adapter) {
		madapter = adapter;
		
		lv.setAdapter(madapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lv.setItemChecked(0, true);
	}
	
	/**
	 * Builds a single-choice adapter from arry using con rather than the dialog's own context,
	 * then resets the selection to row 0 as setArrayAdapter does.
	 */
	void setStringArray(Context con, String[] arry) {
		madapter = new ArrayAdapter<String>(con,
				android.R.layout.simple_list_item_single_choice, arry);
		
		lv.setAdapter(madapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lv.setItemChecked(0, true);
	}	
	
	/**
	 * Gravity is set on the window before super.show() so that the dialog appears anchored to the
	 * bottom edge.
	 */
	public void showalignbottom() {
		 getWindow().setGravity(Gravity.BOTTOM);
		super.show();

	}

	@Override
	public void dismiss(){
		
		super.dismiss();
	}
	
	void setPositiveButton(String message, final OnBtnClickListener listener){
		mPositive.setText(message);
		mPositiveListner = listener;
	}
	
	/**
	 * mNeutral exists only when the dialog was built with bEdit true; without it the caption is
	 * skipped, but the listener is still stored even though no view can trigger it.
	 */
	void setNeutraleButton(String message, final OnBtnClickListener listener){
		if (mNeutral != null) {
			mNeutral.setText(message);
		}
		mNeutralListner = listener;
	}
		
	public void setNegativeButton(String message, final OnBtnClickListener listener){
		mNegative.setText(message);
		mNegativeListner = listener;
	}
	
	/**
	 * Shared handler for the logo and all buttons; it picks a branch by view id, so a view only
	 * reaches it if a constructor wired that view to it.
	 */
	private android.view.View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.app_icon:
				dismiss();
				break;	
			case R.id.ButtonSaveLoad:
				if ( mPositiveListner != null ){
					// The name is passed only if the field exists and holds at least one
					// character: with row 2 checked and "Shop" typed, the callback gets (2,
					// "Shop"); with the field empty, it gets (2, null).
					if((mCongigname != null) && (mCongigname.length() > 0) ) {
						mPositiveListner.onClick(lv.getCheckedItemPosition(), mCongigname.getText().toString());
					} else {
						mPositiveListner.onClick(lv.getCheckedItemPosition(), null);
					}
				}
				// Dismissal follows the callback in every button branch, even when no listener was
				// set.
				dismiss();
				break;
			case R.id.ButtonDelete:
				if ( mNeutralListner != null ){
					mNeutralListner.onClick(lv.getCheckedItemPosition(), null);
				}
				dismiss();
				break;

				
			case R.id.ButtonClose:
				if ( mNegativeListner != null ){
					mNegativeListner.onClick(lv.getCheckedItemPosition(), null);
				}
				dismiss();
				break;

			}
		}
	};


	/**
	 * idx is the list row checked at tap time; txt is the typed name for the save/load button and
	 * null in every other case.
	 */
	public interface OnBtnClickListener {
		public abstract void onClick(int idx, String txt);
	}


	@Override
	public void onBackPressed(){		
		super.onBackPressed();
	}
}
