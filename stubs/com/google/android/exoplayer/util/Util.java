// Stand-in for ExoPlayer v1's Util: the user agent the player sends.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private Util() {
    }

    /**
     * For example "ExoPlayerDemo/1.10.2 (Linux;Android 8.1.0) ExoPlayerLib/1 (stand-in)".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // The library puts its own version after ExoPlayerLib/.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/1 (stand-in)";
    }
}
