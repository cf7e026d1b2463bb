/**
 * Stand-in for the IMA SDK's ads manager, handed out only when AdsRequest.fillForTests is set:
 * init() reports LOADED; start() reports CONTENT_PAUSE_REQUESTED, then later on the main looper
 * CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED. Nothing is played and no error is reported.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {

    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();

    AdsManager() {
    }

    /**
     * The listener is ignored, whereas the IMA SDK's manager reports ad errors to it.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        new Handler(Looper.getMainLooper()).post(() -> {
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        eventListeners.clear();
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
