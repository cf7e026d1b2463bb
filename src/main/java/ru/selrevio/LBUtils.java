/*
 * Static helpers for the player screens: a network check, screen size and ratio queries, a single
 * ongoing notification, time formatting and a tablet test. The screen helpers read the default
 * display's size on each call. Both notification helpers use one fixed id, so each
 * sendNotification replaces the notification already shown and cancelNotification removes it.
 */
package ru.selrevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torrovia.russiatv.PlayerActivity;
import com.torrovia.russiatv.R;

import trikita.log.Log;

public class LBUtils {

    public static boolean isInternetOn(Context mContext) {
        // get Connectivity Manager object to check connection
        ConnectivityManager connec = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        NetworkInfo networkInfo = connec.getActiveNetworkInfo();
        // Without an active network getActiveNetworkInfo returns null, which yields false; a
        // connection still being set up counts as on.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static int getOrientation(Context mContext) {
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getOrientation();
    }

    public static float getRatioScreen(Context mContext) {
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Long side over short side, so the result is at least 1 in either orientation. For
        // example, 1080x1920 gives 1.777.
        float Y = size.x > size.y ? size.x : size.y;
        float X = size.x > size.y ? size.y : size.x;

        return Y / X;
    }

    public static float getWidthScreen(Context mContext) {
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    public static float getHeightScreen(Context mContext) {
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }


    private static final int NOTIFICATION_ID = 61511;
    private static final String CHANNEL_ID = "ru.torrovia";

    /**
     * Creates the low-importance channel that notifications with CHANNEL_ID need on Android O and
     * later; calling it again with the same id does not add a second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "Радио";
        String description = "";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Posts an ongoing notification showing message; tapping it opens PlayerActivity in a new
     * task.
     */
    public static void sendNotification(final Context context, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel(context);

        Intent notificationIntent = new Intent(context, PlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Bitmap bm = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_av_play_circle_outline)
                .setLargeIcon(bm)
                .setContentIntent(intent)
                .setOngoing(true);

        Notification n = builder.build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, n);
    }

    public static void cancelNotification(final Context context) {

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // отмена уведомления
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Turns seconds into "mm:ss", or "h:mm:ss" from one hour up. For example 3725 gives min 62 and
     * hour 1, then 5 seconds and 2 minutes remain, so the result is "1:02:05".
     */
    public static String parseDuration(int duration) {
        int min = duration / 60;
        int hour = min / 60;

        duration = duration - min * 60;
        min = min - hour * 60;

        return (hour > 0 ? hour + ":" : "") + (min > 9 ? min : ("0" + min))
                + ":" + (duration > 9 ? duration : ("0" + duration));
    }

    /**
     * Formats progress like parseDuration, but the hour part depends on duration: a duration over
     * 3600 seconds always shows hours. For example progress 125 with duration 4000 gives
     * "0:02:05", and with duration 600 gives "02:05".
     */
    public static String parseProgress(int progress, int duration) {
        int min = progress / 60;
        int hour = min / 60;

        progress = progress - min * 60;
        min = min - hour * 60;
        return  ((hour > 0 ? (duration>3600?(hour + ":"):"") : (duration>3600?"0:":"")) + (min > 9 ? min : ("0" + min))
                + ":" + (progress > 9 ? progress : ("0" + progress)));
    }


    public static int dptopx(Context context, int dp) {
        // Scales dp by the horizontal dpi over the 160 dpi baseline. For example 10 dp at an xdpi
        // of 320 gives 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean isTablet(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        int screenWidth = 0;
        int screenHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Real size, which includes system decorations, is used from Jelly Bean MR1 on; older
        // releases fall back to getSize or to the display's width and height.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = wm.getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
        } else {
            Display d = wm.getDefaultDisplay();
            //noinspection deprecation
            screenWidth = d.getWidth();
            //noinspection deprecation
            screenHeight = d.getHeight();
        }
        //noinspection SuspiciousNameCombination
        int width = getWidth(screenWidth, screenHeight, orientation);
        //noinspection SuspiciousNameCombination
        int height = getHeight(screenWidth, screenHeight, orientation);

        float widthInDP = width / metrics.density;
        float heightInDP = height / metrics.density;

        Log.d("isPhone", widthInDP, heightInDP);

        // Tablet means the shorter side is at least 600 dp. For example 1200x1920 pixels at
        // density 2.0 is 600x960 dp, so it counts as a tablet.
        return Math.min(widthInDP, heightInDP) >= 600;
    }

    private static int getHeight(int screenWidth, int screenHeight, int orientation) {
        // Swaps the sides outside portrait; the tablet test takes the minimum, so its result
        // doesn't depend on the swap.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? screenHeight : screenWidth;
    }

    private static int getWidth(int screenWidth, int screenHeight, int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? screenWidth : screenHeight;
    }
}
