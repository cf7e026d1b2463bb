/**
 * Stand-in for the Google Mobile Ads SDK's (Ad Manager) ad request. With no ad server every
 * request ends, later on the main looper, in onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    /** Set only by tests: when true, requests end in onAdLoaded instead of a no-fill error. */
    public static boolean fillForTests;

    private PublisherAdRequest() {
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
