/*
 * Applies the font named in an XML layout to a MultiAutoCompleteTextView through
 * DisplayUtils.applyFontFromAttributes.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;

/**
 * A MultiAutoCompleteTextView whose typeface is the asset font named by the layout's font attribute.
 */
public class StyleableMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

    public StyleableMultiAutoCompleteTextView(Context context) {
        // Instances created in code skip the font step and keep the default typeface.
        super(context);
    }

    public StyleableMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayUtils.applyFontFromAttributes(this, context, attrs, R.styleable.StyleableMultiAutoCompleteTextView, R.styleable.StyleableMultiAutoCompleteTextView_font);
    }
}
