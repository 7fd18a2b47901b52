/*
 * Tests SlideVerificationView's listener events. slider lays out a 1000x100 view in a fresh
 * activity and records each callback, in order, in events. Gestures.slide drags to a fraction of
 * the width. A slide to 0.75 gives success alone, while stopping at 0.3 gives failed followed by
 * reset once the looper idles. A success during the pending reset must keep that reset from being
 * reported.
 */
package com.callalix.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.callalix.app.testing.Gestures;
import com.callalix.app.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideVerificationViewTest {

    /**
     * A new list per test instance, so each test sees only its own events.
     */
    private final List<String> events = new ArrayList<>();

    private SlideVerificationView slider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideVerificationView view = new SlideVerificationView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(1000, 100));
        // The view is laid out before the listener is attached and before any slide.
        Waits.idle();
        view.setOnVerificationListener(new SlideVerificationView.OnVerificationListener() {
            @Override public void onVerificationSuccess() { events.add("success"); }
            @Override public void onVerificationFailed() { events.add("failed"); }
            @Override public void onVerificationReset() { events.add("reset"); }
        });
        return view;
    }

    @Test
    public void slidingToTheTargetVerifies() {
        Gestures.slide(slider(), 0.75f);
        Waits.idle();
        assertEquals(List.of("success"), events);
    }

    @Test
    public void stoppingShortFailsAndResets() {
        Gestures.slide(slider(), 0.3f);
        Waits.idle();
        assertEquals(List.of("failed", "reset"), events);
    }

    @Test
    public void aSuccessWhileTheResetAfterAFailureIsPendingStays() {
        SlideVerificationView view = slider();
        Gestures.slide(view, 0.3f);
        // Only 400 ms pass after the failure, so the reset has not run when the second slide
        // succeeds. The expected list then holds no reset at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Gestures.slide(view, 0.75f);
        Waits.idle();
        assertEquals(List.of("failed", "success"), events);
    }
}
