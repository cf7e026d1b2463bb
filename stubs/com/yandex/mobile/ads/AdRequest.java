/**
 * Stand-in for the Yandex Mobile Ads SDK's ad request. With no ad server every request ends,
 * later on the main looper, in the failed-to-load callback with a no-fill AdRequestError.
 */
package com.yandex.mobile.ads;

public class AdRequest {

    /** Set only by tests: when true, requests end in the loaded callback instead of no fill. */
    public static boolean fillForTests;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
