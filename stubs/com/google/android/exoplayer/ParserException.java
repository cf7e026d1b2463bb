// Stand-in for ExoPlayer v1's ParserException: a manifest that can't be read.
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
