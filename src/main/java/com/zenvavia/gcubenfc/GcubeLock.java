/*
 * Shows a borderless dialog in which the user picks one lock operation from a single-choice list
 * and may type a password. The list starts from the R.array.lockopration strings with the first
 * item checked; setArrayAdapter and setStringArray replace it and check the first item again.
 * Pressing Setup or Close reports the checked list position, plus the password text or null, to
 * the matching OnBtnClickListener and then dismisses the dialog. The logo only dismisses it.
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

public class GcubeLock extends Dialog {
	private Context mContext;
	
	private Button mPositive = null;
	private Button mNegative = null;
	private Button mNeutral = null;
	private TextView mTvContent1 = null;
	private ListView lv;
	/**
	 * Password entry field; setMessage writes into it, and the Setup button passes its text on
	 * only when it is not empty.
	 */
	private EditText mLockPass=null;
	private ArrayAdapter<String> madapter;
	private OnBtnClickListener  mPositiveListner=null;
	private OnBtnClickListener  mNegativeListner=null;
	
	protected static final String TAG = "NotiDialog";
	
	private ImageView mLogoButton = null;
	
	public GcubeLock(Context context) {
		 super(context);
		 mContext = context;
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 setCancelable(true);
		 this.setCanceledOnTouchOutside(true);
		 this.setContentView(R.layout.dialog_gcube_lock);
		 mContext = context;
		 mLogoButton = (ImageView)findViewById(R.id.app_icon);
		 mLogoButton.setOnClickListener(onClickListener);
		 mTvContent1 = (TextView)findViewById(R.id.Message1);
		 mLockPass = ((EditText)findViewById(R.id.Message2));
		  mPositive = (Button)findViewById(R.id.ButtonSetup);
		 mPositive.setOnClickListener(onClickListener);
		 mNegative = (Button)findViewById(R.id.ButtonClose);
		 mNegative.setOnClickListener(onClickListener);	
		 lv = (ListView)findViewById(R.id.main_listView);
		 // The list is filled and item 0 checked here, so the first entry is selected when the
		 // dialog first opens, provided the array has entries.
		 String [] lockOperations = mContext.getResources().getStringArray(R.array.lockopration);
		  madapter  = new ArrayAdapter<String>(context, R.layout.item_single_choice,lockOperations);
		 lv.setAdapter(madapter);
		 lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		 lv. setItemChecked(0,true);
		
	}
	
	/**
	 * Same setup as the one-argument constructor, plus the Message1 text.
	 */
	public GcubeLock(Context context, final String content1) {
	
		
		 super(context);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 setCancelable(true);
		 this.setCanceledOnTouchOutside(true);
		 this.setContentView(R.layout.dialog_gcube_lock);
		 mContext = context;
		
		 mLogoButton = (ImageView)findViewById(R.id.app_icon);
		 mLogoButton.setOnClickListener(onClickListener);
		 
		 mTvContent1 = (TextView)findViewById(R.id.Message1);
		 mTvContent1.setText(content1);
		 
		  mLockPass = ((EditText)findViewById(R.id.Message2));
		  mPositive = (Button)findViewById(R.id.ButtonSetup);
		 mPositive.setOnClickListener(onClickListener);
		 mNegative = (Button)findViewById(R.id.ButtonClose);
		 mNegative.setOnClickListener(onClickListener);	
		 lv = (ListView)findViewById(R.id.main_listView);
		 String [] lockOperations = mContext.getResources().getStringArray(R.array.lockopration);
		  madapter  = new ArrayAdapter<String>(context, R.layout.item_single_choice,lockOperations);
		 lv.setAdapter(madapter);
		 lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		 lv. setItemChecked(0,true);
	
		}
	@Override
	public void show() { 
		super.show();
	}
	
	/**
	 * Sets the text of the password field mLockPass, not of the Message1 view.
	 */
	public void setMessage(final String Message)
	{
		
		 mLockPass.setText(Message);
		 
	}
	
	/**
	 * Replacing the adapter resets the choice to item 0, so any earlier selection is lost.
	 */
	public void setArrayAdapter(ArrayAdapter<String> adapter )
	{
		
		madapter =adapter;

		 lv.setAdapter(madapter);
		 lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		 lv. setItemChecked(0,true);
		 
		
	}
	
	/**
	 * Builds a new adapter from items with the single-choice item layout, then checks item 0 as
	 * setArrayAdapter does.
	 */
	void setStringArray(Context context,String [] items)
	{
		 madapter  = new ArrayAdapter<String>(context, R.layout.item_single_choice,items);
			 lv.setAdapter(madapter);
			 lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			 lv. setItemChecked(0,true);
		
	}
	
	public void showalignbottom()
	{
		getWindow().setGravity(Gravity.BOTTOM);
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * The listener may be null, and the button then only dismisses.
	 */
	void setPositiveButton(String ButtonText,OnBtnClickListener listner)
	{
		mPositive.setText(ButtonText);
		mPositiveListner = listner;
	}

	public void setNegativeButton(String ButtonText,OnBtnClickListener listner)
	{
		mNegative.setText(ButtonText);
		mNegativeListner = listner;
	}
	
	@Override
    public void onBackPressed() 
	{
        super.onBackPressed();		
    }
	
	private View.OnClickListener onClickListener = new View.OnClickListener() 
	{ 
		public void onClick(View v) 
		{
			switch(v.getId()) 
			{ 
				case R.id.ButtonClose:
					// Close never passes the password, even if one was typed.
					if(mNegativeListner != null)
						mNegativeListner.onClick(lv.getCheckedItemPosition(),null);
					dismiss();
				break;

				case R.id.ButtonSetup: 
					if(mPositiveListner!= null)
					{
						// An empty field is reported as a null password rather than an empty
						// string.
						if(mLockPass!=null)
						{	
							if(mLockPass.length()>0)
							{
									mPositiveListner.onClick(lv.getCheckedItemPosition(),mLockPass.getText().toString());
							}	
							else
								mPositiveListner.onClick(lv.getCheckedItemPosition(),null);
						}	
						else
							mPositiveListner.onClick(lv.getCheckedItemPosition(),null);
					}	
						
					// Dismisses after the callback, whether or not a listener was set.
					dismiss();
					break; 
				case R.id.app_icon: 
						dismiss();
				break; 
				default: 
				break; 
			} 
		} 
	};
	/**
	 * which is the list position checked when the button was pressed; password is the typed text,
	 * or null for Close or an empty field.
	 */
	public interface OnBtnClickListener
	{
		 void onClick(int which, String password);
	}
}
