/*
 * Polls connectivity every two seconds on a Handler bound to the creating thread and reports only
 * changes. The runnable compares Utils.isOnline with the last known state in connect and calls
 * onDisconnect or onConnect on the one registered OnListener when they differ. connect starts
 * true, so a device already online gets no callback at first, and one already offline gets
 * onDisconnect on the first check. onResume starts the loop, and onPause removes every pending
 * post to stop it.
 */
package com.torrovia.russiatv.utils;

import android.content.Context;
import android.os.Handler;

import com.torrovia.russiatv.OnListener;

import trikita.log.Log;

public class Connect {

    private boolean connect = true;
    private Context mContext;
    private OnListener listeners;
    private Handler handler;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            Log.d("connectsss", connect, Utils.isOnline(mContext));

            if(connect && !Utils.isOnline(mContext)) {
                connect = false;
                callDisconnectListeners();
            }

            if(!connect && Utils.isOnline(mContext)) {
                connect = true;
                callConnectListeners();
            }

            //Repeat this the same runnable code block again another 2 seconds
            //'this' is referencing the Runnable object
            handler.postDelayed(this, 2 * 1000);
        }
    };

    public Connect(Context context) {
        mContext = context;
        handler = new Handler();

    }

    public void addListener(OnListener listeners) {
        // Replaces any earlier listener; only one is held.
        this.listeners  = listeners;
    }

    private void callDisconnectListeners () {
        if(listeners != null) {
            listeners.onDisconnect();
        }
    }

    private void callConnectListeners() {
        if(listeners != null) {
            listeners.onConnect();
        }
    }

    public void onPause() {
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);
    }

    public void onResume() {
        handler.postDelayed(runnable, 2 * 1000);
    }
}
