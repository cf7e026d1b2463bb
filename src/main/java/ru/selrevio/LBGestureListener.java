/*
 * Records the name of the latest gesture reported by a GestureDetector in a static field shared by
 * every instance, and on a scroll also keeps both MotionEvents in static fields. Callers read
 * these fields after passing touch events to the detector.
 */
package ru.selrevio;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class LBGestureListener extends GestureDetector.SimpleOnGestureListener {
    static String currentGestureDetected;
    static MotionEvent e1;
    static MotionEvent e2;

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        currentGestureDetected = "onSingleTapUp";
        return true;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        currentGestureDetected = "onDoubleTapEvent";
        return true;
    }
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        currentGestureDetected = "onLongPress";
    }
    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        currentGestureDetected = "onScroll";
        e1 = motionEvent;
        e2 = motionEvent1;
        return true;
    }
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        currentGestureDetected = "onDown";
        return true;
    }
    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // The fling label includes the start and end x coordinates; a fling from 100 to 400 gives
        // "onFling100.0  400.0".
        currentGestureDetected = "onFling" + motionEvent.getX() + "  " + motionEvent1.getX();
        return true;
    }
}
