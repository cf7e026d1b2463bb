/*
 * Builds MainActivity against the local server before each test and waits until both lists have
 * adapters. The tests then check channel and broadcast rows, taps that open PlayerActivity,
 * pull-to-refresh and its failure, the row popup menus, the info dialog, and the reminder dialog
 * with its alarm and stored reminders. The static helpers sent, reset and bitmap are shared with
 * the other test classes. The broadcast tests find a live row and a not-live row by the adapter's
 * isLive values, not by fixed positions.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.*;

import com.torrovia.russiatv.adapter.TransAdapter;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.utils.Analitics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Channels, broadcasts and the reminder dialog on the loaded main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private Application app;
    private Activity activity;
    private ListView efir;
    private ListView trans;

    static boolean sent(String category, String action, String label) {
        // The exact message logged under the GoogleAnalytics tag; with an empty label the line
        // ends in "label=".
        String hit = "event category=" + category + " action=" + action + " label=" + label;
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.equals(hit));
    }

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        // setup takes the activity through create, start, resume and visible. The lists fill only
        // once their data has arrived, hence the wait below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        efir = activity.findViewById(R.id.listEfir);
        trans = activity.findViewById(R.id.listTrans);
        assertTrue(AppHost.until(() -> efir.getAdapter() != null && trans.getAdapter() != null));
    }

    @After
    public void tearDown() {
        reset();
    }

    static void reset() {
        AdsMain.destroy();
        AdsMain.isLoadFullScreen = false;
        MainActivity.isMainEnable = false;
        MainActivity.mActivity = null;
        Analitics.orientation = null;
    }

    @Test
    public void channelsShowAndOpenThePlayerAndRefresh() throws Exception {
        String[] names = {"Первый тестовый", "Канал 2", "Канал 3", "Канал HD"};
        // The wait is for the fourth row's preview before every row is checked.
        assertTrue(AppHost.until(() -> image(efir.getChildAt(3)) != null));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(efir.getChildAt(i), R.id.chanel));
            assertFalse(text(efir.getChildAt(i), R.id.name).isEmpty());
            // Every channel preview is expected to be 96 px wide.
            assertEquals(96, image(efir.getChildAt(i)).getWidth());
        }
        efir.performItemClick(efir.getChildAt(0), 0, 0);
        // The first channel is expected to open the player with id 101 and type tv_fullscreen.
        assertPlayerOpened(101, "Первый тестовый", "tv_fullscreen");
        assertTrue(sent("phone", "openChannel", "Первый тестовый"));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // A refresh installs a new adapter, so comparing identity with the old one shows when the
        // refresh has finished.
        Object before = efir.getAdapter();
        refresh(swipe);
        // The indicator is on right after onRefresh, before any reply arrives.
        assertTrue(swipe.isRefreshing());
        assertTrue(AppHost.until(() -> efir.getAdapter() != before && !swipe.isRefreshing()));
        assertEquals(4, efir.getAdapter().getCount());
    }

    @Test
    public void failedRefreshAlertsAndStopsTheIndicator() throws Exception {
        // Connections to api.torrovia.com are refused until the saved selector is restored in
        // finally, so later tests can reach the host again.
        ProxySelector proxies = AppHost.refuse("api.torrovia.com");
        try {
            // Both pages' refresh layouts are checked, the channel list's and the broadcast
            // list's.
            for (int id : new int[] {R.id.swipe_refresh_layout, R.id.swipe_refresh_layout2}) {
                SwipeRefreshLayout swipe = activity.findViewById(id);
                refresh(swipe);
                assertTrue(AppHost.until(() -> !swipe.isRefreshing()));
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                assertEquals("Сервер временно недоступен", message.getText().toString());
                // Clears the recorded dialogs so the second pass reads only its own alert.
                ShadowDialog.reset();
            }
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    @Test
    public void channelWithRegionErrorShowsItAndReportsTheIp() throws Exception {
        // The fourth channel is expected to carry a region error: an alert shows error_region and
        // no player starts.
        efir.performItemClick(efir.getChildAt(3), 3, 0);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_region), message.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The reported IP is the loopback address, because the server runs on this machine.
        assertTrue(AppHost.until(() -> sent("ui_action", "error region", "127.0.0.1")));
    }

    @Test
    public void broadcastsShowAndLiveTapOpensThePlayer() throws Exception {
        int live = find(true);
        int soon = find(false);
        LiveData liveItem = item(live);
        // Reminders are set on both the live item and the upcoming one. Tapping the live row
        // should remove only its own reminder.
        StorageData.addReminde(app, liveItem, liveItem.timeStart);
        StorageData.addReminde(app, item(soon), item(soon).timeStart);
        Object before = trans.getAdapter();
        // The refresh redraws the rows so they show the new reminders.
        refresh(activity.findViewById(R.id.swipe_refresh_layout2));
        assertTrue(AppHost.until(() -> trans.getAdapter() != before && image(trans.getChildAt(2)) != null));
        for (int i = 0; i < trans.getChildCount(); i++) {
            View row = trans.getChildAt(i);
            assertEquals(item(i).name, text(row, R.id.name));
            // The date goes in the chanel view and the time in the time view, both in the default
            // locale and zone, as format produces them.
            assertEquals(format("dd MMMM yyyy", item(i)), text(row, R.id.chanel));
            assertEquals(format("HH:mm", item(i)), text(row, R.id.time));
            // The live item shows view even though it has a reminder. The upcoming item with a
            // reminder shows ok_white, and the rest show ok_black.
            assertEquals(i == live ? R.drawable.view : i == soon ? R.drawable.ok_white : R.drawable.ok_black, icon(i));
            assertEquals(270, image(row).getWidth());
            assertEquals(270, image(row).getHeight());
        }
        // Tapping a row that is not live opens nothing.
        trans.performItemClick(trans.getChildAt(soon), soon, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        trans.performItemClick(trans.getChildAt(live), live, 0);
        assertPlayerOpened(liveItem.idLive, liveItem.name, "live_fullscreen");
        assertFalse(StorageData.isSetReminde(app, liveItem));
        assertTrue(StorageData.isSetReminde(app, item(soon)));
        assertTrue(sent("phone", "openTrans", "remoteLiveId/" + liveItem.idLive));
    }

    @Test
    public void emptyBroadcastListShowsTheEmptyText() {
        // The page is inflated on its own so ListTrans can be given an empty list directly.
        View page = activity.getLayoutInflater().inflate(R.layout.activity_trans, null);
        new ListTrans(activity, page).update(new ArrayList<>());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textEnptyList).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.listTrans).getVisibility());
    }

    @Test
    public void liveRowMenuOpensTheInfoDialog() {
        int live = find(true);
        ListView menu = menu(live);
        // A live row's menu has one entry, which opens the info dialog; an upcoming row's has two
        // (see reminderDialog).
        assertEquals(1, menu.getAdapter().getCount());
        // performItemClick with a null view still calls the list's item listener for position 0.
        menu.performItemClick(null, 0, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog's views are found through its window's decor view.
        View content = info.getWindow().getDecorView();
        assertEquals(item(live).name, text(content, R.id.text));
        assertEquals(format("dd MMMM yyyy", item(live)), text(content, R.id.date));
        assertEquals(format("HH:mm", item(live)), text(content, R.id.time));
        info.findViewById(R.id.close).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void reminderDialogSetsClosesAndCancels() {
        int soon = find(false);
        LiveData other = item(find(true));
        // The other item's reminder shows that cancelling removes only this one, and it puts the
        // new reminder second in the list (index 1).
        StorageData.addReminde(app, other, other.timeStart);
        Dialog dialog = reminderDialog(soon);
        DatePicker date = dialog.findViewById(R.id.datePicker1);
        TimePicker time = dialog.findViewById(R.id.timePicker1);
        // The pickers start at the item's start. DatePicker months are zero-based, hence the plus
        // one, and hour and minute are not padded, matching yyyy-M-d H:m.
        assertEquals(format("yyyy-M-d H:m", item(soon)), date.getYear() + "-" + (date.getMonth() + 1) + "-"
                + date.getDayOfMonth() + " " + time.getCurrentHour() + ":" + time.getCurrentMinute());

        // Ten more minutes, so the chosen time is timeStart + 600 000 ms.
        time.setCurrentMinute(time.getCurrentMinute() + 10);
        dialog.findViewById(R.id.setup).performClick();
        long chosen = item(soon).timeStart + 600_000;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Activity.ALARM_SERVICE));
        // The alarm is RTC, not RTC_WAKEUP, set for the chosen time, and its PendingIntent targets
        // AlarmReceiver.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(chosen, alarm.getTriggerAtMs());
        assertEquals("com.torrovia.russiatv.utils.AlarmReceiver",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The chosen time is stored as the reminder's timeEnd.
        assertEquals(chosen, StorageData.getListReminde(app).get(1).timeEnd);
        assertEquals(R.drawable.ok_white, icon(soon));
        assertFalse(dialog.isShowing());

        // Closing the reopened dialog changes nothing: still one alarm and two reminders.
        dialog = reminderDialog(soon);
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, StorageData.getListReminde(app).size());

        // Cancel removes the alarm and this item's reminder, keeps the other item's reminder, and
        // turns the row's icon back to ok_black.
        reminderDialog(soon).findViewById(R.id.cancel).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(StorageData.isSetReminde(app, item(soon)));
        assertTrue(StorageData.isSetReminde(app, other));
        assertEquals(R.drawable.ok_black, icon(soon));
    }

    /** Moscow's first broadcast of the day starts at 00:00: its row and the reminder's pickers. */
    @Test
    public void broadcastAtMidnightShowsAndRemindsAtMidnight() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            LiveData night = new LiveData();
            night.name = "Ночной концерт. Прямая трансляция";
            night.timeStart = 1_796_072_400_000L;
            // TransAdapter formats the time in the default zone, so Moscow must be the default
            // before getView.
            assertEquals("00:00", text(new TransAdapter(activity, List.of(night)).getView(0, null, trans), R.id.time));
            // CalendarDialog is built directly with the item, and its hour picker must show 0.
            TimePicker time = new CalendarDialog(activity, night, 0, null).findViewById(R.id.timePicker1);
            assertEquals(0, (int) time.getCurrentHour());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void assertPlayerOpened(int id, String title, String type) {
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The default of 0 means a missing extra fails against the real id.
        assertEquals(id, player.getIntExtra("remote_live_id", 0));
        assertEquals(title, player.getStringExtra("title"));
        assertEquals(type, player.getStringExtra("type"));
    }

    private Dialog reminderDialog(int position) {
        ListView menu = menu(position);
        // A row that is not live has two menu entries, and the second one opens the reminder
        // dialog.
        assertEquals(2, menu.getAdapter().getCount());
        menu.performItemClick(null, 1, 0);
        return ShadowDialog.getLatestDialog();
    }

    private ListView menu(int position) {
        trans.getChildAt(position).findViewById(R.id.popupmenu).performClick();
        // The popup's content is the ListView of its entries.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Returns the index of the first item whose isLive matches. The loop has no bound, so the
     * adapter must hold such an item.
     */
    private int find(boolean live) {
        int i = 0;
        while (item(i).isLive != live) {
            i++;
        }
        return i;
    }

    private LiveData item(int position) {
        return (LiveData) trans.getAdapter().getItem(position);
    }

    private int icon(int position) {
        ImageView icon = trans.getChildAt(position).findViewById(R.id.icon);
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons are
        // compared by R.drawable id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String format(String pattern, LiveData item) {
        // Formats with the default locale and time zone.
        return new SimpleDateFormat(pattern).format(item.timeStart);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View row) {
        return bitmap(row.findViewById(R.id.preview));
    }

    static Bitmap bitmap(ImageView image) {
        // Returns null while the ImageView has no drawable or a drawable that is not a bitmap; the
        // waits treat null as not yet loaded.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** The end of a pull: SwipeRefreshLayout calls its listener, which only a drag reaches. */
    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private field by reflection, so this depends on the support library keeping
        // that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
