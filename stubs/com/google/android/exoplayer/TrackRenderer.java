// Stand-in for ExoPlayer v1's TrackRenderer: the tracks of one renderer, of which the player enables
// one at a time. Rendering them is a device's work, so the base class does nothing more; an audio,
// text or metadata renderer of the stand-in has no tracks.
package com.google.android.exoplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    private final List<MediaFormat> formats;

    public TrackRenderer() {
        this(Collections.<MediaFormat>emptyList());
    }

    public TrackRenderer(List<MediaFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    final int getTrackCount() {
        return formats.size();
    }

    final MediaFormat getFormat(int track) {
        return formats.get(track);
    }

    /**
     * Called when the player starts playing the track.
     */
    protected void onEnabled(int track) {
    }

    @Override
    public void handleMessage(int messageType, Object message) {
    }
}
