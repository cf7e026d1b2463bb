// Stand-in for ExoPlayer v1's player. Decoding is a device's work, so it plays nothing: it keeps
// the state, the renderers' tracks and their selection, playWhenReady and a position that runs with
// the clock while ready and playing, and tells its listeners on the main looper.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    // The track each renderer has enabled, or TRACK_DISABLED.
    private final int[] enabledTracks;
    private TrackRenderer[] renderers;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    // elapsedRealtime when the position last started running, or -1 while it stands.
    private long runningSinceMs = -1;

    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            updateEnabledTracks();
            setState(STATE_READY);
        }
    };

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
        Arrays.fill(selectedTracks, TRACK_DEFAULT);
        enabledTracks = new int[rendererCount];
        Arrays.fill(enabledTracks, TRACK_DISABLED);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        handler.removeCallbacks(ready);
        this.renderers = renderers;
        setState(STATE_PREPARING);
        handler.post(ready);
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        TrackRenderer renderer = getRenderer(rendererIndex);
        return renderer == null ? 0 : renderer.getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return getRenderer(rendererIndex).getFormat(trackIndex);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
        if (playbackState == STATE_READY) {
            updateEnabledTracks();
        }
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        updateClock();
        notifyListeners();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        this.positionMs = positionMs;
        runningSinceMs = runningSinceMs < 0 ? -1 : SystemClock.elapsedRealtime();
    }

    @Override
    public void stop() {
        disableRenderers();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        listeners.clear();
        disableRenderers();
        setState(STATE_IDLE);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // There is no playback thread here, so a message is delivered at once.
        target.handleMessage(messageType, message);
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // This runs on the caller's thread. ExoPlayer v1 delivers on its playback thread and
        // blocks until then.
        target.handleMessage(messageType, message);
    }

    @Override
    public long getDuration() {
        // This is always UNKNOWN_TIME, whereas ExoPlayer v1 returns the prepared media's duration
        // when it is known.
        return UNKNOWN_TIME;
    }

    // Synchronized with the clock updates: callers may ask from other threads, such as a timer.
    @Override
    public synchronized long getCurrentPosition() {
        return runningSinceMs < 0 ? positionMs
                : positionMs + SystemClock.elapsedRealtime() - runningSinceMs;
    }

    /**
     * Adds the time run so far to the position, then lets it run on only while ready and playing.
     */
    private synchronized void updateClock() {
        positionMs = getCurrentPosition();
        runningSinceMs = playWhenReady && playbackState == STATE_READY
                ? SystemClock.elapsedRealtime() : -1;
    }

    private void setState(int state) {
        if (state != STATE_READY) {
            handler.removeCallbacks(ready);
        }
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        updateClock();
        notifyListeners();
    }

    private void notifyListeners() {
        final boolean playWhenReady = this.playWhenReady;
        final int playbackState = this.playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    private TrackRenderer getRenderer(int rendererIndex) {
        return renderers == null || rendererIndex >= renderers.length ? null : renderers[rendererIndex];
    }

    /**
     * Enables in each renderer the selected track, when it has it.
     */
    private void updateEnabledTracks() {
        for (int i = 0; i < enabledTracks.length; i++) {
            TrackRenderer renderer = getRenderer(i);
            if (renderer == null) {
                continue;
            }
            int track = selectedTracks[i];
            if (track < 0 || track >= renderer.getTrackCount()) {
                track = TRACK_DISABLED;
            }
            if (track == enabledTracks[i]) {
                continue;
            }
            enabledTracks[i] = track;
            if (track != TRACK_DISABLED) {
                renderer.onEnabled(track);
            }
        }
    }

    private void disableRenderers() {
        Arrays.fill(enabledTracks, TRACK_DISABLED);
        renderers = null;
    }
}
