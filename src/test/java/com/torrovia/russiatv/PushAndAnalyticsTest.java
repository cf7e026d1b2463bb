/*
 * Robolectric tests feed RemoteMessage bundles to MyFirebaseMessagingService and check where each
 * push appears. It shows as an AlertDialog on a resumed MainActivity or PlayerActivity, otherwise
 * as notification 61512 that opens MainActivity, and not at all for a message without title and
 * body. Other tests call Analitics directly and read the GoogleAnalytics log lines, or a WebView's
 * last loaded URL for stat pings. tearDown resets the static flags of AdsMain, both activities and
 * Analitics, since they outlive each test.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.torrovia.russiatv.PlayerTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Push (a dialog over the app's screen, else a notification) and analytics. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        AdsMain.destroy();
        AdsMain.isLoadFullScreen = false;
        MainActivity.isMainEnable = false;
        MainActivity.mActivity = null;
        PlayerActivity.isPlayerEnable = false;
        PlayerActivity.mActivity = null;
        Analitics.orientation = null;
    }

    @Test
    public void pushShowsADialogOverTheMainScreenElseANotification() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        push("Первый тестовый", "Эфир начался");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's context wraps the activity, so its base context shows which screen
        // displayed the dialog.
        assertSame(main.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Первый тестовый", shadowOf(dialog).getTitle().toString());
        assertEquals("Эфир начался", shadowOf(dialog).getMessage().toString());

        // Once the main screen is stopped, the same kind of push becomes notification 61512, whose
        // content intent targets MainActivity.
        main.pause().stop();
        push("Канал 2", "Новости");
        Notification notification = shadowOf(notifications).getNotification(61512);
        assertEquals("Канал 2", shadowOf(notification).getContentTitle().toString());
        assertEquals("Новости", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushShowsADialogOverThePlayerAndNothingForADataMessage() {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        push("Первый тестовый", "Эфир начался");
        assertSame(player.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        // Cleared so that the null check below sees only what the next push creates.
        ShadowAlertDialog.reset();
        player.pause().stop().destroy();
        push(null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eventsCarryTheOrientationOrTheirCategory() {
        // With orientation PHONE, the two-argument event uses phone as its category, while the
        // four-argument form keeps ui_action.
        Analitics.orientation = Analitics.PHONE;
        Analitics.eventSend(app, "openChannel", "remoteLiveId/101");
        Analitics.eventSend(app, "ui_action", "error region", "10.0.0.1");
        assertEquals(Arrays.asList("event category=phone action=openChannel label=remoteLiveId/101",
                "event category=ui_action action=error region label=10.0.0.1"), hits());
    }

    @Test
    public void adEventsNameTheirScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Traced labels: screens 0 to 3 give start, tv, live and video, and 4 gives an empty
        // label. With the Application in place of an Activity, 3 still gives video_screen.
        for (int screen = 0; screen <= 4; screen++) {
            Analitics.eventSendAds(activity, "advertising", "show", screen);
        }
        Analitics.eventSendAds(app, "advertising", "show", 3);
        Analitics.eventSendAds(app, "advertising", "show", 4);
        assertEquals(Arrays.asList("start_screen", "tv_screen", "live_screen", "video_screen", "", "video_screen", ""),
                hits().stream().map(hit -> hit.replaceAll(".*label=", "")).collect(Collectors.toList()));
    }

    @Test
    public void statPingsLoadTheInitPageThenPushTheEvent() {
        WebView web = new WebView(app);
        // The stat page for id 101 loads at once and the init push follows 2 s later. brand_id is
        // appended only when it is not empty, and a seek of 30 pushes seekTime:30.
        Analitics.eventSend("init", 101, "", "", web);
        assertEquals("https://player.example/iframe/stat?id=101&sid=live_android&isVod=0", shadowOf(web).getLastLoadedUrl());
        idle(2000);
        assertEquals("javascript:window.stat.push('init');", shadowOf(web).getLastLoadedUrl());
        Analitics.eventSend("init", 102, "7", "", web);
        assertEquals("https://player.example/iframe/stat?id=102&sid=live_android&isVod=0&brand_id=7", shadowOf(web).getLastLoadedUrl());
        Analitics.eventSend("seek", 102, "7", "30", web);
        idle(2000);
        assertEquals("javascript:window.stat.push('seek', {seekTime:30});", shadowOf(web).getLastLoadedUrl());
    }

    /** A message as Play services delivers it; without a title and body it is a data message. */
    private static void push(String title, String body) {
        Bundle bundle = new Bundle();
        // screen_open is always put. A title and body go in under the gcm.notification keys, which
        // RemoteMessage reads as a notification; idle(0) then runs the UI work the service posted.
        bundle.putString("screen_open", "live");
        if (title != null) {
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle(0);
    }

    private static List<String> hits() {
        // Only the messages are kept, in log order, so assertions can compare whole sequences.
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
