package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the given duration, so that a ViewPager given it pages at a
 * fixed, slower pace whatever duration the pager asks for.
 */
public class CustomScroller extends Scroller {
    private final int duration;

    public CustomScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
