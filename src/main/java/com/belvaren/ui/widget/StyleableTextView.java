package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;

/**
 * A TextView whose typeface is the asset font named by the layout's font attribute.
 */
public class StyleableTextView extends TextView {

    public StyleableTextView(Context context) {
        super(context);
    }

    public StyleableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayUtils.applyFontFromAttributes(this, context, attrs, R.styleable.StyleableTextView, R.styleable.StyleableTextView_font);
    }
}
