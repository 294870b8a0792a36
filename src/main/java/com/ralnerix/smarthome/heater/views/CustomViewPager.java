/*
 * A ViewPager whose paging can be switched off: while isAllowTouch is false it never intercepts
 * touches from its children and swallows touches sent to itself, so swipes do not change the page.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean isAllowTouch = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public boolean isAllowTouch() {
        return isAllowTouch;
    }

    public void setAllowTouch(boolean isAllowTouch) {
        this.isAllowTouch = isAllowTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the event without letting the pager act on it.
        return isAllowTouch() ? super.onTouchEvent(event) : true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isAllowTouch() ? super.onInterceptTouchEvent(event) : false;
    }
}
