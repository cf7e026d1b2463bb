/*
 * Requests the data page for one live id with a fixed user agent and no cache, passing the raw
 * string or error straight to the caller's callback; nothing is parsed here.
 */
package com.torrovia.russiatv.api;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import trikita.log.Log;

public class StreamApi {
    public static void getStream(Context context, int identifyLive, FutureCallback<String> onCompliteLoad){
        final String url = "http://player.torrovia.com/iframe/datalive/id/"+identifyLive;
        Log.d(url);
        Ion.with(context)
                .load(url)
                .userAgent("mobile-russiatv-android")
                .noCache()
                .asString()
                .setCallback(onCompliteLoad);

    }

}
