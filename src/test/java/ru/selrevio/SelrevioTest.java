/*
 * Exercises the player library's static helpers, fade animations, default player and touch
 * listener under Robolectric, on the default screen unless a test sets qualifiers. Time is
 * advanced with PlayerTest's idle and touch helpers. The touch test also sleeps on the real clock,
 * so that taps meant to stay single do not pair into a double tap.
 */
package ru.selrevio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torrovia.russiatv.PlayerActivity;
import com.torrovia.russiatv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import static com.torrovia.russiatv.PlayerTest.idle;
import static com.torrovia.russiatv.PlayerTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player library's public calls (its AlertMessage is seen in PlayerTest). */
@RunWith(RobolectricTestRunner.class)
public class SelrevioTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void utilitiesFormatMeasureAndNotify() {
        // 3725 s is 1 h 2 min 5 s, so the hour field appears; 65 s alone gives only two-digit
        // minutes and seconds.
        assertEquals("1:02:05", LBUtils.parseDuration(3725));
        assertEquals("01:05", LBUtils.parseDuration(65));
        // The format follows the total, not the position: with a 4000 s total, 65 s gets an hour
        // field (0:01:05), but with 3600 s it does not, so the hour field starts only above 3600.
        assertEquals("0:01:05", LBUtils.parseProgress(65, 4000));
        assertEquals("01:05", LBUtils.parseProgress(65, 3600));
        // The default screen gives a height-to-width ratio near 470/320, and its density keeps 48
        // dp at 48 px.
        assertEquals(470f / 320, LBUtils.getRatioScreen(context), 0.01);
        assertEquals(48, LBUtils.dptopx(context, 48));
        assertFalse(LBUtils.isTablet(context));

        LBUtils.sendNotification(context, "Первый тестовый");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification is read back under the id the library posts it with. It must be ongoing
        // and open PlayerActivity when tapped.
        Notification notification = shadowOf(manager).getNotification(61511);
        assertEquals("Первый тестовый", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        LBUtils.cancelNotification(context);
        // Cancelling leaves the manager with no notifications at all.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aTabletIsATablet() {
        assertTrue(LBUtils.isTablet(context));
    }

    @Test
    public void fadesKeepHandlersAndFadeInCancelsFadeOut() {
        View view = new View(context);
        // The view is placed in a set-up activity's window, so it is attached before any fade
        // starts.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.setVisibility(View.GONE);
        // Starting from GONE, the combined fade shows the view within 1 s and keeps its handler
        // under the handlerIn tag, then hides it again within 5.5 s in all.
        LBAnimation.animFadeInAndOutWithDelay(view);
        idle(1000);
        assertTrue(view.getVisibility() == View.VISIBLE && view.getTag(R.integer.handlerIn) != null);
        idle(4500);
        assertEquals(View.GONE, view.getVisibility());

        // A fade-in issued while a delayed fade-out is pending must cancel it: 2 s later, past the
        // 1 s delay, the view is still visible.
        LBAnimation.animFadeIn(view);
        LBAnimation.animFadeOutWithDelayCustom(view, 1000);
        assertTrue(view.getTag(R.integer.handlerOut) != null);
        LBAnimation.animFadeIn(view);
        idle(2000);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void defaultPlayerDrivesItsVideoView() {
        // LBDefaultPlayer finds its VideoView through the videoView id inside the given root.
        FrameLayout root = new FrameLayout(context);
        VideoView video = new VideoView(context);
        video.setId(R.id.videoView);
        root.addView(video);
        LBDefaultPlayer player = new LBDefaultPlayer(root);
        // play before any URL leaves the video's state at -1, so nothing starts without a source;
        // the duration stays -1 after the URL is set as well.
        player.play();
        assertEquals(-1, shadowOf(video).getCurrentVideoState());
        player.setVideoURL("http://hls.tvstream.example/hls/101/master.m3u8");
        assertEquals("http://hls.tvstream.example/hls/101/master.m3u8", shadowOf(video).getVideoURIString());
        assertEquals(-1, player.getDuration());
        player.play();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        player.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void touchesSplitIntoTapDoubleTapAndDrags() throws Exception {
        // Each overridden callback records its name and value, so the whole sequence can be
        // compared in order at the end.
        List<String> calls = new ArrayList<>();
        View view = new View(context);
        view.setOnTouchListener(new MainTouchListener() {
            void onStartMove(int type) { calls.add("start" + type); }
            void onEndMove(int type) { calls.add("end" + type); }
            void onMoveRightVertical(int y) { calls.add("right" + y); }
            void onMoveLeftVertical(int y) { calls.add("left" + y); }
            void onMoveHorizonal(int x) { calls.add("across" + x); }
            void onClick() { calls.add("tap"); }
            void onDoubleClick() { calls.add("double"); }
        });
        // Two quick taps pair into one double. After 300 ms of idling plus 300 ms of real sleep,
        // the third touch is reported as a plain tap.
        touch(view, 100, 300, 0, 0);
        touch(view, 100, 300, 0, 0);
        idle(300);
        Thread.sleep(300);
        touch(view, 100, 300, 0, 0);
        idle(300);
        // 8 moves are ignored, the 9th chooses the drag by its direction and half of the screen
        touch(view, 250, 300, 0, -120);
        // Going by the expected list: an upward 120 px drag on the right half gives right100 to
        // right120. The same drag downward on the left half gives left-100 to left-120, and a
        // rightward drag gives across-100 to across-120. Each drag is framed by start and end with
        // types 1, 2 and 3.
        touch(view, 50, 300, 0, 120);
        touch(view, 100, 300, 120, 0);
        // a drag that a parent cancels, with no up: the next touch is a tap again
        long time = SystemClock.uptimeMillis();
        // The cancelled drag reports start1 and its moves but no end1, yet the listener still
        // resets, so the touch after it is a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 300, 0));
        for (int i = 1; i <= 12; i++) {
            // Twelve 10 px steps upward give the same right100 to right120 as the first drag.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 250, 300 - 10 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 250, 180, 0));
        Thread.sleep(300);
        touch(view, 100, 300, 0, 0);
        idle(300);
        assertEquals("[double, tap, start1, right100, right110, right120, end1, start2, left-100, left-110, left-120, end2, "
                + "start3, across-100, across-110, across-120, end3, start1, right100, right110, right120, tap]",
                calls.toString());
    }
}
