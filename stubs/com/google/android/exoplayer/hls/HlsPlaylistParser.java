// Stand-in for ExoPlayer v1's HlsPlaylistParser: reads the variants of a master playlist, each an
// #EXT-X-STREAM-INF line (BANDWIDTH, RESOLUTION) closed by its URI line. A media playlist, with
// segments instead, parses to no variants; anything else is a ParserException.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    private static final String TAG_PLAYLIST_HEADER = "#EXTM3U";
    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String TAG_MEDIA_DURATION = "#EXTINF:";
    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION:";

    // Anchored at an attribute's start, so AVERAGE-BANDWIDTH is not taken for BANDWIDTH.
    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("(?:^|,)RESOLUTION=(\\d+)x(\\d+)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line != null && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        if (line == null || !line.trim().startsWith(TAG_PLAYLIST_HEADER)) {
            throw new ParserException("Not an HLS playlist: " + connectionUrl);
        }
        List<HlsPlaylist.Variant> variants = new ArrayList<>();
        boolean hasSegments = false;
        String streamInf = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(TAG_STREAM_INF)) {
                streamInf = line.substring(TAG_STREAM_INF.length());
            } else if (line.startsWith(TAG_MEDIA_DURATION) || line.startsWith(TAG_TARGET_DURATION)) {
                // Unlike ExoPlayer, which parses a media playlist's segments, durations and keys,
                // this stub only notes that segments exist and returns a playlist with no
                // variants.
                hasSegments = true;
            } else if (!line.isEmpty() && !line.startsWith("#") && streamInf != null) {
                // The URI line only closes the entry here, where ExoPlayer's variant also keeps
                // that URI, resolved against the playlist's URL, and reads CODECS too.
                variants.add(parseVariant(streamInf, connectionUrl));
                streamInf = null;
            }
        }
        if (variants.isEmpty() && !hasSegments) {
            throw new ParserException("Neither variants nor segments in " + connectionUrl);
        }
        return new HlsPlaylist(variants);
    }

    private static HlsPlaylist.Variant parseVariant(String attributes, String connectionUrl)
            throws ParserException {
        Matcher bandwidth = BANDWIDTH.matcher(attributes);
        if (!bandwidth.find()) {
            throw new ParserException("No BANDWIDTH in #EXT-X-STREAM-INF of " + connectionUrl);
        }
        try {
            int bitrate = Integer.parseInt(bandwidth.group(1));
            Matcher resolution = RESOLUTION.matcher(attributes);
            if (!resolution.find()) {
                return new HlsPlaylist.Variant(bitrate, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE);
            }
            return new HlsPlaylist.Variant(bitrate, Integer.parseInt(resolution.group(1)),
                    Integer.parseInt(resolution.group(2)));
        } catch (NumberFormatException e) {
            throw new ParserException("Bad number in #EXT-X-STREAM-INF of " + connectionUrl);
        }
    }
}
