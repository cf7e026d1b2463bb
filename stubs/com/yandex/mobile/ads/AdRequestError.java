/** Stand-in for the Yandex Mobile Ads SDK's request error: a code and a description. */
package com.yandex.mobile.ads;

public class AdRequestError {

    static final int CODE_NO_FILL = 4;

    private final int code;
    private final String description;

    AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    static AdRequestError noFill() {
        return new AdRequestError(CODE_NO_FILL, "No fill: there is no ad server");
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
