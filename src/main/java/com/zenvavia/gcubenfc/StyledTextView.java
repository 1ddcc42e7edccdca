/*
 * A TextView whose XML-inflated instances share one static typeface, loaded from a fixed bold
 * asset font on first use. This cache is separate from the one in StyledEditText.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class StyledTextView extends TextView {
	
	public static Typeface mTypeface = null;

	/**
	 * Affects only views created afterwards; if it is set before the first inflation, the asset is
	 * never loaded.
	 */
	public static void SetStaticTypeface(Typeface typeface){
		mTypeface =typeface;
	}
	public static Typeface GetStaticTypeface(){
		return mTypeface;
	}
    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);

    }

    public StyledTextView(Context context) {
        // Created without attributes, so no typeface is applied.
        super(context);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        try {
        	if(mTypeface == null) mTypeface =  Typeface.createFromAsset(context.getAssets(),"font/NanumGothicBold.ttf");
			setTypeface( mTypeface );
        }catch (Exception e){
            // On failure the cache stays null, so the next view tries loading again.
            e.printStackTrace();
        }
    }
    
    
}
