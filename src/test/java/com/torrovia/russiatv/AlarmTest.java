/*
 * Robolectric tests of the reminder path: StorageData keeps reminders for LiveData broadcasts, a
 * broadcast to AlarmReceiver starts AlarmService, which notifies for reminders due in the current
 * minute and removes them, and boot completion schedules every stored reminder with AlarmManager.
 * fireAlarm and boot drive the receivers by hand, and the shadows list what was scheduled or
 * shown. The store counts rely on each test getting a fresh application.
 */
package com.torrovia.russiatv;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.utils.AlarmReceiver;
import com.torrovia.russiatv.utils.AlarmService;
import com.torrovia.russiatv.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reminder's alarm, boot, and the reminder store they read. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Shared start time of both broadcasts; reminder times and the expected notification text are
     * set relative to it.
     */
    private static final long START = 1_796_000_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Distinct ids, 204 and 205, which come back as the alarms' request codes.
     */
    private final LiveData hockey = broadcast(204, "Хоккей. Матч дня");
    private final LiveData concert = broadcast(205, "Вечерний концерт");

    @Test
    public void alarmAtTheReminderMinuteNotifiesAndRemovesIt() throws Exception {
        StorageData.addReminde(app, concert, currentMinute());
        fireAlarm();
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.app_name), shadowOf(shown.get(0)).getContentTitle());
        // The text is the broadcast name, a space and its start formatted in the default time
        // zone.
        assertEquals("Вечерний концерт " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(START),
                shadowOf(shown.get(0)).getContentText());
        assertFalse(StorageData.isSetReminde(app, concert));
    }

    @Test
    public void alarmWithoutRemindersOrAtAnotherMinuteShowsNothing() throws Exception {
        // With the store empty the alarm must show nothing and must not fail.
        fireAlarm();
        // One minute after and one minute before the current one: neither matches, so neither is
        // notified or removed.
        StorageData.addReminde(app, concert, currentMinute() + 60_000);
        StorageData.addReminde(app, hockey, currentMinute() - 60_000);
        fireAlarm();
        assertTrue(notifications().isEmpty());
        assertEquals(2, StorageData.getListReminde(app).size());
    }

    @Test
    public void bootSetsEveryStoredReminderAgainAtItsOwnTime() {
        boot();
        // With no reminders stored, boot schedules nothing.
        assertTrue(scheduled().isEmpty());

        StorageData.addReminde(app, hockey, START - 600_000);
        StorageData.addReminde(app, concert, START - 300_000);
        // A second reminder for the same broadcast replaces the first, so hockey's time becomes
        // START minus 900000 ms, 15 minutes.
        StorageData.addReminde(app, hockey, START - 900_000);
        boot();
        List<ScheduledAlarm> set = scheduled();
        assertEquals(2, set.size());
        for (ScheduledAlarm alarm : set) {
            int id = shadowOf(alarm.operation).getRequestCode();
            assertEquals(AlarmManager.RTC, alarm.getType());
            // The request code tells the alarms apart: 204 must fire at START - 900000, 205 at
            // START - 300000.
            assertEquals(START - (id == 204 ? 900_000 : 300_000), alarm.getTriggerAtMs());
            assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        StorageData.deleteReminde(app, hockey);
        assertFalse(StorageData.isSetReminde(app, hockey));
        assertTrue(StorageData.isSetReminde(app, concert));
    }

    private static LiveData broadcast(int id, String name) {
        LiveData data = new LiveData();
        data.idLive = id;
        data.name = name;
        data.timeStart = START;
        return data;
    }

    /** The current minute, away from its end, so that the alarm comes in the same minute. */
    private static long currentMinute() throws InterruptedException {
        // At 12:30:57 this sleeps until 12:31:00 and returns 12:31:00.000, leaving at least five
        // seconds for fireAlarm.
        while (System.currentTimeMillis() % 60_000 > 55_000) {
            Thread.sleep(200);
        }
        return Utils.timeToMinute(System.currentTimeMillis());
    }

    /** The alarm's broadcast, then the service that the receiver starts. */
    private void fireAlarm() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // Idling the main looper runs the receiver's onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is built and its
        // onHandleIntent run here on the test thread.
        Robolectric.buildIntentService(AlarmService.class, service).create().get().onHandleIntent(service);
    }

    private void boot() {
        // An implicit broadcast, reaching whichever receiver the manifest registers for boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
