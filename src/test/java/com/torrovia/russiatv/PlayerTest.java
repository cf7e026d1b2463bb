/*
 * Robolectric tests open PlayerActivity with the intent a channel deep link sends, then wait for
 * its LBVideoPlayerView's position to advance. They check the stream chosen for the time zone,
 * reloads driven by expiry, preroll ad requests, the controls, settings and radio mode, and the
 * effect of calls, connectivity and gestures. start launches SplashActivity once so the remote
 * settings reach shared preferences, and when config is set it also fetches ad settings through
 * TorroviaApi.getData. Requests to each host are read with count before and after an action, and
 * player events are read from ShadowLog lines. Every controller goes into opened, so tearDown can
 * destroy those still alive before it resets the static flags and the time zone.
 */
package com.torrovia.russiatv;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.api.TorroviaApi;
import com.torrovia.russiatv.utils.Utils;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import ru.selrevio.LBVideoPlayerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.count;

/** PlayerActivity and its LBVideoPlayerView, from the player's intent. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The three hosts whose request counts the tests compare: stream lookups, measurement pings
     * and playlist fetches.
     */
    private static final String DATALIVE = "player.torrovia.com";
    private static final String TNS = "www.tns-counter.ru";
    private static final String STREAM = "hls.tvstream.example";
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds every controller built by start, including the earlier ones when a test opens several
     * players, so none is left running.
     */
    private final List<ActivityController<PlayerActivity>> opened = new ArrayList<>();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        prefs = Utils.getSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // Only controllers not yet destroyed are torn down, since some tests destroy their own.
        for (ActivityController<PlayerActivity> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        TimeZone.setDefault(zone);
        System.clearProperty("standin.data");
        AdRequest.fillForTests = false;
        AdsMain.destroy();
        PlayerActivity.isPlayerEnable = false;
        PlayerActivity.mActivity = null;
    }

    @Test
    public void playsTheZonesDoubleWithBannerAndPings() throws Exception {
        // Yekaterinburg is UTC+5. In this zone the player plays channel 101 from double 112's
        // playlist, and the open makes two requests to the lookup host.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        AdRequest.fillForTests = true;
        int datalive = count(DATALIVE);
        int tns = count(TNS);
        open(101, true);
        assertEquals(datalive + 2, count(DATALIVE));
        // The URL is matched only up to e=, so the value of that parameter is not compared.
        assertEquals(1, logs("videoPathFilm\thttp://hls.tvstream.example/hls/112/master.m3u8?e=").size());
        assertEquals(101, prefs.getInt("remote_id", 0));
        assertEquals("Канал 101", text(R.id.lb_title));
        ViewGroup ads = player.findViewById(R.id.ads);
        // With fillForTests set, the ads container is visible and its first child is an AdView.
        assertTrue(ads.getVisibility() == View.VISIBLE && ads.getChildAt(0) instanceof AdView);
        // The measurement ping can come after playback starts, so the test waits for it rather
        // than counting at once.
        assertTrue(AppHost.until(() -> count(TNS) > tns));
    }

    @Test
    public void doubleFollowsTheZoneOffset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        open(103, false);
        open(101, false);
        // Etc/GMT+3 is UTC−3 under the POSIX sign rule. There channel 101 plays its own id with a
        // single lookup request, while the Moscow open just before it played 111.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+3"));
        int datalive = count(DATALIVE);
        open(101, false);
        assertEquals(datalive + 1, count(DATALIVE));
        // UTC+7 with the clock a minute behind, as UTC+6:59: still "Дубль +4"
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+06:59"));
        open(101, false);
        assertEquals(Arrays.asList("103", "111", "101", "114"), logs("videoPathFilm").stream()
                .map(path -> path.replaceAll(".*/hls/(\\d+)/master.m3u8.*", "$1")).collect(Collectors.toList()));
    }

    @Test
    public void regionErrorAlertsAndReportsTheIp() throws Exception {
        open(104, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_region), message(dialog));
        assertTrue(AppHost.until(() -> ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l ->
                l.msg.equals("event category=ui_action action=error region label=127.0.0.1"))));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void reloadsFifteenMinutesBeforeExpiry() throws Exception {
        open(103, false);
        int stream = count(STREAM);
        // the stand-in's URLs expire ("e") 4 h after the request: the reload is due 3 h 45 min later
        reloadsBetween(Duration.ofMinutes(224), Duration.ofMinutes(2));
        // the player is built again from the new URL
        assertTrue(AppHost.until(() -> count(STREAM) > stream));

        // a reload that falls due while the player is stopped is made once it is back
        int reloaded = count(DATALIVE);
        // Four hours of idling while stopped passes the due time, and AppHost.run(300) gives any
        // request time to arrive before the count is compared.
        controller.pause().stop();
        idle(Duration.ofHours(4).toMillis());
        AppHost.run(300);
        assertEquals(reloaded, count(DATALIVE));
        controller.restart().resume();
        idle(Duration.ofHours(4).toMillis());
        assertTrue(AppHost.until(() -> count(DATALIVE) > reloaded));
    }

    @Test
    public void urlWithoutExpiryIsReloadedEachRequestPeriod() throws Exception {
        // With the lifetime set to 0, the URL has no e parameter, as the assertion below shows.
        AppHost.data(s -> s.replace("\"streamLifetimeHours\": 4", "\"streamLifetimeHours\": 0"));
        open(103, false);
        assertEquals(Arrays.asList("videoPathFilm\thttp://hls.tvstream.example/hls/103/master.m3u8"), logs("videoPathFilm"));
        // request_period: 600 s
        reloadsBetween(Duration.ofMinutes(9), Duration.ofMinutes(2));
    }

    @Test
    public void failedPlaylistIsFetchedAgainOnResume() throws Exception {
        // Refusing the playlist host makes playback fail with a playerFailed log. start is used
        // instead of open because the position never advances.
        ProxySelector proxies = AppHost.refuse(STREAM);
        try {
            start(103, false);
            assertTrue(AppHost.until(() -> !logs("playerFailed").isEmpty()));
        } finally {
            ProxySelector.setDefault(proxies);
        }
        int stream = count(STREAM);
        // Once the host is reachable again, a pause and resume must fetch the playlist anew and
        // play.
        controller.pause().resume();
        assertTrue(AppHost.until(() -> count(STREAM) > stream && video().getCurrentPosition() > 0));
    }

    @Test
    public void prerollFallsBackOnceThenPlays() throws Exception {
        open(103, true);
        List<String> requests = logs("requestAds adTagUrl\t");
        // There are exactly two ad requests. The first uses the tag pattern with ad and advertiser
        // ids, and the second is the fallback ending in the stored ad_tag_2. After that both ad
        // views are hidden and the video plays.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).matches(".*/yandex.xml\\?pp=g&ps=rtv&p2=live&eid3=dvtp:3:adid:[^:]+:advid:[^:]+:app:com.torrovia.russiatv:"));
        assertTrue(requests.get(1).endsWith(prefs.getString("ad_tag_2", "-")) && requests.get(1).contains("google2.xml"));
        assertTrue(player.findViewById(R.id.progressLoadAds).getVisibility() == View.GONE
                && player.findViewById(R.id.adUiContainer).getVisibility() == View.GONE);
    }

    @Test
    public void typeOneRebuildsTheUrlAndNoFallbackTagPlaysAtOnce() throws Exception {
        // The data edit changes type 2 to 1 and empties id2_android. Afterwards the URL is built
        // on another host with auth and cast_id, only one ad request is made, and no reload comes
        // even after 5 hours.
        AppHost.data(s -> s.replace("type\": 2", "type\": 1").replaceAll("(id2_android\": )\"[^\"]*\"", "$1\"\""));
        open(103, true);
        assertEquals(Arrays.asList("videoPathFilm\thttp://cdn.hls.example/hls/103/master.m3u8?auth=vh&cast_id=103"),
                logs("videoPathFilm"));
        assertEquals(1, logs("requestAds adTagUrl").size());
        int datalive = count(DATALIVE);
        idle(Duration.ofHours(5).toMillis());
        AppHost.run(300);
        assertEquals(datalive, count(DATALIVE));
    }

    @Test
    public void controlsFadeAndPlayerPausesResumesTurnsStops() throws Exception {
        open(103, false);
        View controls = player.findViewById(R.id.controller);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("Канал 103", text(R.id.lb_title));
        // After 5.5 s of idling the controls are hidden, and a tap with no movement shows them
        // again within 400 ms.
        idle(5500);
        assertEquals(View.GONE, controls.getVisibility());
        touch(video(), 160, 300, 0, 0);
        idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        controller.pause();
        assertFalse(playing());
        controller.resume();
        assertTrue(playing());
        // Landscape hides the ad container and portrait shows it again, each after a configuration
        // change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, player.findViewById(R.id.ads).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, player.findViewById(R.id.ads).getVisibility());
        player.findViewById(R.id.lb_back).performClick();
        assertTrue(player.isFinishing());
        // The static isPlayerEnable and mActivity are already cleared after pause and stop, before
        // destroy. After destroy the position reads 0.
        controller.pause().stop();
        assertTrue(!PlayerActivity.isPlayerEnable && PlayerActivity.mActivity == null);
        controller.destroy();
        assertEquals(0, video().getCurrentPosition());
    }

    @Test
    public void settingsListQualitiesAndRadioPlaysUntilACall() throws Exception {
        open(103, false);
        Dialog sheet = settings();
        // Quality starts as automatic. Picking the row at index 2, which is 800, stores 2 in
        // qualityVideo and closes the sheet.
        assertTrue(((TextView) sheet.findViewById(R.id.quality)).getText().toString().endsWith("Автоматически"));
        sheet.findViewById(R.id.quality).performClick();
        ViewGroup rows = sheet.findViewById(R.id.level_quality);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Автоматически", "400", "800", "1500"), names);
        rows.getChildAt(2).performClick();
        idle(0);
        assertTrue(prefs.getInt("qualityVideo", 0) == 2 && !sheet.isShowing());

        // Radio mode posts notification 61511 with the title, stores playerOpen and title, and
        // keeps playing through pause. A ringing call then cancels the notification, clears
        // playerOpen and stops playback at position 0.
        settings().findViewById(R.id.radio).performClick();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Канал 103", shadowOf(shadowOf(notifications).getNotification(61511)).getContentText());
        assertTrue(prefs.getBoolean("playerOpen", false) && "Канал 103".equals(prefs.getString("title", null)));
        controller.pause();
        assertTrue(playing());
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(prefs.getBoolean("playerOpen", true));
        assertEquals(0, video().getCurrentPosition());
    }

    @Test
    public void storedQualityIsSelectedAtStart() throws Exception {
        // Index 3 is the 1500 row, so the first format logged is the 1500000 bps 1280x720 track.
        prefs.edit().putInt("qualityVideo", 3).commit();
        open(103, false);
        assertTrue(logs("videoFormat").get(0).endsWith(", 1500000, 1280x720]"));
    }

    @Test
    public void callAndLostInternetPause() throws Exception {
        open(103, false);
        // A ringing call pauses playback, and a pause and resume cycle starts it again.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing());
        controller.pause().resume();
        assertTrue(playing());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Within a second of the network going, the need-internet alert shows and playback pauses;
        // it resumes a second after the network returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idle(1000);
        assertEquals(app.getString(R.string.message_error_need_internet), message(ShadowDialog.getLatestDialog()));
        assertFalse(playing());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        idle(1000);
        assertTrue(playing());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void dragsSetVolumeAndBrightnessTapsToggleRatio() throws Exception {
        open(103, false);
        AudioManager audio = app.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward drag of 400 px on the right raises the music volume, and the same drag on the
        // left raises the window brightness above 0.5.
        touch(video(), 300, 600, 0, -400);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        touch(video(), 60, 600, 0, -400);
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.5f);

        // the system sizes the surface: a 16:9 picture on a longer screen may be zoomed
        SurfaceView surface = player.findViewById(R.id.surface_view);
        // Each registered callback gets surfaceChanged with the view's own size, so the player
        // sizes the frame from it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        }
        View frame = player.findViewById(R.id.video_frame);
        int zoomed = frame.getLayoutParams().height;
        // The ratio button sets the frame height to MATCH_PARENT, and a double tap in the middle
        // brings back the zoomed height.
        player.findViewById(R.id.toogle_video_ratio).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        touch(video(), 180, 600, 0, 0);
        touch(video(), 180, 600, 0, 0);
        assertTrue(zoomed > 0 && frame.getLayoutParams().height == zoomed);
    }

    private void open(int id, boolean config) throws Exception {
        // open returns only once the position has advanced; tests in which playback never starts
        // call start directly.
        start(id, config);
        assertTrue(AppHost.until(() -> video().getCurrentPosition() > 0));
    }

    private void start(int id, boolean config) throws Exception {
        // Only the first start in a test launches SplashActivity. Once url_server is stored, later
        // opens skip it.
        if (prefs.getString("url_server", null) == null) {
            // the launch brings the app to the foreground, where MyApplication stores the remote settings
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(AppHost.until(() -> prefs.getString("url_server", null) != null));
        }
        if (config) {
            // as MainFragment does before a player is opened
            TorroviaApi.getData(app, AdsMain::init);
            // The player is built only after yandex_tag is in preferences.
            assertTrue(AppHost.until(() -> prefs.contains("yandex_tag")));
        }
        // These extras match what the main screen's deep link sends: remote_live_id, title, and
        // type channel.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("remote_live_id", id)
                .putExtra("title", "Канал " + id).putExtra("type", "channel");
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        opened.add(controller);
        player = controller.get();
    }

    /** No new stream request while the first time passes; one within the second. */
    private static void reloadsBetween(Duration quiet, Duration due) throws InterruptedException {
        int datalive = count(DATALIVE);
        idle(quiet.toMillis());
        // Gives a request already triggered time to be counted before the quiet check.
        AppHost.run(300);
        assertEquals(datalive, count(DATALIVE));
        idle(due.toMillis());
        assertTrue(AppHost.until(() -> count(DATALIVE) > datalive));
    }

    private LBVideoPlayerView video() {
        return player.findViewById(R.id.videoView);
    }

    private boolean playing() {
        // Samples the position, idles half a second of looper time, and reports whether the
        // position moved.
        int position = video().getCurrentPosition();
        idle(500);
        return video().getCurrentPosition() > position;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private Dialog settings() {
        player.findViewById(R.id.lb_settings).performClick();
        idle(0);
        return ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("settings")).getDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> logs(String prefix) {
        return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task due within that time;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger down at (x, y), moved by (dx, dy) in 12 steps, then up. */
    public static void touch(View view, float x, float y, float dx, float dy) {
        // Every event shares one timestamp.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A touch without movement sends no MOVE events and so is a plain tap. Otherwise 12 moves
        // spread the distance evenly, the i-th at i/12 of it.
        for (int i = 1; i <= (dx == 0 && dy == 0 ? 0 : 12); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x + dx * i / 12, y + dy * i / 12, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
