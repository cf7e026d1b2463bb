/*
 * Wraps a DemoPlayer fed by an HLS renderer behind the ILBPlayer interface, playing one URL on a
 * SurfaceView inside an AspectRatioFrameLayout. The player is built lazily by preparePlayer,
 * called from play() or seekTo(), and torn down by releasePlayer, which saves the position so the
 * next build seeks back to it. A player is also rebuilt when the URL or the audio capabilities
 * change. State callbacks go to the registered StateChanged listener, and each READY state
 * rebuilds the sorted list of selectable video qualities. Surface callbacks attach and detach the
 * player's output, while the ratio toggle switches the frame between filling its parent and an
 * enlarged size.
 */
package ru.selrevio;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.torrovia.russiatv.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class LBExoPlayer implements
        ILBPlayer,
        SurfaceHolder.Callback,
        DemoPlayer.Listener,
        DemoPlayer.CaptionListener,
        DemoPlayer.Id3MetadataListener,
        AudioCapabilitiesReceiver.Listener {
    private final Context mContext;

    private final View root;
    private final View shutterView;
    private final AspectRatioFrameLayout videoFrame;
    private final SurfaceView surfaceView;
    private final TextView debugTextView;
    private final TextView playerStateTextView;

    private DemoPlayer player;
    /**
     * True after a new player is built or after onError; preparePlayer calls prepare() only while
     * it is set, so play() after an error re-prepares the existing player instead of only resuming
     * it.
     */
    private boolean playerNeedsPrepare;

    private final View toogle_video_ratio;
    private final View controller;
    /**
     * Result of the last surfaceChanged comparison between the screen ratio and the surface ratio.
     */
    private boolean needShowRatio;
    /**
     * True while the video frame has the enlarged size set by bigRation or onFullscrin.
     */
    private boolean isRatio = false;
    /**
     * Rebuilt in place on every READY state; each entry's id is the video renderer's track index,
     * not its position after sorting.
     */
    private List<QualityModel> qualityVideo = new ArrayList<>();
    /**
     * A video track chosen while no player exists; -1 means none is pending.
     */
    private int newQualityVideoId = -1;

    /**
     * Position in milliseconds, saved by releasePlayer or set by seekTo, that the next newly built
     * player seeks to.
     */
    private long playerPosition;
    private boolean enableBackgroundAudio;

    private StateChanged stateChanged;

    private EventLogger eventLogger;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private String urlVideo;
    /**
     * Set by the first onFullscrin call, so the automatic enlargement on READY happens once per
     * instance.
     */
    private boolean firstRation;

    /**
     * Label that buildTrackName gives adaptive formats; weight() maps it to 0 so it sorts first in
     * the quality list.
     */
    public static final String AUTO_QUALITY = "Автоматически";

    /**
     * The ratio button and the controller are looked up in root's parent, so root must already be
     * attached to a parent view. The audio capabilities receiver registered here is unregistered
     * by destroy().
     */
    public LBExoPlayer(Context context, View root) {
        this.root = root;
        mContext = context;

        // Obtain views.
        shutterView = root.findViewById(R.id.shutter);

        videoFrame = (AspectRatioFrameLayout) root.findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) root.findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        toogle_video_ratio = ((View) root.getParent()).findViewById(R.id.toogle_video_ratio);
        controller = ((View) root.getParent()).findViewById(R.id.controller);
        debugTextView = (TextView) root.findViewById(R.id.debug_text_view);
        playerStateTextView = (TextView) root.findViewById(R.id.player_state_view);

        // Install the shared CookieManager as the default cookie handler.
        if (CookieHandler.getDefault() != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(mContext, this);
        audioCapabilitiesReceiver.register();
    }

    @Override
    public void setVideoURL(String videoURL) {
        urlVideo = videoURL;
        // A player built from the old URL is released, so the next play() builds one from the new.
        releasePlayer();
    }

    @Override
    public void play() {
        // With no URL there is nothing to build the renderer from, so nothing is played.
        if (urlVideo == null) {
            new NullPointerException();
            return;
        }

        // Playing in the foreground clears background mode. A missing player, or one marked for
        // preparation, goes through preparePlayer; otherwise the existing player resumes and
        // leaves background mode.
        enableBackgroundAudio = false;
        if (player == null || playerNeedsPrepare) {
            preparePlayer(true);
        } else {
            player.setPlayWhenReady(true);
            player.setBackgrounded(false);
        }

    }


    @Override
    public void pause() {
        // pause() and stop() behave the same: the player and its position are kept, so a later
        // play() resumes where it stopped.
        Log.d("player pause");
        onHidden();
    }

    @Override
    public void stop() {
        Log.d("player stop");
        onHidden();

    }

    @Override
    public void destroy() {
        // Must be the last call on this instance, since the receiver is unregistered and the
        // player released.
        audioCapabilitiesReceiver.unregister();
        releasePlayer();

    }

    /**
     * With background audio off, playback is paused; with it on, the player keeps playing and is
     * only marked as backgrounded.
     */
    private void onHidden() {
        if (!enableBackgroundAudio) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } else if (player != null) {
            player.setBackgrounded(true);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 without a player; the player's millisecond position is narrowed to int.
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Returns -1 without a player, so callers can tell an unknown duration from a zero one.
        return player == null ? -1 : (int) player.getDuration();
    }


    @Override
    public void seekTo(int time) {
        // Without a player the time is stored and a player is built paused; preparePlayer then
        // seeks it to the stored time.
        if (player != null) {
            player.seekTo(time);
        } else {
            playerPosition = time;
            preparePlayer(false);
        }
    }

    @Override
    public void onStateChanged(StateChanged listener) {
        this.stateChanged = listener;
    }

    // AudioCapabilitiesReceiver.Listener methods

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // Rebuilds the player so the new audio capabilities take effect: releasePlayer saves the
        // position, preparePlayer seeks back to it and restores playWhenReady, and the
        // backgrounded flag is reapplied afterwards.
        if (player == null) {
            return;
        }
        boolean backgrounded = player.getBackgrounded();
        boolean playWhenReady = player.getPlayWhenReady();
        releasePlayer();
        preparePlayer(playWhenReady);
        player.setBackgrounded(backgrounded);
    }

    // Internal methods

    private DemoPlayer.RendererBuilder getRendererBuilder() {
        // The renderer builder always targets the current urlVideo as an HLS stream.
        String userAgent = Util.getUserAgent(mContext, "ExoPlayerDemo");
        return new HlsRendererBuilder(mContext, userAgent, urlVideo);
    }

    /**
     * Builds and wires a new player only when none exists, prepares it only when
     * playerNeedsPrepare is set, and on every call attaches the surface and applies playWhenReady.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new DemoPlayer(getRendererBuilder());
            player.setCaptionListener(new DemoPlayer.CaptionListener() {
                @Override
                public void onCues(List<Cue> cues) {
                    for (Cue cue : cues) {
                        Log.d("onCues", cue.text);
                    }
                }
            });
            // A quality chosen before the player existed is applied once to the video renderer,
            // then cleared.
            if (newQualityVideoId >= 0) {
                player.setSelectedTrack(DemoPlayer.TYPE_VIDEO, newQualityVideoId);
                newQualityVideoId = -1;
            }
            Log.d("cue select track", player.getSelectedTrack(DemoPlayer.TYPE_TEXT));
            // Selects track 1 of the text renderer unconditionally.
            player.setSelectedTrack(DemoPlayer.TYPE_TEXT, 1);
            // Listeners are added only to a freshly built player, so reusing a player never
            // registers them twice.
            player.addListener(this);

            player.setMetadataListener(this);
            // The saved position is applied before prepare(), so a rebuilt player starts where the
            // released one stopped.
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // If the holder has no surface yet, surfaceCreated attaches it once the surface exists.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    private void releasePlayer() {
        if (player != null) {
            // Saving the position here is what lets a rebuilt player resume at the same point.
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    // Player.Listener implementation

    Handler h = new Handler();
    /**
     * Retry seeks done since the last READY state; READY resets it to 0.
     */
    int countReloadSeekTo = 0;
    /**
     * Seeks to the start to retry loading; it does nothing if the player was released meanwhile.
     */
    Runnable reloadSeekTo = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                player.seekTo(0);
                countReloadSeekTo++;
            }
        }
    };

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Without a listener nothing is processed, including the quality list and the first-time
        // enlargement.
        if (stateChanged == null) {
            return;
        }
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                stateChanged.onLoad();
                Log.d("buffering getDuration", player.getDuration());
                // While buffering with no known duration, a seek to 0 is scheduled 3 seconds
                // later, at most while fewer than 3 retries have run. For example, a stream that
                // buffers three times with duration -1 gets seeks at counts 0, 1 and 2, then none
                // more until READY.
                if (countReloadSeekTo < 3) {
                    if (player.getDuration() <= 0) {
                        h.postDelayed(reloadSeekTo, 3000);
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                stateChanged.onEnd();
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                stateChanged.onStart();
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                stateChanged.onLoad();
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                if (player != null) {
                    // The quality list is rebuilt from the video renderer on every READY, so ids
                    // always match the current player's track indices.
                    qualityVideo.clear();
                    for (int i = 0; i < player.getTrackCount(DemoPlayer.TYPE_VIDEO); i++) {
                        String name = buildTrackName(player.getTrackFormat(DemoPlayer.TYPE_VIDEO, i));
                        qualityVideo.add(new QualityModel(i, name));
                    }
                    // Sorting reorders list positions only; ids keep their track indices, so
                    // setQualityVideo still gets the right track.
                    sortQuality();
                    Log.d("cue", player.getTrackCount(DemoPlayer.TYPE_TEXT));
                }
                stateChanged.onStart();
                // Reaching READY cancels any pending retry seek and resets the retry count.
                h.removeCallbacks(reloadSeekTo);
                countReloadSeekTo=0;
                // The first READY enlarges the frame once; later READY states skip it.
                onFullscrin();
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d(text);
        playerStateTextView.setText(text);

    }

    /**
     * Exchange sort that orders entries by ascending weight: for each j, every i with a larger
     * weight is swapped into j. For names "1500", "Автоматически", "800", the result is
     * AUTO_QUALITY, then "800", then "1500".
     */
    private void sortQuality() {
        Log.d("-------before");
        for (QualityModel qm : qualityVideo) {
            Log.d("qm", qm.id, qm.name);
        }

        for (int j = 0; j < qualityVideo.size(); j++) {
            for (int i = 0; i < qualityVideo.size(); i++) {
                if (weight(qualityVideo.get(j).name) < weight(qualityVideo.get(i).name)) {
                    QualityModel temp = qualityVideo.get(j);
                    qualityVideo.set(j, qualityVideo.get(i));
                    qualityVideo.set(i, temp);
                }
            }
        }
        Log.d("-------after");
        for (QualityModel qm : qualityVideo) {
            Log.d("qm", qm.id, qm.name);
        }
    }

    /**
     * AUTO_QUALITY weighs 0, a numeric name weighs its value in kbps, and any other name such as
     * "unknown" weighs 10000. For example "800" gives 800.
     */
    private int weight(String name) {
        if (name.equals(AUTO_QUALITY)) return 0;
        try {
            return Integer.valueOf(name);
        } catch (NumberFormatException e) {
            return 10000;
        }
    }

    @Override
    public void onError(Exception e) {
        // Only marks the player for preparation; the next play() then calls prepare() again on the
        // same player.
        playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The shutter covering the frame is hidden once the video has a size.
        shutterView.setVisibility(View.GONE);
        // Display ratio is width times pixel aspect over height, with 1 when height is 0. For
        // example 1280x720 with pixel ratio 1.0 gives 1.777.
        float ration = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;

        videoFrame.setAspectRatio(ration);

    }

    @Override
    public void toogleScaleRatio() {
        Log.d("toogleScaleRatio");
        // Switches between the enlarged and the parent-filling frame size, then updates the button
        // icon to match.
        if (!isRatio) {
            bigRation();
        } else {
            smallRation();
        }
        toogleVideoBtnBackground();
    }


    @Override
    public boolean isRatio() {
        return !isRatio;
    }

    @Override
    public List<QualityModel> getQualityVideo() {
        // The same list instance is returned, so it changes when the next READY state rebuilds it.
        return qualityVideo;
    }

    @Override
    public void setQualityVideo(int trackId) {
        if (player == null) {
            newQualityVideoId = trackId;
        } else {
            player.setSelectedTrack(DemoPlayer.TYPE_VIDEO, trackId);
        }

    }

    /**
     * The width fills the parent and the height is set to the larger screen side. For example, on
     * a 1080x1920 screen the frame becomes 1920 pixels tall, in either orientation.
     */
    private void bigRation() {
        isRatio = true;
        ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (LBUtils.getHeightScreen(mContext) > LBUtils.getWidthScreen(mContext)) {
            lp.height = (int) LBUtils.getHeightScreen(mContext);
        } else {
            lp.height = (int) LBUtils.getWidthScreen(mContext);
        }
        videoFrame.setLayoutParams(lp);
    }

    private void smallRation() {
        isRatio = false;
        ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoFrame.setLayoutParams(lp);
    }

    /**
     * Applies the same enlargement as bigRation, and sets the button icon, only on the first call;
     * firstRation blocks later calls.
     */
    private void onFullscrin() {
        if (firstRation) return;
        firstRation = true;
        isRatio = true;
        toogleVideoBtnBackground();
        ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (LBUtils.getHeightScreen(mContext) > LBUtils.getWidthScreen(mContext)) {
            lp.height = (int) LBUtils.getHeightScreen(mContext);
        } else {
            lp.height = (int) LBUtils.getWidthScreen(mContext);
        }
        videoFrame.setLayoutParams(lp);
    }

    private void toogleVideoBtnBackground() {
        // The collapse icon is shown while the frame is enlarged, the plain ratio icon otherwise.
        if (isRatio) {
            ((ImageButton) toogle_video_ratio).setImageDrawable(mContext.getResources().getDrawable(R.drawable.lb_bg_btn_aspect_ratio_collapse));
        } else {
            ((ImageButton) toogle_video_ratio).setImageDrawable(mContext.getResources().getDrawable(R.drawable.lb_bg_btn_aspect_ratio));
        }
    }


    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the surface that has just been created; preparePlayer may have run before it
        // existed.
        if (player != null) {
            player.setSurface(holder.getSurface());

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The screen's long-to-short side ratio is compared with the surface's width-to-height
        // ratio. For example, a 2160x1080 screen gives 2.0 and a 1920x1080 surface gives 1.777, a
        // gap of 0.22, so needShowRatio becomes true.
        float surfaceRatio = (float) surfaceView.getWidth() / surfaceView.getHeight();

        Log.d("onVideoSizeChanged 2", LBUtils.getRatioScreen(mContext), surfaceRatio);
        if ((LBUtils.getRatioScreen(mContext) - surfaceRatio) > 0.1F) {
            needShowRatio = true;
        } else {
            needShowRatio = false;
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaches the player's output before the surface is destroyed, blocking until it is
            // detached.
            player.blockingClearSurface();
        }
    }

    @Override
    public boolean isNeedShowRatio() {
        return needShowRatio;
    }

    @Override
    public void onCues(List<Cue> cues) {
        Log.d("cue", cues);
    }

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        // Each frame is logged with the fields of its type; TXXX, PRIV and GEOB frames get their
        // own fields, and any other frame only its id.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(String.format("ID3 TimedMetadata %s: owner=%s",
                        privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i(String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    // Misc


    @Override
    public boolean haveQualityVideo() {
        // Counts the entries of the list built at the last READY state, the adaptive entry
        // included.
        return qualityVideo.size() > 2;
    }

    @Override
    public void enableBackgroundAudio(boolean enable) {
        // Disabling releases the player, so the next play() rebuilds it at the saved position.
        // Enabling only marks a live player as backgrounded. In both cases the shutter is shown
        // again until the next video size callback hides it.
        enableBackgroundAudio = enable;
        if (!enableBackgroundAudio) {
            releasePlayer();
        } else if (player != null) {
            player.setBackgrounded(true);
        }
        shutterView.setVisibility(View.VISIBLE);
    }

    private String buildTrackName(MediaFormat format) {
        // Adaptive formats get AUTO_QUALITY. Video tracks are named by bitrate alone, so weight()
        // can parse them. Audio tracks join language, channels and sample rate, and bitrate. Any
        // name that comes out empty becomes "unknown".
        if (format.adaptive) {
            return AUTO_QUALITY;
        }
        String trackName;
        if (MimeTypes.isVideo(format.mimeType)) {
            trackName = buildBitrateString(format);
        } else if (MimeTypes.isAudio(format.mimeType)) {
            trackName = joinWithSeparator(joinWithSeparator(buildLanguageString(format), buildAudioPropertyString(format)),
                    buildBitrateString(format));
        } else {
            trackName = joinWithSeparator(buildLanguageString(format), buildBitrateString(format));
        }

        return trackName.length() == 0 ? "unknown" : trackName;
    }

    private String joinWithSeparator(String first, String second) {
        // An empty part is dropped instead of leaving a stray separator. For example ("en", "")
        // gives "en", and ("en", "128") gives "en, 128".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }

    private String buildResolutionString(MediaFormat format) {
        return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    private String buildAudioPropertyString(MediaFormat format) {
        return format.channelCount == MediaFormat.NO_VALUE || format.sampleRate == MediaFormat.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private String buildBitrateString(MediaFormat format) {
        // Bitrate in kbps, truncated. For example 1500000 gives "1500"; a missing bitrate gives
        // "".
        return format.bitrate == MediaFormat.NO_VALUE ? "" : format.bitrate / 1000 + "";
    }

    private static String buildLanguageString(MediaFormat format) {
        // "und" is treated like a missing language, so it adds nothing to the name.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }


    /**
     * Shared by every instance and installed as the default handler by the constructor; it accepts
     * cookies only from the server of the original request.
     */
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

}
