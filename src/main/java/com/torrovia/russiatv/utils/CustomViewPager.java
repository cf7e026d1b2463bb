/*
 * Extends ViewPager in three ways: it swaps the internal Scroller for ScrollerCustomDuration so
 * scroll time can be scaled, it adds a switch that turns off paging by touch, and it handles page
 * changes. When a scroll settles on a page other than the last one handled, it sends an
 * open-screen analytics event and, through AdsMain, shows or removes fullscreen and banner ads for
 * pages 0, 1 and 2. setActivity supplies the Activity passed to the banner calls, so it should be
 * set before the first page settles.
 */
package com.torrovia.russiatv.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.ads.AdsModel;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {

    private ScrollerCustomDuration mScroller = null;
    private boolean enabled = true;
    private Activity activity;
    /**
     * Index of the page whose events were last sent; -1 makes the first settled page count as new.
     */
    private int shownPage = -1;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();

    }

    /**
     * Reflection on ViewPager's private fields mScroller and sInterpolator puts in a
     * ScrollerCustomDuration that keeps the default interpolator. If reflection fails, the
     * exception is ignored and mScroller stays null, and setScrollDurationFactor then dereferences
     * that null.
     */
    private void postInitViewPager() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // interpolator.get(null) reads a static field, so no instance is needed.
            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabled) {
            // Resets the factor to 1.0 on each touch, so a drag uses normal durations even after
            // code set another factor for a programmatic page change.
            this.setScrollDurationFactor(1.0);
            return super.onTouchEvent(event);
        }

        // Returning false declines the touch, so swipes do not change pages while paging is
        // disabled.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            this.setScrollDurationFactor(1.0);
            return super.onInterceptTouchEvent(event);
        }

        // Not intercepting lets child views keep receiving touches while paging is off.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setScrollDurationFactor(double scrollFactor) {
        // Delegates to the swapped-in scroller; 2.0 doubles and 0.5 halves the time of scrolls it
        // starts later.
        mScroller.setScrollDurationFactor(scrollFactor);
    }
    
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        
        // treat a tiny offset as a settled page
        float offset = isSmall(positionOffset) ? 0 : positionOffset;
        
        // Fires once per page change: another settled scroll callback on the page already shown
        // (a new layout, a drag back to it) sends nothing again.
        if (offset == 0 && getCurrentItem() != shownPage) {
            // Recorded before the ad calls, so the same page is not handled twice.
            shownPage = getCurrentItem();
            // Page 0 sends efir with TV ads, page 1 main with start-screen ads, page 2 trans with
            // live ads; each branch also removes the banners of the pages next to it. Other
            // indices only update shownPage.
            if (getCurrentItem() == 0) {
                Analitics.eventSend(getContext(), Analitics.OPEN_SCREEN, Analitics.EFIR);
    
                AdsMain.showFullscreen(getContext(), AdsModel.TV_SCREEN);
                AdsMain.showBanner(activity, AdsModel.TV_SCREEN);
                AdsMain.removeBanner(activity, AdsModel.START_SCREEN);
            }
            
            if (getCurrentItem() == 1) {
                Analitics.eventSend(getContext(), Analitics.OPEN_SCREEN, Analitics.MAIN);
    
                AdsMain.showFullscreen(getContext(), AdsModel.START_SCREEN);
                AdsMain.showBanner(activity, AdsModel.START_SCREEN);
                AdsMain.removeBanner(activity, AdsModel.TV_SCREEN);
                AdsMain.removeBanner(activity, AdsModel.LIVE_SCREEN);
            }
    
            if (getCurrentItem() == 2) {
                Analitics.eventSend(getContext(), Analitics.OPEN_SCREEN, Analitics.TRANS);
    
                AdsMain.showFullscreen(getContext(), AdsModel.LIVE_SCREEN);
                AdsMain.showBanner(activity, AdsModel.LIVE_SCREEN);
                AdsMain.removeBanner(activity, AdsModel.START_SCREEN);
            }
        }
    }
    
    /**
     * Tolerance of 0.0001: an offset of 0.00005 counts as settled, 0.001 does not.
     */
    private boolean isSmall(float f) {
        return Math.abs(f) < 0.0001;
    }
}
