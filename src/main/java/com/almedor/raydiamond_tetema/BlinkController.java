/*
 * Calls a toggle on the main looper every 500 ms by reposting itself: start posts the first run,
 * each run reposts while running is set, and stop clears the flag and removes the queued post.
 */
package com.almedor.raydiamond_tetema;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the UI thread every half second until stopped.
 */
public class BlinkController implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    /**
     * Guards start against a second loop, and lets a run that is already queued do nothing after
     * stop.
     */
    private boolean running;

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.post(this);
        }
    }

    public void stop() {
        this.running = false;
        // Removing the queued run ends the loop without one more toggle.
        this.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (this.running) {
            this.toggle.run();
            this.handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
