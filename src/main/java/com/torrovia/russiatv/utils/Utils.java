package com.torrovia.russiatv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.selrevio.LBUtils;

/**
 * Shared helpers: the app's preference file, the network test and time rounding.
 */
public class Utils {

    /**
     * Renaming this file leaves every stored value behind in the old file.
     */
    private static final String PREFERENCES_NAME = "russiatv";

    /**
     * The app's one preference file (server urls, ad tags, player state, first run flag).
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static boolean isOnline(Context context) {
        return LBUtils.isInternetOn(context);
    }

    /**
     * Cuts the time down to its whole minute, so 12:30:45.500 gives 12:30:00.000.
     */
    public static long timeToMinute(long time) {
        // Integer division truncates toward zero, so a negative time rounds up: -90 000 gives -60
        // 000.
        return time / 60000 * 60000;
    }
}
