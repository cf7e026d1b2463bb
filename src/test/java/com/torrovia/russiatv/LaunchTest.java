/*
 * Launches SplashActivity with launcher and push intents and checks which activity it starts, what
 * happens to the stored player flag and to the player notification. Other tests cover
 * MyApplication's start work: topic subscriptions chosen by time zone, and the remote settings
 * stored on each move to the foreground. Every test starts from AppHost.start. tearDown puts the
 * default time zone back and clears the MainActivity, AdsMain and Analitics statics, which tests
 * in one JVM share.
 */
package com.torrovia.russiatv;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

import ru.selrevio.LBUtils;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch through SplashActivity, and app start (topics, remote config). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Read when the test instance is created, before any test changes the default, so tearDown can
     * restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        MainActivity.isMainEnable = false;
        MainActivity.mActivity = null;
        AdsMain.destroy();
        AdsMain.isLoadFullScreen = false;
        Analitics.orientation = null;
    }

    private Intent launch(Intent intent) {
        // setup runs create, start and resume. The splash must be finishing by then, and the
        // activity it started is taken from the application's queue of started intents.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        assertTrue(splash.get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent launcher() {
        // The intent the home screen would send for this package.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launchClearsPlayerNotificationAndOpensMain() {
        // Posts the player's notification so the test can see that the launch removes it.
        LBUtils.sendNotification(app, "Первый тестовый");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        Intent next = launch(launcher());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void storedPlayerFlagReopensPlayerOnce() {
        SharedPreferences prefs = Utils.getSharedPreferences(app);
        // The launch turns the stored remote_id and title into the player intent's remote_live_id
        // and title extras, and sets the flag back to false.
        prefs.edit().putBoolean("playerOpen", true).putInt("remote_id", 101).putString("title", "Первый тестовый").commit();

        Intent player = launch(launcher());
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(101, player.getIntExtra("remote_live_id", -1));
        assertEquals("Первый тестовый", player.getStringExtra("title"));
        assertFalse(prefs.getBoolean("playerOpen", true));

        // The flag is now false, so a second launch goes to MainActivity.
        assertEquals(MainActivity.class.getName(), launch(launcher()).getComponent().getClassName());

        // a flag stored without the player's id and title still opens the player, with the defaults
        prefs.edit().clear().putBoolean("playerOpen", true).commit();
        // The missing id gives 0 and the missing title an empty string.
        player = launch(launcher());
        assertEquals(0, player.getIntExtra("remote_live_id", -1));
        assertEquals("", player.getStringExtra("title"));
    }

    @Test
    public void pushExtrasGoToMainAndLeavePlayerFlag() {
        // With push extras the splash goes to MainActivity and passes the extras on, leaving the
        // stored flag true.
        Utils.getSharedPreferences(app).edit().putBoolean("playerOpen", true).commit();

        Intent next = launch(launcher().putExtra("screen_open", "live").putExtra("id_broadcast_open", "201"));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("live", next.getStringExtra("screen_open"));
        assertEquals("201", next.getStringExtra("id_broadcast_open"));
        assertTrue(Utils.getSharedPreferences(app).getBoolean("playerOpen", false));
    }

    @Test
    public void appStartSubscribesTopicsByTimeZone() {
        // Runs the work queued by the first app start and clears the log, so only the two onCreate
        // calls below are checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        // the app reads the offset from the zone's short name: Android's for Asia/Yekaterinburg
        // (the JVM's is "YEKT")
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        // onCreate is called again directly, so the start work runs with the new default zone.
        app.onCreate();
        // a zone with none of the listed offsets keeps the Moscow topic
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();

        String logs = logs();
        // The two platform topics come from both starts. yekaterinburg_timezone comes from the
        // GMT+05:00 start, and moscow_timezone from the GMT-03:00 one.
        for (String topic : new String[] {"all_platforms", "all_android", "yekaterinburg_timezone", "moscow_timezone"}) {
            // logs ends each message with a newline, so the check matches a message that ends with
            // the topic name.
            assertTrue(topic + " in " + logs, logs.contains("no подписались на " + topic + "\n"));
        }
        assertFalse(logs.contains("krasnoyarsk"));
    }

    @Test
    public void foregroundStoresRemoteSettingsAndTellsMainFragment() throws Exception {
        // The request count to the config host so far; the test waits for at least one more.
        int configLoads = StandInServer.count("storage-mobile-app.russia.tv");
        // the fragment is added before the activity starts, so it waits for the fetch
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        main.start().postCreate(null).resume().visible();

        // Waits until the config host has received the new request.
        assertTrue(AppHost.until(() -> StandInServer.count("storage-mobile-app.russia.tv") > configLoads));
        SharedPreferences prefs = Utils.getSharedPreferences(app);
        assertEquals("http://storage-mobile-app.russia.tv/russiatv/", prefs.getString("url_server", null));
        assertEquals("http://storage-mobile-app.russia.tv/russiatv/test/", prefs.getString("data_url_test", null));
        assertEquals("http://api.torrovia.com/api/v1/push/token/", prefs.getString("push_token_put_url", null));
        // MyApplication marks the remote config as loaded.
        assertTrue(((MyApplication) app).isLoadFirebaseRemoteConfig);

        // the next move to the foreground fetches and stores them again
        main.pause().stop();
        // ProcessLifecycleOwner sends its stop only after a short delay. Without advancing the
        // looper past it, the restart would not count as a new move to the foreground.
        AppHost.run(1000);
        // Clearing the preferences shows that the value read below comes from the new fetch.
        prefs.edit().clear().commit();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://storage-mobile-app.russia.tv/russiatv/", prefs.getString("url_server", null));
    }

    /**
     * Joins all log messages, one per line, with each run of whitespace turned into a single
     * space.
     */
    private static String logs() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            b.append(item.msg.replaceAll("\\s+", " ")).append('\n');
        }
        return b.toString();
    }
}
