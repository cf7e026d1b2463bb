// Stand-in for ExoPlayer v1's GeobFrame: a general encapsulated object ID3 frame.
package com.google.android.exoplayer.metadata.id3;

public final class GeobFrame extends Id3Frame {
    public static final String ID = "GEOB";

    public final String mimeType;
    public final String filename;
    public final String description;

    /**
     * Lacks the real frame's data bytes.
     */
    public GeobFrame(String mimeType, String filename, String description) {
        super(ID);
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
    }
}
