/*
 * TextClock for API 17 and up whose constructors read fontStyle from the TextClockCustom styleable
 * and set the typeface from it. Every fontStyle value, including the default 0, loads
 * fonts/OpenSansLight.ttf from assets.
 */
package com.solteno.customui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

import com.solteno.sensorsforconverpro.R;

/**
 * TextClock class that can be used to customize a new font
 */
@TargetApi(17)
public class TextClockCustom extends TextClock {

    private int fontStyle = 0;
    public TextClockCustom(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public TextClockCustom (Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public TextClockCustom (Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    /**
     * With no attributes, fontStyle stays 0. getInt(0, 0) reads the first attribute of the
     * styleable array, and recycle releases the TypedArray. The default label falls through into
     * case 0, so any value gets the same font.
     */
    private void applyAttributes(final Context context, final AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextClockCustom);
            fontStyle = a.getInt(0, 0); // 0 is default position
            a.recycle();
        }
        new StringBuilder(" = ").append(fontStyle);
        Typeface textTypeface = null;
        switch (fontStyle) {
        default:
        case 0:
            textTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSansLight.ttf");            
            break;        
        }
        setTypeface(textTypeface);
    }
}
