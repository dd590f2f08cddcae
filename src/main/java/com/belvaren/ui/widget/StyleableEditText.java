package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;

/**
 * A EditText whose typeface is the asset font named by the layout's font attribute.
 */
public class StyleableEditText extends EditText {

    public StyleableEditText(Context context) {
        super(context);
    }

    public StyleableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayUtils.applyFontFromAttributes(this, context, attrs, R.styleable.StyleableEditText, R.styleable.StyleableEditText_font);
    }
}
