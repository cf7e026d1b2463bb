/**
 * Stand-in for the myTarget SDK's banner view: an empty FrameLayout whose loads end, later on the
 * main looper, in onNoAd (see fillForTests, which also covers myTarget's InterstitialAd).
 */
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MyTargetView extends FrameLayout {

    static final String NO_AD = "no ad server";

    /**
     * Set only by tests: when true, myTarget loads (this view's and InterstitialAd's) end in
     * onLoad instead of onNoAd.
     */
    public static boolean fillForTests;

    private int slotId;
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
    }

    /**
     * adSize and isRefreshAd are ignored here; myTarget uses them for the banner's size and
     * rotation.
     */
    public void init(int slotId, int adSize, boolean isRefreshAd) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fill = fillForTests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (fill) {
                listener.onLoad(this);
            } else {
                listener.onNoAd(NO_AD, this);
            }
        });
    }

    public void start() {
    }

    /** Releases the view: a load still pending reports nothing. */
    public void destroy() {
        listener = null;
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView myTargetView);

        void onNoAd(String reason, MyTargetView myTargetView);

        void onClick(MyTargetView myTargetView);
    }
}
