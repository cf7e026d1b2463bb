/*
 * Holds ad configuration: a repeat period, per-screen on and repeat flags, and ad unit IDs keyed
 * by network and placement.
 */
package com.torrovia.russiatv.ads;

import android.support.v4.util.ArrayMap;
import android.util.SparseBooleanArray;

import java.util.Map;

public class AdsModel {
    /**
     * Minimum gap between fullscreen attempts, in seconds; AdsMain multiplies it by 1000.
     */
    public int repeat_period;

    public boolean show_banner_startscreen;
    public boolean show_banner_startscreen_repeat;
    public boolean show_fullscreen_startscreen;
    public boolean show_fullscreen_startscreen_repeat;

    public boolean show_banner_tvscreen;
    public boolean show_banner_tvscreen_repeat;
    public boolean show_fullscreen_tvscreen;
    public boolean show_fullscreen_tvscreen_repeat;

    public boolean show_banner_livescreen;
    public boolean show_banner_livescreen_repeat;
    public boolean show_fullscreen_livescreen;
    public boolean show_fullscreen_livescreen_repeat;

    public boolean show_banner_video;
    public boolean show_banner_video_repeat;

    /**
     * The outer key is a network name constant and the inner key a placement constant such as
     * FULLSCREEN or BANNER. Each value is the ID string that network expects.
     */
    public Map<String, Map<String, String>> section_id = new ArrayMap<>();

    /**
     * Keyed by the screen constants below. AdsMain reads these arrays, and a missing key reads as
     * false.
     */
    public SparseBooleanArray showBanner = new SparseBooleanArray();
    public SparseBooleanArray showBannerRepeat = new SparseBooleanArray();
    public SparseBooleanArray showFullscreen = new SparseBooleanArray();
    public SparseBooleanArray showFullscreenRepeat = new SparseBooleanArray();

    /**
     * Screen IDs used as keys in the arrays above and in AdsMain's shown-ad maps.
     */
    public final static int START_SCREEN = 0;
    public final static int TV_SCREEN = 1;
    public final static int LIVE_SCREEN = 2;
    public final static int VIDEO_SCREEN = 3;

    public final static String YANDEX = "yandex_adfox";
    public final static String MYTARGET = "myTarget";
    public final static String GOOGLE = "google";

    public static final String FULLSCREEN = "fullscreen";
    public static final String BANNER = "banner";
    public static final String PREROLL = "preroll";
}
