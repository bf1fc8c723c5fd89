// Stand-in for the ad SDK's internal class: a one-shot timer on the main looper.
package com.anythink.basead;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class e_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delay;
    private final Runnable task;
    private long left;
    private long startedAt;
    private boolean running;
    private boolean fired;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            running = false;
            fired = true;
            task.run();
        }
    };

    public e_2(long delay, Runnable task) {
        this.delay = delay;
        this.task = task;
        this.left = delay;
    }

    /** Starts, or resumes with the time left; does nothing if running or already fired. */
    public void a() {
        if (running || fired) {
            return;
        }
        running = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(tick, Math.max(0, left));
    }

    /** Pauses, keeping the time left. */
    public void b() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(tick);
        running = false;
        left = Math.max(0, left - (SystemClock.uptimeMillis() - startedAt));
    }

    /** Cancels; a later a() starts over with the full delay. */
    public void c() {
        handler.removeCallbacks(tick);
        running = false;
        left = delay;
    }
}
