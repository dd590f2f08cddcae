/*
 * Replaces the normal drawing of the spanned text. getSize reports the text's measured width, so
 * layout reserves exactly that space. draw fills a rounded rectangle of the same width across the
 * line's top-to-bottom band, then draws the text at the baseline y in textColor.
 */
package com.belvaren.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text in its own colour over a rounded rectangle of the background colour.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private static final float CORNER_RADIUS = 8f;

    private final int backgroundColor;
    private final int textColor;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left untouched, so the line height comes from the surrounding text.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end), bottom);
        // The passed Paint is recoloured twice: the background comes first so the text is painted
        // over it.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }
}
