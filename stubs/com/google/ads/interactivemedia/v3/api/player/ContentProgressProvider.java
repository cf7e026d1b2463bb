/** Stand-in for the IMA SDK's content progress provider: the app reports its video position. */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
