/*
 * Robolectric tests drive MainActivity through the intent that open builds, and open idles the
 * main looper so the posts made during setup have run before any view is read. The tests cover
 * page navigation on phone and tablet layouts, the channel and broadcast lists that RequestToApi
 * fills, server alerts and deep-link alerts, and the loss and return of connectivity. The helpers
 * wait with AppHost.until until the splash is gone, or until the latest dialog shows a given
 * message. load calls getList directly, and programme fetches a title straight from the API, so
 * the chosen double can be compared with it. The default time zone, the standin.data property and
 * static flags on AdsMain, MainActivity and Analitics outlive a test, so tearDown resets them.
 */
package com.torrovia.russiatv;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrovia.russiatv.adapter.MainAdapter;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.api.RequestToApi;
import com.torrovia.russiatv.utils.Analitics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its live lists, the deep link and connectivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Captured when the instance is built. JUnit builds a new instance for each test, so this
     * holds the default as it was before the test, and tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        // Static fields survive from one test to the next. Clearing each flag and the activity
        // reference here stops a later test from starting with ads, main-screen state or
        // orientation left over from this one.
        TimeZone.setDefault(zone);
        System.clearProperty("standin.data");
        AdsMain.destroy();
        AdsMain.isLoadFullScreen = false;
        MainActivity.isMainEnable = false;
        MainActivity.mActivity = null;
        Analitics.orientation = null;
    }

    /**
     * With a null screen no extras are put, which gives the default first page; an id is only sent
     * together with a screen. Calling open again replaces main with a new activity.
     */
    private void open(String screen, String id) {
        Intent intent = new Intent(app, MainActivity.class);
        if (screen != null) {
            intent.putExtra("screen_open", screen).putExtra("id_broadcast_open", id);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The generic return lets callers assign straight to ListView, TabLayout or ViewPager without
     * a cast.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private ViewPager pager() {
        return view(R.id.view_pager);
    }

    /**
     * Polls until the splash view is GONE, which these tests treat as the lists having loaded, and
     * returns whatever AppHost.until reports.
     */
    private boolean loaded() throws InterruptedException {
        return AppHost.until(() -> view(R.id.splash).getVisibility() == View.GONE);
    }

    /**
     * Gives null both when no dialog has been shown and when the latest one is no longer showing,
     * so a test can assert that no alert is up.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuAndBackButtonsMoveBetweenPages() {
        open(null, null);
        MainAdapter pages = (MainAdapter) pager().getAdapter();
        // With no screen_open extra the middle page, index 1, comes first. btn_efir leads to page
        // 0 and btn_trans to page 2, and the back button on either side page returns to 1.
        assertEquals(1, pager().getCurrentItem());
        // a data change builds every page again
        pages.notifyDataSetChanged();
        assertEquals(3, pager().getChildCount());

        view(R.id.btn_efir).performClick();
        assertEquals(0, pager().getCurrentItem());
        pages.getPage(0).findViewById(R.id.back).performClick();
        assertEquals(1, pager().getCurrentItem());
        view(R.id.btn_trans).performClick();
        assertEquals(2, pager().getCurrentItem());
        pages.getPage(2).findViewById(R.id.back).performClick();
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void screenOpenChoosesFirstPage() {
        // Traced mapping: tv gives 0 and translation gives 2, while any other value, here unknown,
        // falls back to 1 as if no extra were sent.
        open("tv", null);
        assertEquals(0, pager().getCurrentItem());
        open("translation", null);
        assertEquals(2, pager().getCurrentItem());
        open("unknown", null);
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTwoTabsChosenByScreenOpen() throws Exception {
        open("live", null);
        TabLayout tabs = view(R.id.tab_layout);
        // This wide landscape layout has no view_pager. Instead a TabLayout with its own pager
        // holds two tabs, and screen_open live selects tab 1.
        assertNull(view(R.id.view_pager));
        assertEquals(2, tabs.getTabCount());
        assertEquals("Телеканалы", tabs.getTabAt(0).getText());
        assertEquals("Трансляции", tabs.getTabAt(1).getText());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, ((ViewPager) view(R.id.pager)).getCurrentItem());
        assertTrue(loaded());
    }

    @Test
    public void liveListsFillChannelsAndBroadcasts() throws Exception {
        open(null, null);
        assertTrue(loaded());

        ListView channels = view(R.id.listEfir);
        // The channels and the broadcasts fill separate lists, with 4 and 6 rows; the first
        // broadcast is live and the second is not.
        assertEquals(4, channels.getCount());
        assertEquals("Первый тестовый", ((LiveData) channels.getItemAtPosition(0)).name);
        assertEquals("Канал HD", ((LiveData) channels.getItemAtPosition(3)).name);
        ListView broadcasts = view(R.id.listTrans);
        assertEquals(6, broadcasts.getCount());
        assertTrue(((LiveData) broadcasts.getItemAtPosition(0)).isLive);
        assertFalse(((LiveData) broadcasts.getItemAtPosition(1)).isLive);
        assertNull(dialogMessage());
    }

    @Test
    public void serverErrorShowsTheAlert() throws Exception {
        // the stand-in answers 500 without its data
        System.setProperty("standin.data", "missing.json");
        open(null, null);
        assertTrue(AppHost.until(() -> "Сервер временно недоступен".equals(dialogMessage())));
        // The splash stays visible because loading never completed.
        assertEquals(View.VISIBLE, view(R.id.splash).getVisibility());
    }

    @Test
    public void listMergesFeedsWithDoubleProgrammeAndErrors() throws Exception {
        // UTC+10 is three hours ahead of Moscow + 7: Первый тестовый shows its "Дубль +7"
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00"));
        // The 10 items come in a fixed order: indices 0 to 3 are channels with ids 101 to 104,
        // index 4 is the one live broadcast, and indices 5 to 9 are neither live nor channels.
        List<LiveData> list = load();
        assertEquals(10, list.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(101 + i, list.get(i).idLive);
            assertTrue(list.get(i).isChannel);
        }
        assertTrue(list.get(4).isLive && !list.get(4).isChannel);
        for (LiveData soon : list.subList(5, 10)) {
            assertFalse(soon.isLive || soon.isChannel);
        }
        // Channel 1 must carry the title of double 17 as fetched directly from the API, which is
        // the double chosen for the UTC+10 zone set above.
        assertEquals(programme(1, 17), list.get(0).subName);
        // Канал 2 has no doubles: the feed's own double
        assertEquals(programme(2, 20), list.get(1).subName);
        // A channel without a problem has an empty string rather than null, while channel 104 at
        // index 3 carries the region error text from resources.
        assertEquals("", list.get(0).error);
        assertEquals(app.getString(R.string.error_region), list.get(3).error);
    }

    @Test
    public void listArrivesWithoutDoublesAndWhenTheirLookupFails() throws Exception {
        // no channel has a double: none is looked up
        AppHost.data(s -> s.replaceAll("\"double\": \\d+", "\"double\": 0"));
        assertEquals(10, load().size());
        System.clearProperty("standin.data");
        // the stream lookups fail: the feed's own double gives the programme
        ProxySelector proxies = AppHost.refuse("player.torrovia.com");
        List<LiveData> list;
        try {
            list = load();
        } finally {
            ProxySelector.setDefault(proxies);
        }
        // With the lookup refused, channel 1 falls back to the feed's double 10 instead of the
        // double chosen for the zone.
        assertEquals(programme(1, 10), list.get(0).subName);
    }

    /**
     * The callback may run after getList returns, and an anonymous class cannot assign a local
     * variable, so the list passes through a one-element array. error throws, so a failed load
     * fails the test instead of timing out quietly.
     */
    private List<LiveData> load() throws Exception {
        @SuppressWarnings("unchecked") List<LiveData>[] result = new List[1];
        new RequestToApi().getList(app, new RequestToApi.OnCompliteLoad() {
            @Override
            public void compliteLoad(List<LiveData> list) {
                result[0] = list;
            }

            @Override
            public void error(String msg) {
                throw new AssertionError(msg);
            }
        });
        assertTrue(AppHost.until(() -> result[0] != null));
        return result[0];
    }

    private static String programme(int channel, int doubl) throws Exception {
        URL url = new URL("http://api.torrovia.com/api/v1/tvps/channels/" + channel + "/doubles/" + doubl + "/?time=now");
        try (InputStream in = url.openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response as one token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The result is the title of the first element of the response's data array.
            return new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("title");
        }
    }

    @Test
    public void deepLinkOpensPlayerForLiveChannel() throws Exception {
        // Channel 101 is in the channel list, so the deep link starts PlayerActivity with that id
        // and the channel's name rather than showing an alert.
        open("channel", "101");
        assertTrue(AppHost.until(() -> shadowOf(app).peekNextStartedActivity() != null));

        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(101, player.getIntExtra("remote_live_id", 0));
        assertEquals("Первый тестовый", player.getStringExtra("title"));
    }

    @Test
    public void deepLinkToMissingItemShowsAlert() throws Exception {
        // Id 999 matches no broadcast, so the live screen shows its ended alert.
        open("live", "999");
        assertTrue(AppHost.until(() -> "Трансляция завершена".equals(dialogMessage())));
        // a malformed id is no channel either
        open("channel", "abc");
        assertTrue(AppHost.until(() -> "Данный канал в настоящее время недоступен".equals(dialogMessage())));
        // Neither of the failed deep links starts a player.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineLocksMenuAndOnlineReloads() throws Exception {
        open("tv", null);
        assertTrue(loaded());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that setting it back later restores connectivity exactly as it was.
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        // Lets 2.5 s pass so the activity can notice that the network is gone before the alert is
        // read.
        AppHost.run(2500);
        assertEquals(app.getString(R.string.message_error_need_internet), dialogMessage());
        assertEquals(View.GONE, view(R.id.listEfir).getVisibility());
        assertEquals(View.GONE, view(R.id.listTrans).getVisibility());
        // While offline both lists are hidden, the pager refuses touches, and the menu button
        // leaves the page at 1.
        assertEquals(1, pager().getCurrentItem());
        assertFalse(touch());
        view(R.id.btn_efir).performClick();
        assertEquals(1, pager().getCurrentItem());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network must bring both lists back and make the pager accept touches
        // again.
        assertTrue(AppHost.until(() -> view(R.id.listEfir).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, view(R.id.listTrans).getVisibility());
        assertTrue(touch());
    }

    /**
     * Sends a single ACTION_DOWN. onTouchEvent returns true when the pager takes the touch and
     * false while paging is locked.
     */
    private boolean touch() {
        long now = SystemClock.uptimeMillis();
        return pager().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
