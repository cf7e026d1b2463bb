// Stand-in for ExoPlayer v1's MimeTypes: the types the stand-in gives tracks and the checks
// ru.selrevio.LBExoPlayer makes.
package com.google.android.exoplayer.util;

public final class MimeTypes {
    public static final String BASE_TYPE_VIDEO = "video";
    public static final String BASE_TYPE_AUDIO = "audio";

    public static final String VIDEO_H264 = BASE_TYPE_VIDEO + "/avc";

    private MimeTypes() {
    }

    public static boolean isVideo(String mimeType) {
        return BASE_TYPE_VIDEO.equals(getTopLevelType(mimeType));
    }

    public static boolean isAudio(String mimeType) {
        return BASE_TYPE_AUDIO.equals(getTopLevelType(mimeType));
    }

    /**
     * A null or slash-free type gives false here, where ExoPlayer throws instead.
     */
    private static String getTopLevelType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int slash = mimeType.indexOf('/');
        return slash < 0 ? null : mimeType.substring(0, slash);
    }
}
