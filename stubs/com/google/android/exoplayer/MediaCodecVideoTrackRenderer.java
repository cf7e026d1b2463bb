// Stand-in for ExoPlayer v1's MediaCodecVideoTrackRenderer. It decodes nothing and draws nothing on
// the surface it is sent: when a track is enabled it reports the format it starts on and that
// format's size, which the real one reports once it has decoded a frame.
package com.google.android.exoplayer;

import android.os.Handler;

import java.util.List;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    /**
     * Called through the event handler given to the constructor.
     */
    public interface EventListener {
        void onVideoFormatEnabled(MediaFormat format);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(List<MediaFormat> formats, Handler eventHandler,
                                        EventListener eventListener) {
        super(formats);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onEnabled(int track) {
        final MediaFormat format = getStartFormat(track);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onVideoFormatEnabled(format);
                if (format.width != MediaFormat.NO_VALUE && format.height != MediaFormat.NO_VALUE) {
                    // Rotation and pixel ratio are fixed at 0 and 1 here; the real renderer takes
                    // them from the decoded format.
                    eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                }
            }
        });
    }

    /**
     * An adaptive track starts on the first fixed track listed, as an HLS client starts on the
     * first variant of the master playlist.
     */
    private MediaFormat getStartFormat(int track) {
        MediaFormat enabled = getFormat(track);
        if (enabled.adaptive) {
            for (int i = 0; i < getTrackCount(); i++) {
                if (!getFormat(i).adaptive) {
                    return getFormat(i);
                }
            }
        }
        return enabled;
    }
}
