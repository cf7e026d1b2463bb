// Stand-in for ExoPlayer v1's MediaFormat: the fields by which ru.selrevio.LBExoPlayer names a
// track.
package com.google.android.exoplayer;

public final class MediaFormat {
    public static final int NO_VALUE = -1;

    /**
     * True for the track that adapts over all the stream's variants.
     */
    public final boolean adaptive;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    private MediaFormat(boolean adaptive, String mimeType, int bitrate, int width, int height) {
        this.adaptive = adaptive;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = NO_VALUE;
        this.sampleRate = NO_VALUE;
        this.language = null;
    }

    public static MediaFormat createVideoFormat(String mimeType, int bitrate, int width, int height) {
        return new MediaFormat(false, mimeType, bitrate, width, height);
    }

    public static MediaFormat createAdaptiveVideoFormat(String mimeType) {
        return new MediaFormat(true, mimeType, NO_VALUE, NO_VALUE, NO_VALUE);
    }
}
