// Stand-in for ExoPlayer v1's TxxxFrame: a user-defined text ID3 frame.
package com.google.android.exoplayer.metadata.id3;

public final class TxxxFrame extends Id3Frame {
    public static final String ID = "TXXX";

    public final String description;
    public final String value;

    public TxxxFrame(String description, String value) {
        super(ID);
        this.description = description;
        this.value = value;
    }
}
