/** Stand-in for the Yandex Mobile Ads SDK's ad sizes: only the 320x50 banner the app asks for. */
package com.yandex.mobile.ads;

public final class AdSize {

    public static final AdSize BANNER_320x50 = new AdSize();

    private AdSize() {
    }
}
