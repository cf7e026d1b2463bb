/*
 * Runs an ExoPlayer whose renderers arrive from a RendererBuilder: prepare cancels any earlier
 * build, marks the build as running and asks the builder, which answers with onRenderers or
 * onRenderersError. While the build runs the reported state is STATE_PREPARING, after it the
 * player's own, and maybeReportPlayerState passes each change once to the listeners. The surface
 * is kept in a field and pushed to the video renderer whenever one exists, so setSurface may come
 * before or after the renderers. Listeners added after prepare miss its first report, and release
 * ends the instance.
 */
package ru.selrevio;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose video, audio, text and metadata renderers come from a RendererBuilder,
 * and reports its state to listeners. While backgrounded, the video track is disabled so that only
 * the audio plays.
 */
public class DemoPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    /**
     * Builds the renderers and hands them to onRenderers, or the failure to onRenderersError.
     */
    public interface RendererBuilder {
        /**
         * Answers with onRenderers or onRenderersError on this player, both package-private.
         */
        void buildRenderers(DemoPlayer player);

        /**
         * Drops a build in progress, whose result is then not handed over.
         */
        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    public interface InfoListener {
        void onVideoFormatEnabled(MediaFormat format);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /**
     * The TYPE_ values index both the renderer array of this size and the track type passed to the
     * track methods.
     */
    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    /**
     * Only BUILDING changes the reported state; IDLE and BUILT both defer to the player.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    /**
     * Copy-on-write, so a listener may add another during a callback without breaking the loops
     * below.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    /**
     * Starts as (false, IDLE), so the first report comes with the first difference, such as
     * STATE_PREPARING from prepare.
     */
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean lastReportedPlayWhenReady;

    private Surface surface;
    private TrackRenderer videoRenderer;
    /**
     * Video track selected before backgrounding, selected again when the player comes back.
     */
    private int videoTrackToRestore;
    private boolean backgrounded;

    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    // Cues and ID3 frames would come from the text and metadata renderers. With the ExoPlayer
    // stand-in those have no tracks, so these two listeners are kept but not called.

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    /**
     * Kept even with no renderer yet; onRenderers pushes it once the video renderer exists.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface(false);
    }

    /**
     * Returns once the video renderer has let go of the surface.
     */
    public void blockingClearSurface() {
        // Blocking, so the caller may let the surface be destroyed right after this returns.
        surface = null;
        pushSurface(true);
    }

    public int getTrackCount(int type) {
        return player.getTrackCount(type);
    }

    public MediaFormat getTrackFormat(int type, int index) {
        return player.getTrackFormat(type, index);
    }

    public int getSelectedTrack(int type) {
        return player.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index) {
        player.setSelectedTrack(type, index);
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    /**
     * Backgrounded, the video track is disabled and restored on coming back.
     */
    public void setBackgrounded(boolean backgrounded) {
        // A repeated call would store TRACK_DISABLED as the track to restore, losing the real one.
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            // Read before disabling, since afterwards the selected track is TRACK_DISABLED.
            videoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
            setSelectedTrack(TYPE_VIDEO, ExoPlayer.TRACK_DISABLED);
            blockingClearSurface();
        } else {
            // The surface stays cleared until setSurface is called again.
            setSelectedTrack(TYPE_VIDEO, videoTrackToRestore);
        }
    }

    /**
     * Builds the renderers anew; the state is STATE_PREPARING until the player has them.
     */
    public void prepare() {
        // Before the first build the player has no renderers to stop.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.stop();
        }
        // So a build still running for the previous prepare never reaches onRenderers.
        rendererBuilder.cancel();
        // pushSurface does nothing until the new video renderer arrives.
        videoRenderer = null;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        // Last, so a builder that answers at once finds the state already BUILDING.
        rendererBuilder.buildRenderers(this);
    }

    void onRenderers(TrackRenderer[] renderers) {
        // Stored and given the surface before player.prepare, so the new renderer starts with it.
        videoRenderer = renderers[TYPE_VIDEO];
        pushSurface(false);
        player.prepare(renderers);
        // No report here; the player's next onPlayerStateChanged reports its own state.
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    /**
     * Goes back to IDLE after telling both kinds of listener, so the report shows the player's
     * state instead of STATE_PREPARING.
     */
    void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    /**
     * The build is canceled first, so a late answer cannot prepare the released player; no state
     * is reported.
     */
    public void release() {
        rendererBuilder.cancel();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    /**
     * While building, the player itself may still say STATE_IDLE; this reports STATE_PREPARING
     * instead.
     */
    private int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        return player.getPlaybackState();
    }

    /**
     * The arguments are ignored: the state is read again so the building override applies.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        maybeReportPlayerState();
    }

    @Override
    public void onVideoFormatEnabled(MediaFormat format) {
        if (infoListener != null) {
            infoListener.onVideoFormatEnabled(format);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    /**
     * Reports only changes, so the same state is not told twice.
     */
    private void maybeReportPlayerState() {
        // After prepare with playWhenReady false, (false, IDLE) becomes (false, PREPARING): one
        // report; calling again with nothing changed reports nothing.
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    /**
     * Sends MSG_SET_SURFACE, a null surface included, to the video renderer; the blocking form
     * waits until the renderer has taken it.
     */
    private void pushSurface(boolean blockForSurfacePush) {
        if (videoRenderer == null) {
            return;
        }
        if (blockForSurfacePush) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    surface);
        } else {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }
}
