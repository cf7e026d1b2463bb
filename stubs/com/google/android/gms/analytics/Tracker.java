/**
 * Stand-in for a Google Analytics tracker: send() logs the hit under the tag "GoogleAnalytics"
 * instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", hit.get("type") + " category=" + hit.get("category")
                + " action=" + hit.get("action") + " label=" + hit.get("label"));
    }
}
