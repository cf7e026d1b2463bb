// Stand-in for ExoPlayer v1's HLS playlists: the variants of a master playlist. A media playlist,
// which is the stream's one rendition, has none.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

public final class HlsPlaylist {

    /**
     * One #EXT-X-STREAM-INF entry; width and height are MediaFormat.NO_VALUE without RESOLUTION.
     */
    public static final class Variant {
        public final int bitrate;
        public final int width;
        public final int height;

        public Variant(int bitrate, int width, int height) {
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
        }
    }

    public final List<Variant> variants;

    public HlsPlaylist(List<Variant> variants) {
        this.variants = Collections.unmodifiableList(variants);
    }
}
