package com.callalix.app.testing;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touches as a finger makes them. */
public final class Gestures {

    private Gestures() {
    }

    /** Drags a slide-to-verify slider from its start so that it stops at fraction of its travel. */
    public static void slide(View slider, float fraction) {
        float knob = slider.getResources().getDisplayMetrics().density * 50;
        float start = knob / 2;
        float slop = 20;
        float end = start + slop + fraction * (slider.getWidth() - knob);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, start + slop, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, end, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, end, 10, 0));
    }
}
