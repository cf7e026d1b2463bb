/*
 * Sends analytics in two ways. The eventSend and eventSendAds overloads that take a Context send
 * Google Analytics events through one lazily created tracker cached in mTrackers, and log each
 * event. The three-argument eventSend takes its category from the static orientation field, so
 * orientation should be set before it is used, or the category is null. The WebView overload
 * drives a statistics page instead: on init it loads that page, and two seconds later it pushes
 * the event into the page's window.stat through a javascript: URL.
 */
package com.torrovia.russiatv.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torrovia.russiatv.ads.AdsModel;

import java.util.HashMap;

import trikita.log.Log;

public class Analitics {

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    public static String packageName;
    /**
     * Not assigned in this class; it is the category for the three-argument eventSend and appears
     * in the log line of each Context-based overload.
     */
    public static String orientation;
    /**
     * getTracker stores only the GLOBAL_TRACKER entry in this map.
     */
    public static HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public static final String UI_ACTION = "ui_action";
    public static final String EVENTS = "events";
    public static final String ERROR = "error";

    public static final String PHONE = "phone";
    public static final String TABLET = "tablet";

    public static final String EFIR = "efir";
    public static final String MAIN = "main";
    public static final String TRANS = "trans";

    public static final String OPEN_SCREEN = "openScreen";
    public static final String OPEN_CHANEL = "openChannel";
    public static final String OPEN_TRANS = "openTrans";

    public static final String START = "start";
    public static final String FINISH = "finish";

    public static final String BUFFERING = "buffering";
    public static final String ERROR_VIDEO_PLAYER = "error video player";
    public static final String ERROR_REGION = "error region";
    public static final String ERROR_GET_URL_M3U8 = "error get url m3u8";
    public static final String OPEN_URL = "open url";

    public static final String INTERNET_ENABLE = "internet enable";
    public static final String INTERNET_DISABLE = "internet disable";

    public static final String INSTALL = "install";

    public static final String ADVERTISING = "advertising";
    public static final String LIVE_ID = "remoteLiveId/";

    public enum TrackerName {
        GLOBAL_TRACKER,
    }

    /**
     * Creates the tracker on the first call and returns the cached one afterwards; synchronized so
     * that two threads cannot both find the key missing and create two trackers.
     */
    static synchronized Tracker getTracker(Context c) {
        if (!mTrackers.containsKey(TrackerName.GLOBAL_TRACKER)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(c);
            Tracker t = analytics.newTracker(PROPERTY_ID);
            mTrackers.put(TrackerName.GLOBAL_TRACKER, t);
        }
        return mTrackers.get(TrackerName.GLOBAL_TRACKER);
    }

    /**
     * Example: with orientation set to PHONE, eventSend(c, OPEN_SCREEN, MAIN) sends category
     * phone, action openScreen and label main.
     */
    public static void eventSend(Context context, String action, String label) {
        getTracker(context)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(orientation)
                        .setAction(action)
                        .setLabel(label)
                        .build());

        Log.d("analitics", orientation + " " + action + " " + label);
    }

    /**
     * Explicit category; orientation appears only in the log line.
     */
    public static void eventSend(Context context, String category, String action, String label) {
        getTracker(context)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());

        Log.d("analitics", orientation + " " + category + " " + action + " " + label);
    }

    /**
     * Screen ids of AdsModel map to screen labels; any other value sends an empty label.
     */
    public static void eventSendAds(Activity context, String category, String action, int type) {
        String label = "";
        // Example: type AdsModel.LIVE_SCREEN selects live_screen. The AdsModel values must be
        // compile-time constants to serve as case labels.
        switch (type) {
            case AdsModel.START_SCREEN:
                label = "start_screen";
                break;
            case AdsModel.TV_SCREEN:
                label = "tv_screen";
                break;
            case AdsModel.LIVE_SCREEN:
                label = "live_screen";
                break;
            case AdsModel.VIDEO_SCREEN:
                label = "video_screen";
                break;
        }

        getTracker(context)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());

        Log.d("analitics", orientation + " " + category + " " + action + " " + label);
    }
    
    /**
     * Same mapping as the Activity overload; Java picks that one when the argument's static type
     * is Activity.
     */
    public static void eventSendAds(Context context, String category, String action, int type) {
        String label = "";
        switch (type) {
            case AdsModel.START_SCREEN:
                label = "start_screen";
                break;
            case AdsModel.TV_SCREEN:
                label = "tv_screen";
                break;
            case AdsModel.LIVE_SCREEN:
                label = "live_screen";
                break;
            case AdsModel.VIDEO_SCREEN:
                label = "video_screen";
                break;
        }
        
        getTracker(context)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
        
        Log.d("analitics", orientation + " " + category + " " + action + " " + label);
    }

    public static void eventSend(final String event, int id_video, String brand_id, final String param, final WebView webViewAnal) {

        // enable Javascript
        webViewAnal.getSettings().setJavaScriptEnabled(true);

        // Only init loads the page; other events just push to window.stat, so an earlier init must
        // have loaded the page into this same WebView.
        if (event.equals("init")) {

            // id_video is written as a decimal number, e.g. 42 gives id=42 followed by the fixed
            // sid and isVod parameters.
            String initUrl = "https://player.example/iframe/stat?id="+id_video+"&sid=live_android&isVod=0";

            // An empty brand_id adds no brand_id parameter; a null one throws NullPointerException
            // at equals.
            if (!brand_id.equals("")) {
                initUrl += "&brand_id=" + brand_id;
            }
            // load the statistics page into the webview
            webViewAnal.loadUrl(initUrl);
        }

        // The two-second delay gives the page time to load before the push. new Handler() binds to
        // the calling thread's Looper, so this must be called on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Example: event seek with param 12 builds javascript:window.stat.push('seek',
                // {seekTime:12}); param goes in as raw script text, so it must already be a valid
                // JavaScript value.
                String jsStr= "javascript:window.stat.push('" + event;

                if (event.equals("seek")) {
                    jsStr += "', {seekTime:"+param+"});";
                } else if (event.equals("fullscreen")) {
                    jsStr += "', {fullscreenMode:"+param+"});";
                }else{
                    jsStr += "');";
                }

                webViewAnal.loadUrl(jsStr);
            }
        }, 2000);
    }
}
