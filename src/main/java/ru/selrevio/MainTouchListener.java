/*
 * Turns raw touch events on a view into taps, double taps and single-axis drags, reported through
 * the abstract callbacks. Down stores the start point. The first eight moves are only counted, the
 * next one fixes the drag kind, and later moves report their offset from the start. Up ends a
 * drag, or for a short gesture either fires a double tap or schedules a single tap once the
 * double-tap window has passed.
 */
package ru.selrevio;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public abstract class MainTouchListener implements View.OnTouchListener {
    public static final int RIGHT_MOVE = 1;
    public static final int LEFT_MOVE = 2;
    public static final int HORIZONTAL_MOVE = 3;


    private Point downPoint = new Point();
    private Point movePoint = new Point();
    private int countMove;
    private long lastTimeUp = 0;
    /**
     * Moves swallowed before a gesture counts as a drag; an up after fewer of them is treated as a
     * tap.
     */
    private static final int MAX_COUNT_MOVE = 8;
    /**
     * Milliseconds within which a second up makes a double tap, and also the delay before a single
     * tap fires.
     */
    private static final int LONF_WAINT_DOUBLE_CLICK = 300;
    private int type = 0;
    private Handler handlerDoubleClick;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downPoint.set((int) event.getX(), (int) event.getY());
                // A new gesture starts afresh, also after a drag that was cancelled with no up.
                countMove = 0;
                type = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (countMove < MAX_COUNT_MOVE) {
                    // Example: ups at 1000 and 1250 ms differ by 250 < 300, so the pending single
                    // tap is cancelled and a double tap fires instead.
                    if (getNowTime() - lastTimeUp < LONF_WAINT_DOUBLE_CLICK) {
                        onDoubleClick();
                        stopWaintDoubleClick();
                    } else {
                        lastTimeUp = getNowTime();
                        waintDoubleClick();
                    }
                } else {
                    // type is still 0 here if the finger lifts right after the eighth move, before
                    // any move has classified the drag.
                    onEndMove(type);
                    type = 0;
                }
                countMove = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Gestures that start in the top tenth of the screen (192 px on a 1920 px tall
                // one) are not consumed. countMove stays at 0, so their up counts as a tap.
                if (downPoint.y < LBUtils.getHeightScreen(v.getContext()) / 10.0F) {
                    return false;
                }

                if (countMove < MAX_COUNT_MOVE) {
                    countMove++;

                } else {

                    movePoint.set((int) event.getX(), (int) event.getY());

                    switch (type) {

                        case RIGHT_MOVE:
                            // Positive when the finger has moved up from the start point.
                            onMoveRightVertical(downPoint.y - movePoint.y);
                            break;
                        case LEFT_MOVE:
                            onMoveLeftVertical(downPoint.y - movePoint.y);
                            break;
                        case HORIZONTAL_MOVE:
                            onMoveHorizonal(downPoint.x - movePoint.x);
                            break;
                        default:
                            // Chosen once per gesture: mostly vertical drags split by the screen
                            // half where they began, and anything else is horizontal. This move
                            // reports no offset.
                            if (Math.abs(downPoint.x - movePoint.x) < Math.abs(downPoint.y - movePoint.y)) {
                                if (downPoint.x > LBUtils.getWidthScreen(v.getContext()) / 2.0F) {
                                    type = RIGHT_MOVE;
                                } else {
                                    type = LEFT_MOVE;
                                }
                            } else {
                                type = HORIZONTAL_MOVE;
                            }

                            onStartMove(type);
                            break;

                    }
                }
                return true;
        }
        return false;
    }

    private long getNowTime() {
        return new Date().getTime();
    }

    Runnable onClickRunnable = new Runnable() {
        @Override
        public void run() {
            onClick();
        }
    };

    /**
     * A new Handler on the calling thread posts onClick 300 ms ahead, after dropping any earlier
     * pending post.
     */
    void waintDoubleClick() {
        if (handlerDoubleClick != null) {
            handlerDoubleClick.removeCallbacks(onClickRunnable);
        }
        handlerDoubleClick = new Handler();
        handlerDoubleClick.postDelayed(onClickRunnable, LONF_WAINT_DOUBLE_CLICK);
    }

    void stopWaintDoubleClick() {
        if (handlerDoubleClick != null) {
            handlerDoubleClick.removeCallbacks(onClickRunnable);
        }
    }

    abstract void onStartMove(int type);

    abstract void onEndMove(int type);

    abstract void onMoveRightVertical(int y);

    abstract void onMoveLeftVertical(int y);

    abstract void onMoveHorizonal(int x);

    abstract void onClick();

    abstract void onDoubleClick();
}
