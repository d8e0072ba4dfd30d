package com.meldavo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping follows isEnabled(): setEnabled(false) keeps the current page in place
 * while the pages stay visible. setCurrentItem still changes the page.
 */
public class DeactivateViewPager extends ViewPager {

    public DeactivateViewPager(Context context) {
        super(context);
    }

    public DeactivateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
