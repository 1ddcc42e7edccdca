/*
 * Shows a borderless, transparent, undimmed dialog with two message lines and a logo image.
 * Tapping the logo, touching outside or pressing back closes it. It has no buttons, so its only
 * click handling is the logo dismissing the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

public class GcubeDialog extends Dialog {
	private Context mContext;
	
	private TextView mTvContent1;
	private TextView mTvContent2;
	
	protected static final String TAG = "NotiDialog";
	
	private ImageView mLogoButton = null;
	
	/**
	 * Leaves both message views with the layout's text; the three-argument constructor fills them.
	 */
	public GcubeDialog(Context context) {
		 super(context);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 setCancelable(true);
		 this.setCanceledOnTouchOutside(true);
		 this.setContentView(R.layout.dialog_gcube);
		 mContext = context;
		
		 mLogoButton = (ImageView)findViewById(R.id.app_icon);
		 mLogoButton.setOnClickListener(onClickListener);
		 
		 mTvContent1 = (TextView)findViewById(R.id.Message1);
		  mTvContent2 = (TextView)findViewById(R.id.Message2);
		
	}
	
	GcubeDialog(Context context, final String content1, final String content2) {
	
		
		 super(context);
		 // As in the other constructor, the title feature is requested before setContentView,
		 // which Android requires.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 setCancelable(true);
		 this.setCanceledOnTouchOutside(true);
		 this.setContentView(R.layout.dialog_gcube);
		 mContext = context;
		
		 mLogoButton = (ImageView)findViewById(R.id.app_icon);
		 mLogoButton.setOnClickListener(onClickListener);
		 
		 mTvContent1 = (TextView)findViewById(R.id.Message1);
		 mTvContent1.setText(content1);
		  mTvContent2 = (TextView)findViewById(R.id.Message2);
		  mTvContent2.setText(content2);
		
	}
	@Override
	public void show() {
		super.show();
	}
	
	void showalignbottom()
	{
		// Gravity must be set before super.show() for the window to open at the bottom.
		getWindow().setGravity(Gravity.BOTTOM);
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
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
			// In this class only the logo view is given this listener.
			switch(v.getId()) 
			{ 
				
				case R.id.app_icon: 
					dismiss();
									
					break; 
				default: 
					break; 
			} 
		} 
	};
}
