/*
 * Scroller whose startScroll multiplies each requested duration by a settable factor; for example,
 * factor 2 turns a 250 ms scroll into 500 ms, and the default factor 1 leaves durations unchanged.
 */
package com.torrovia.russiatv.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    private double mScrollFactor = 1;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public ScrollerCustomDuration(Context context,
                                  Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The int cast truncates toward zero: 250 * 0.33 = 82.5 becomes 82 ms.
        super.startScroll(startX, startY, dx, dy,
                (int) (duration * mScrollFactor));
    }

    
}
