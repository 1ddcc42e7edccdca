/*
 * An EditText whose XML-inflated instances all share one static typeface, loaded from a fixed
 * asset font the first time it is needed. This cache is separate from the one in StyledTextView.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class StyledEditText extends EditText{

    public static Typeface mTypeface = null;

    /**
     * Affects only instances created afterwards; a value set before the first inflation means the
     * asset is never loaded.
     */
    public static void SetStaticTypeface(Typeface typeface){
        mTypeface =typeface;
    }
    public static Typeface GetStaticTypeface(){
        return mTypeface;
    }
    public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);

    }

    public StyledEditText(Context context) {
        // Created without attributes, so no typeface is applied.
        super(context);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        try {
            if(mTypeface == null) mTypeface =  Typeface.createFromAsset(context.getAssets(),"font/NanumGothic.ttf");
            setTypeface( mTypeface );
        }catch (Exception e){
            // On failure the cache stays null, so the next instance tries loading again.
            e.printStackTrace();
        }
    }

}
