/*
 * Editable text field whose three constructors each call createFont after the superclass
 * constructor, so the font_regular.TTF asset replaces any typeface set through XML attributes or
 * style.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class PhotoEditTextRegular extends androidx.appcompat.widget.AppCompatEditText {

    public PhotoEditTextRegular(Context context) {
        super(context);
        createFont();
    }

    /**
     * Each instance loads the asset file again. If the asset is missing, createFromAsset throws
     * and creating the view fails.
     */
    private void createFont()
    {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "font_regular.TTF");
        setTypeface(face);
    }

    public PhotoEditTextRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createFont();
    }

    public PhotoEditTextRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }
}
