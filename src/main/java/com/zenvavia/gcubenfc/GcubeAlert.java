/*
 * Shows a borderless, undimmed dialog with one message, a positive and a negative button, and a
 * logo image, all handled by a single click listener. Callers set button labels and callbacks with
 * setPositiveButton and setnegativeButton before showing it. A button press runs the stored
 * callback, if any, and then dismisses the dialog, while the logo only dismisses it. Touching
 * outside or pressing back also closes it without calling either callback.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class GcubeAlert extends Dialog {

	private Context mContext;
	
	private Button mPositive = null;
	private Button mNegative = null;
	private TextView mTvContent1 = null;
	private View.OnClickListener mPositiveListner = null;
	private View.OnClickListener mNegativeListner = null;
	
	protected static final String TAG = "NotiDialog";
	
	private ImageView mLogoButton = null;
	
	public GcubeAlert(Context context) {
		 super(context);
		 // requestWindowFeature must run before setContentView, because Android rejects feature
		 // requests once content has been added.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 // With dimming cleared and a transparent window background, only what the layout itself
		 // draws is visible.
		 this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 setCancelable(true);
		 this.setCanceledOnTouchOutside(true);
		 this.setContentView(R.layout.dialog_gcube_alert);
		 mContext = context;
		
		 mLogoButton = (ImageView)findViewById(R.id.app_icon);
		 mLogoButton.setOnClickListener(onClickListener);
		 
		 mTvContent1 = (TextView)findViewById(R.id.Message1);
		 mPositive = (Button)findViewById(R.id.ButtonPositive);
		 mPositive.setOnClickListener(onClickListener);
		 
		 mNegative = (Button)findViewById(R.id.ButtonNegative);
		 mNegative.setOnClickListener(onClickListener);
		
	}
	
	/**
	 * Same setup as the one-argument constructor, plus the message text; the other constructor
	 * leaves the message as the layout defines it.
	 */
	GcubeAlert(Context context, final String content1) {
	
		
		 super(context);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 setCancelable(true);
		 this.setCanceledOnTouchOutside(true);
		 this.setContentView(R.layout.dialog_gcube_alert);
		 mContext = context;
		
		 mLogoButton = (ImageView)findViewById(R.id.app_icon);
		 mLogoButton.setOnClickListener(onClickListener);
		 
		 mTvContent1 = (TextView)findViewById(R.id.Message1);
		 mTvContent1.setText(content1);
		 mPositive = (Button)findViewById(R.id.ButtonPositive);
		 mPositive.setOnClickListener(onClickListener);
		 
		 mNegative = (Button)findViewById(R.id.ButtonNegative);
		 mNegative.setOnClickListener(onClickListener);
		
	}
	@Override
	public void show() {
		super.show();
	}
	
	public void showalignbottom()
	{
		// Gravity is set before show() so the window opens at the bottom from the start.
		getWindow().setGravity(Gravity.BOTTOM);
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * A null listener is allowed, and the button then only dismisses. The label changes at once,
	 * while the listener is used on the next click.
	 */
	public void setPositiveButton(String ButtonText,android.view.View.OnClickListener listner)
	{
		mPositive.setText(ButtonText);
		mPositiveListner = listner;
	}

	public void setnegativeButton(String ButtonText,android.view.View.OnClickListener listner)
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
				case R.id.ButtonNegative:
					// The caller's callback runs before dismiss, so the dialog is still showing
					// while the callback runs.
					if(mNegativeListner!=null)
						mNegativeListner.onClick(v);
				
					dismiss();
				break;
				case R.id.ButtonPositive:
					if(mPositiveListner!=null)
						mPositiveListner.onClick(v);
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
}
