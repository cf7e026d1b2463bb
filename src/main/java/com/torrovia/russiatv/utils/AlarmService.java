/*
 * Turns a fired alarm into a reminder notification. onHandleIntent runs on the IntentService
 * worker thread, calls sendNotification, then releases the wake lock that AlarmReceiver took.
 * sendNotification reads one stored reminder through StorageData and removes it from storage
 * before notifying. It then makes sure the channel exists on Android O and later and posts a
 * high-priority notification with the reminder name and start time; tapping it opens MainActivity.
 * With no stored reminder it returns without posting anything.
 */
package com.torrovia.russiatv.utils;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torrovia.russiatv.MainActivity;
import com.torrovia.russiatv.R;
import com.torrovia.russiatv.StorageData;
import com.torrovia.russiatv.api.LiveData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmService extends IntentService {
    
    private static final String TAG = "AlarmService";
    /**
     * Channel id used both when creating the channel and when building the notification, so the
     * two must stay the same.
     */
    private static final String CHANNEL_ID = "reminde";
    /**
     * Fixed id: a new reminder notification replaces one from this service that is still shown,
     * rather than adding a second.
     */
    private static final int NOTIFICATION_ID = 61513;
    
    public AlarmService() {
        super("AlarmService");
    }
    
    @Override
    public void onHandleIntent(Intent intent) {
        sendNotification();
        // Releases the wake lock that AlarmReceiver's wakeful start took.
        AlarmReceiver.completeWakefulIntent(intent);
    }
    
    
    /**
     * Creating a channel with an id that already exists does not add a second channel, so this can
     * run before every notification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        String name = "Напоминание";
        String description = "";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        
        /*  Configure the notification channel.*/
        
        mChannel.setDescription(description);
        
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        
        notificationManager.createNotificationChannel(mChannel);
    }
    
    private void sendNotification() {
        Log.d(TAG, "Preparing to send notification...: ");
        LiveData liveData = StorageData.getReminde(getApplicationContext());
        if (liveData == null) {
            return;
        }
        // Deleting before posting means the same reminder is not read again on the next alarm,
        // even if a later step here throws.
        StorageData.deleteReminde(getApplicationContext(), liveData);
        
        // Channels exist only on API 26 and later; on older versions NotificationCompat ignores
        // the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(getApplicationContext());
        }
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags: an existing PendingIntent for an equal intent is reused as
        // it is.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        
        // "HH" is the 0-23 hour field, so midnight prints as 00:00 of its own day, for example
        // "05.03.2020 00:00".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // timeStart is read as epoch milliseconds, which is what Date's constructor expects; the
        // device's default time zone is applied.
        String dateString = formatter.format(new Date(liveData.timeStart));
        
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // Content text joins the name and the formatted start with one space; a null name prints
        // as the text null.
        builder.setContentTitle("Россия ТВ")
                .setContentText(liveData.name + " " + dateString)
                .setSmallIcon(R.drawable.ic_stat_access_alarm)
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) this
                .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
        Log.d(TAG, "Notification sent.");
    }
}
