/**
 * Stand-in for the myTarget SDK's interstitial: loads end, later on the main looper, in onNoAd
 * (see MyTargetView.fillForTests); showing a loaded one reports onDisplay; after destroy() no
 * callback is made.
 */
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final int slotId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fill = MyTargetView.fillForTests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            loaded = fill;
            if (fill) {
                listener.onLoad(this);
            } else {
                listener.onNoAd(MyTargetView.NO_AD, this);
            }
        });
    }

    /**
     * No ad screen is opened here, and onClick, onDismiss and onVideoCompleted are never called,
     * unlike myTarget, where they follow what the user does with the shown ad.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onDisplay(this);
            }
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }

    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }
}
