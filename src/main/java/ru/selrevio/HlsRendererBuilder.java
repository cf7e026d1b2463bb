package ru.selrevio;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds DemoPlayer's renderers for an HLS stream from its master playlist: the video renderer gets
 * an adaptive track (when there is more than one variant) followed by a track per variant.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final String url;

    /**
     * Only the latest build is held; cancel marks it, then forgets it.
     */
    private AsyncRendererBuilder currentAsyncBuilder;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        // The fetch callbacks and the video renderer's events both arrive on the main looper.
        currentAsyncBuilder = new AsyncRendererBuilder(new Handler(context.getMainLooper()), player);
        currentAsyncBuilder.init();
    }

    @Override
    public void cancel() {
        if (currentAsyncBuilder != null) {
            // The flag is set on the builder object itself, because the fetcher still holds it and
            // will call it later.
            currentAsyncBuilder.canceled = true;
            currentAsyncBuilder = null;
        }
    }

    /**
     * One build: fetches the playlist, then hands the renderers or the error to the player on the
     * main looper, unless canceled meanwhile.
     */
    private final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {
        private final Handler mainHandler;
        private final DemoPlayer player;
        private boolean canceled;

        AsyncRendererBuilder(Handler mainHandler, DemoPlayer player) {
            this.mainHandler = mainHandler;
            this.player = player;
        }

        void init() {
            new ManifestFetcher<>(url, userAgent, new HlsPlaylistParser())
                    .singleLoad(mainHandler.getLooper(), this);
        }

        @Override
        public void onSingleManifestError(IOException e) {
            // A canceled build stays silent, so a newer prepare() sees no stale error.
            if (canceled) {
                return;
            }
            player.onRenderersError(e);
        }

        @Override
        public void onSingleManifest(HlsPlaylist playlist) {
            // A canceled build hands over nothing.
            if (canceled) {
                return;
            }
            List<MediaFormat> videoFormats = new ArrayList<>();
            if (playlist.variants.isEmpty()) {
                // A media playlist: the stream's one rendition, of unknown bitrate and size.
                videoFormats.add(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264,
                        MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE));
            } else {
                // The adaptive track comes first only with several variants, so variant tracks
                // then start at index 1, otherwise at 0.
                if (playlist.variants.size() > 1) {
                    videoFormats.add(MediaFormat.createAdaptiveVideoFormat(MimeTypes.VIDEO_H264));
                }
                for (HlsPlaylist.Variant variant : playlist.variants) {
                    videoFormats.add(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264,
                            variant.bitrate, variant.width, variant.height));
                }
            }

            // Filled at the TYPE_ indices that DemoPlayer reads.
            TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
            // The player is the event listener, so video size and format changes reach
            // DemoPlayer's listeners.
            renderers[DemoPlayer.TYPE_VIDEO] =
                    new MediaCodecVideoTrackRenderer(videoFormats, mainHandler, player);
            // The stand-in's audio, text and metadata renderers have no tracks.
            renderers[DemoPlayer.TYPE_AUDIO] = new TrackRenderer();
            renderers[DemoPlayer.TYPE_TEXT] = new TrackRenderer();
            renderers[DemoPlayer.TYPE_METADATA] = new TrackRenderer();
            player.onRenderers(renderers);
        }
    }
}
