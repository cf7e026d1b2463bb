// Stand-in for ExoPlayer v1's PrivFrame: a private ID3 frame, named by its owner.
package com.google.android.exoplayer.metadata.id3;

public final class PrivFrame extends Id3Frame {
    public static final String ID = "PRIV";

    public final String owner;

    /**
     * Lacks the real frame's private data bytes.
     */
    public PrivFrame(String owner) {
        super(ID);
        this.owner = owner;
    }
}
