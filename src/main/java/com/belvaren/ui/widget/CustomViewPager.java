/*
 * Puts ViewPager's touch handling behind a flag set through setSwipingEnabled. While the flag is
 * off, both touch hooks return false without consulting ViewPager.
 */
package com.belvaren.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off; pages then change only through
 * setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        this.swipingEnabled = swipingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is checked first, so when it is false super is skipped. The pager then neither
        // steals touches from its pages nor starts a drag.
        return swipingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipingEnabled && super.onTouchEvent(event);
    }
}
