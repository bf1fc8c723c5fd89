/*
 * Robolectric tests of ImpressionTracker timing. Each test builds a tracker over a view shown in a
 * started activity, moves the main looper's fake clock forward, and counts how often the tracker's
 * callback fires. Together they show that a started tracker reports once after its delay and that
 * a pause holds the time left. They also show that refresh in mode 3 reports at once, that state 2
 * or a hidden view reports nothing, and that stop ends the lifecycle listening.
 */
package com.anythink.basead.impression;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.anythink.core.common.e.i;
import com.anythink.core.common.e.j;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest {
    private ActivityController<Activity> controller;
    private View view;
    /**
     * Raised by each tracker's callback; it is the count every assertion checks.
     */
    private int impressions;
    /**
     * Makes sure the activity is resumed only by the first tracker built in a test, as
     * stateTwoReportsNothing builds two.
     */
    private boolean shown;

    @Before
    public void setUp() {
        com.anythink.core.common.b.i.a().setContext(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Activity.class).create().start();
        view = new View(controller.get());
        controller.get().setContentView(view);
    }

    /** Makes a tracker, then resumes the activity (once) so it becomes the tracked one and shows the view. */
    private ImpressionTracker track(int mode, long delay, int state) {
        i ad = new i();
        ad.j = state;
        ad.l = new j(mode, delay);
        ImpressionTracker tracker = new ImpressionTracker(view, ad, () -> impressions++);
        if (!shown) {
            controller.resume().visible();
            shown = true;
        }
        return tracker;
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startReportsOnceAfterTheDelay() {
        track(2, 1000, 0).start();
        // 999 ms is one short of the 1000 ms delay. The next 1 ms reaches it exactly and the
        // single report fires, and later time adds none.
        idle(999);
        assertEquals(0, impressions);
        idle(1);
        assertEquals(1, impressions);
        idle(5000);
        assertEquals(1, impressions);
    }

    @Test
    public void pausingTheActivityHoldsTheTimer() {
        track(2, 1000, 0).start();
        // 600 ms pass before the pause, so after resume 400 ms are left: 399 ms still give nothing
        // and one more fires the report.
        idle(600);
        controller.pause();
        idle(5000);
        assertEquals(0, impressions);
        controller.resume();
        idle(399);
        assertEquals(0, impressions);
        idle(1);
        assertEquals(1, impressions);
    }

    @Test
    public void refreshInModeThreeReportsAtOnce() {
        track(3, 1000, 0).refresh();
        // No looper time passes, so the report comes straight from refresh.
        assertEquals(1, impressions);
    }

    @Test
    public void stateTwoReportsNothing() {
        // State 2 blocks both start and refresh, even with no delay and 5 s of looper time.
        track(2, 0, 2).start();
        track(3, 0, 2).refresh();
        idle(5000);
        assertEquals(0, impressions);
    }

    @Test
    public void viewNotShownReportsNothing() {
        view.setVisibility(View.GONE);
        track(2, 1000, 0).start();
        idle(5000);
        assertEquals(0, impressions);
    }

    @Test
    public void stopUnregistersTheLifecycleCallbacks() {
        ImpressionTracker tracker = track(2, 1000, 0);
        tracker.start();
        // stop comes right after start, so the later pause and resume must not restart the timer.
        tracker.stop();
        controller.pause();
        controller.resume();
        idle(5000);
        assertEquals(0, impressions);
    }
}
