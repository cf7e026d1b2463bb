/**
 * Stand-in for the Yandex Mobile Ads SDK's interstitial: loads end, later on the main looper, in
 * no fill (see AdRequest.fillForTests); showing a loaded one reports onInterstitialShown; after
 * destroy() no callback is made.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String blockId;
    private InterstitialEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = AdRequest.fillForTests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            loaded = fill;
            if (fill) {
                listener.onInterstitialLoaded();
            } else {
                listener.onInterstitialFailedToLoad(AdRequestError.noFill());
            }
        });
    }

    /**
     * Only onInterstitialShown is reported; no onInterstitialDismissed follows, unlike the SDK
     * once the ad is closed.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInterstitialShown();
            }
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
