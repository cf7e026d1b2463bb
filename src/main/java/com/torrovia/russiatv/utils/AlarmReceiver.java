/*
 * Receives an alarm broadcast and starts AlarmService in this package with the same intent,
 * through a wakeful start that keeps the device awake until the service releases it.
 */
package com.torrovia.russiatv.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmReceiver", "onReceive");
        // setComponent changes the incoming intent itself and returns it, so service is that same
        // object, now aimed at AlarmService.
        Intent service = intent.setComponent(new ComponentName(context.getPackageName(),
                AlarmService.class.getName()));
    
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, service);
        setResultCode(Activity.RESULT_OK);
    }
}
