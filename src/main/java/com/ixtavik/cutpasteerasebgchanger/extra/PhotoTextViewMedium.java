/*
 * Text view that applies the medium-weight asset font in all three constructors. Because
 * createFont runs after super(), it overrides a typeface from XML attributes or style.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class PhotoTextViewMedium extends AppCompatTextView {

    public PhotoTextViewMedium(Context context) {
        super(context);
        createFont();
    }

    private void createFont()
    {
        // Each instance decodes the file anew. If font_medium.TTF is absent or misnamed,
        // createFromAsset throws and the view cannot be built.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "font_medium.TTF");
        setTypeface(face);
    }

    public PhotoTextViewMedium(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createFont();
    }

    public PhotoTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }
}
