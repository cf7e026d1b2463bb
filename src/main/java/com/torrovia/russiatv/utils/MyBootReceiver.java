package com.torrovia.russiatv.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrovia.russiatv.StorageData;
import com.torrovia.russiatv.api.LiveData;

import java.util.List;

/**
 * After boot, re-registers one alarm per stored reminder.
 */
public class MyBootReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBootReceiver";
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        scheduleAlarms(context);
    }
    
    // Schedule alarms for the stored reminders
    private void scheduleAlarms(Context context) {
        List<LiveData> liveData = StorageData.getListReminde(context);
        for (LiveData live : liveData) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            // The request code is the live id, so each reminder gets its own PendingIntent and one
            // with the same id replaces the older.
            pendingIntent = PendingIntent.getBroadcast(context, live.idLive, intent, 0);
            // RTC does not wake the device; a reminder already in the past fires at once.
            // getListReminde carries the reminder's own time in timeEnd.
            alarmManager.set(AlarmManager.RTC, live.timeEnd, pendingIntent);
        }
    }
}
