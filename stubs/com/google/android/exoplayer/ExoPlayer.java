// Stand-in for ExoPlayer v1's ExoPlayer interface (only 2.x is served, with a different API): what
// ru.selrevio.DemoPlayer calls. The player decodes nothing; see ExoPlayerImpl.
package com.google.android.exoplayer;

public interface ExoPlayer {

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /**
     * Called on the main looper when the state or playWhenReady changes.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    /**
     * Something the player sends messages to, such as a renderer.
     */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message);
    }

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    int TRACK_DISABLED = -1;
    int TRACK_DEFAULT = 0;

    long UNKNOWN_TIME = -1;

    void addListener(Listener listener);

    int getPlaybackState();

    /**
     * Moves to STATE_PREPARING and then, on the main looper, to STATE_READY.
     */
    void prepare(TrackRenderer... renderers);

    /**
     * 0 until prepare has been given the renderers.
     */
    int getTrackCount(int rendererIndex);

    MediaFormat getTrackFormat(int rendererIndex, int trackIndex);

    /**
     * A track out of the renderer's range, such as TRACK_DISABLED, leaves the renderer disabled.
     */
    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    /**
     * UNKNOWN_TIME: the stand-in reads no media playlist, and a live stream has no duration.
     */
    long getDuration();

    long getCurrentPosition();
}
