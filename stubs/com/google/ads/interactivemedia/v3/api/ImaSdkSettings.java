/** Stand-in for the IMA SDK's settings: only the language. */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {

    private String language;

    ImaSdkSettings() {
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
