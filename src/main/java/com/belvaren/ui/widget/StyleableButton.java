package com.belvaren.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;

/**
 * A Button whose typeface is the asset font named by the layout's font attribute.
 */
public class StyleableButton extends Button {

    public StyleableButton(Context context) {
        super(context);
    }

    public StyleableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayUtils.applyFontFromAttributes(this, context, attrs, R.styleable.StyleableButton, R.styleable.StyleableButton_font);
    }
}
