package com.tordenor.akhilsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, e.g. to blink the current time while paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    /**
     * @param task The task run at each blink.
     */
    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Rescheduled after the task runs, so a slow task delays the next tick instead of
                // overlapping it.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts blinking (again): the task runs in 500 ms and then every 500 ms.
     */
    public void start() {
        // Removing first keeps repeated start calls from running two chains of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Stops blinking.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
