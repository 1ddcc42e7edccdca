/*
 * A CheckBox that loads its typeface from an asset path given in XML, creating a new typeface for
 * each instance.
 */
package com.zenvavia.gcubenfc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class StyledCheckBox extends CheckBox {

    public StyledCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    public StyledCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);

    }

    /**
     * Built from code without attributes, so the default typeface stays.
     */
    public StyledCheckBox(Context context) {
        super(context);
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StyledCheckBox);
        // Index 0 is the first attribute declared in the StyledCheckBox styleable, read as an
        // asset path.
        String typeface = array.getString(0);
        array.recycle();

        try {
            Typeface customFont = Typeface.createFromAsset(context.getAssets(),typeface);
            setTypeface(customFont);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
