/**
 * Stand-in for the IMA SDK's ads loader: with no ad server, every request ends later on the main
 * looper with an AdErrorEvent to each error listener (see AdsRequest.fillForTests).
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {

    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    /**
     * Unlike the IMA SDK, which fetches the ad tag URL, this stub makes no request and answers on
     * the main looper, going by fillForTests as read at this call.
     */
    public void requestAds(AdsRequest request) {
        final boolean fill = AdsRequest.fillForTests;
        final String adTagUrl = request.getAdTagUrl();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager());
                for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
                    listener.onAdsManagerLoaded(event);
                }
            } else {
                AdError error = new AdError("No ad could be loaded for ad tag URL: " + adTagUrl);
                AdErrorEvent event = new AdErrorEvent(error);
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                    listener.onAdError(event);
                }
            }
        });
    }

    public void contentComplete() {
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
