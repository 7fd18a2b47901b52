package com.callalix.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideVerificationViewTest {

    private final List<String> events = new ArrayList<>();

    private SlideVerificationView laidOutView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideVerificationView view = new SlideVerificationView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(1000, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 100);
        view.setOnVerificationListener(new SlideVerificationView.OnVerificationListener() {
            @Override public void onVerificationSuccess() { events.add("success"); }
            @Override public void onVerificationFailed() { events.add("failed"); }
            @Override public void onVerificationReset() { events.add("reset"); }
        });
        return view;
    }

    /** Drags the slider from its start so that it stops at the given fraction of its travel. */
    private void drag(SlideVerificationView view, float fraction) {
        float slider = view.getResources().getDisplayMetrics().density * 50;
        float start = slider / 2;
        float end = start + 20 + fraction * (1000 - slider);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, start + 20, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, end, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, end, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void slidingToTheTargetVerifies() {
        drag(laidOutView(), 0.75f);
        assertEquals(List.of("success"), events);
    }

    @Test
    public void stoppingShortFailsAndResets() {
        drag(laidOutView(), 0.3f);
        assertEquals(List.of("failed", "reset"), events);
    }
}
