/**
 * Stand-in for Firebase Cloud Messaging's service: a plain service whose onMessageReceived
 * subclasses override; nothing delivers messages to it here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
