/*
 * Handles Firebase Cloud Messaging messages delivered to this service. A data payload is only
 * logged. A notification payload is shown in one of three ways: as a dialog over MainActivity when
 * its static flags mark it active, otherwise over PlayerActivity when its flags do, otherwise as a
 * system notification on the notif channel that opens MainActivity when tapped. The dialog is
 * built inside runOnUiThread because onMessageReceived is called off the main thread.
 */
package com.torrovia.russiatv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torrovia.russiatv.MainActivity;
import com.torrovia.russiatv.PlayerActivity;
import com.torrovia.russiatv.R;

import trikita.log.Log;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * A different channel from the reminder channel in AlarmService, so the two appear as separate
     * channels in the system settings.
     */
    private static final String CHANNEL_ID = "notif";
    /**
     * Fixed id: a new push notification replaces one from this service that is still shown.
     */
    private static final int NOTIFICATION_ID = 61512;
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "remoteMessage");
        
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "getData " + remoteMessage.getData());
            
        }
        
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // MainActivity is checked first, so when both activities are flagged active the dialog
            // appears over the main screen.
            if (MainActivity.isMainEnable && MainActivity.mActivity != null) {
                showAlert (MainActivity.mActivity, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            } else if (PlayerActivity.isPlayerEnable && PlayerActivity.mActivity != null) {
                showAlert (PlayerActivity.mActivity, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            } else {
                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }
        }
    }
    
    /**
     * Default importance, unlike the high-importance reminder channel; creating it again with the
     * same id adds no second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        String name = "Россия ТВ";
        String description = "";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        
        /*  Configure the notification channel.*/
        
        mChannel.setDescription(description);
        
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        
        notificationManager.createNotificationChannel(mChannel);
    }
    
    private void sendNotification(String title, String body) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(getApplicationContext());
            }
            
            Log.d(TAG, "sendNotification");
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP: if MainActivity is already in the task, the activities above it are
            // closed and that instance receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // FLAG_ONE_SHOT: this PendingIntent can be sent only once.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            
            // A blank Notification serves only to build the defaults bit mask, which here holds
            // DEFAULT_SOUND alone; on O and later the channel's own settings govern sound, lights
            // and vibration.
            Notification n = new Notification();
            
            n.defaults |= Notification.DEFAULT_SOUND;
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            // The vibrate pattern alternates wait and vibrate at 300 ms each: wait 300, buzz 300,
            // wait 300, buzz 300; the red light is on 300 ms and off 300 ms.
            builder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentIntent(contentIntent)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 300, 300)
                    .setVibrate(new long[]{300, 300, 300, 300})
                    .setDefaults(n.defaults);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            
            
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // Any failure is only printed; the message is neither shown nor retried.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Show alert.
     */
    private void showAlert(final Activity activity, final String title, final String data) {
        // runOnUiThread runs the block on the activity's main thread, where the dialog has to be
        // built and shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(data);
                // A null listener means OK only closes the dialog.
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        });
        
    }
    
    
}
