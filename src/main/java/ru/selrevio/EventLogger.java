/*
 * Formats each DemoPlayer callback as a one-line log entry tagged with the seconds since
 * startSession. One instance serves as the player's listener, info listener and internal error
 * listener, and startSession should come first so the times count from it.
 */
package ru.selrevio;

import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;

import java.util.Locale;

import trikita.log.Log;

/**
 * Logs a DemoPlayer's states, errors and video formats, each with the seconds since startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {
    /**
     * Zero until startSession, so entries before it count from device boot.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d("start [0]");
    }

    public void endSession() {
        Log.d("end [" + getSessionTimeString() + "]");
    }

    // DemoPlayer.Listener

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // For example: state [3.50, true, ready].
        Log.d("state [" + getSessionTimeString() + ", " + playWhenReady + ", "
                + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e("playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        Log.d("videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    // DemoPlayer.InfoListener

    @Override
    public void onVideoFormatEnabled(MediaFormat format) {
        // An adaptive format is logged as that word, any other as bitrate and size, such as
        // 2500000, 1280x720.
        Log.d("videoFormat [" + getSessionTimeString() + ", "
                + (format.adaptive ? "adaptive" : format.bitrate + ", " + format.width + "x"
                + format.height) + "]");
    }

    // DemoPlayer.InternalErrorListener

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e("rendererInitError [" + getSessionTimeString() + "]", e);
    }

    /**
     * 1234 ms after the start gives 1.23; Locale.US keeps the decimal separator a dot.
     */
    private String getSessionTimeString() {
        return String.format(Locale.US, "%.2f",
                (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    /**
     * Any state outside these five ExoPlayer constants prints as ?.
     */
    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "buffering";
            case ExoPlayer.STATE_ENDED:
                return "ended";
            case ExoPlayer.STATE_IDLE:
                return "idle";
            case ExoPlayer.STATE_PREPARING:
                return "preparing";
            case ExoPlayer.STATE_READY:
                return "ready";
            default:
                return "?";
        }
    }
}
